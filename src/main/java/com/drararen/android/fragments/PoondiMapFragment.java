/*
 * Shows the current user's surroundings on a Google map, with markers for the nearby users stored
 * in the local database, and a list of the same users, sorted by distance, that can be toggled
 * over the map. onCreateView builds the controllers and checks the location permission; once it is
 * granted, a background task starts the location client and the map is bound asynchronously. Each
 * location update moves the camera, saves the last location and asks the nearby controller for a
 * search, whose successful FIND_NEAR_BY response clears and rebuilds every marker from the
 * database. Two broadcast receivers, live only between onResume and onPause, refresh a user's
 * marker when the profile changes and prompt for location settings when providers are switched
 * off.
 */
package com.drararen.android.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.alvezo.poondiappsdk.controller.NearByController;
import com.alvezo.poondiappsdk.controller.PrivacyPreferences;
import com.alvezo.poondiappsdk.controller.PrivacyUtils;
import com.alvezo.poondiappsdk.controller.UserController;
import com.alvezo.poondiappsdk.controller.UserGroupController;
import com.alvezo.poondiappsdk.controller.UserPreferences;
import com.alvezo.poondiappsdk.db.DBHelper;
import com.alvezo.poondiappsdk.model.NearbyUser;
import com.alvezo.poondiappsdk.utils.Enums;
import com.alvezo.poondiappsdk.utils.LocationClient;
import com.alvezo.poondiappsdk.utils.SdkLocationListener;
import com.alvezo.poondiappsdk.utils.ServiceListener;
import com.drararen.android.R;
import com.drararen.android.activity.ProfileActivity;
import com.drararen.android.activity.UiDashboard;
import com.drararen.android.adapters.NearbyUserListAdapter;
import com.drararen.android.interfaces.OnPermissionResultListener;
import com.drararen.android.utils.Configs;
import com.drararen.android.utils.UpdateLocationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Used to show Current User and the Nearest Users on Google Map
 * Used to get Current Location Update
 * Used to display info
 */
public class PoondiMapFragment extends Fragment implements SdkLocationListener, ServiceListener,
        GoogleMap.OnMarkerDragListener, GoogleMap.OnInfoWindowClickListener {
    /**
     * Used to Display google map fragment
     */
    GoogleMap map;
    /**
     * Used to Check Permission granted Response Code
     */
    final int MY_PERMISSIONS_REQUEST_LOCATION = 1123;
    /**
     * Used to get nearby user list from db
     */
    List<NearbyUser> nearbyUsersList;
    /**
     * Used to associate event between adapter and activity
     */
    NearbyUserListAdapter nearbyUserListAdapter;
    /**
     * Used to get and update user data
     */
    private UserController userController;
    /**
     * Used for DBHelper Interface
     */
    private DBHelper poondiAppDB;
    /**
     * Used to refresh new location update
     */
    private Location currentLocation;
    /**
     * Used for Interface Implementation
     */
    OnPermissionResultListener permissionResultListener;
    /**
     * Used to Same Distance Location Update radius
     */
    private float locationChangeDistance = 100;
    /**
     * Used to check if the map is visible to the user
     */
    private boolean isMapVisible = false;
    /**
     * Used to check Map Viewed first time
     */
    private boolean isFirstTime = false;
    /**
     * Used to check if Map View is showing or not
     */
    private boolean isMapViewShowing = true;
    /**
     * Used to associate Recent/Nearby user with Map marker access
     */
    private HashMap<Marker, NearbyUser> markerHashMap = new HashMap<Marker, NearbyUser>();
    /**
     * Used to hold the fragment's root view
     */
    private View rootView;
    /**
     * Used to Display nearby shots List
     */
    private ListView lvNearbyUsers;
    /**
     * Used to Toggle between Map/List View
     */
    private ImageView ivViewToggle;
    /**
     * Used to Display default text if the list is empty
     */
    private TextView tvTextDefault;
    /**
     * Used to find nearby user
     */
    private NearByController nearByController;
    /**
     * Used to access Shared Preference
     */
    private UserPreferences userPreferences;
    /**
     * Used to get location updates
     */
    private LocationClient locationClient;
    /**
     * Used to Context of Activity
     */
    Context context;
    /**
     * Used to Get Group Info
     */
    private UserGroupController groupController;
    /**
     * Fires on the providers-changed broadcast registered in onResume; the null check matters
     * because the location client is created later, on the RegisterClient background task, so
     * early broadcasts may arrive before it exists.
     */
    BroadcastReceiver locationUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Ask to turn location on when the location providers change and none is enabled
            if (locationClient != null && !isLocationEnabled()) {
                // The settings prompt needs the client's GoogleApiClient, which is why this step
                // waits for the location client.
                settingsrequest(locationClient.getGoogleApiClient());
            }
        }
    };
    /**
     * Receives profile changes for one user and applies them to that user's marker and map entry,
     * so the map, its info window and the list reflect the new name, photo and privacy values
     * without a new nearby search.
     */
    BroadcastReceiver dataUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            //For Getting profile update from server
            int id = intent.getExtras().getInt("userId");
            // Linear scan over all markers; a missing "userId" extra reads as 0, so then normally
            // no marker matches and nothing changes.
            for (Map.Entry<Marker, NearbyUser> user : markerHashMap.entrySet()) {
                NearbyUser nearbyUser = user.getValue();
                if (nearbyUser.getUserId() == id) {
                    nearbyUser.setUserName(intent.getExtras().getString("userName"));
                    nearbyUser.setProfilePhoto(intent.getExtras().getString("profileImage"));
                    nearbyUser.setPhone(intent.getExtras().getString("phone"));
                    nearbyUser.setActivityStatus(intent.getExtras().getString("activity_status"));
                    nearbyUser.setLastSeenPrivacy(intent.getExtras().getInt("last_seen_privacy"));
                    nearbyUser.setProfilePhotoPrivacy(intent.getExtras().getInt("profile_photo_privacy"));
                    nearbyUser.setActivityStatusPrivacy(intent.getExtras().getInt("activity_status_privacy"));
                    nearbyUser.setLocationPrivacy(intent.getExtras().getInt("location_privacy"));
                    nearbyUser.setMessagingPrivacy(intent.getExtras().getInt("messaging_privacy"));
                    nearbyUser.setMomentsStuffPrivacy(intent.getExtras().getInt("moments_stuff_privacy"));
                    Marker marker = user.getKey();
                    marker.setTitle(intent.getExtras().getString("userName"));
                    // Re-puts the same marker key; the NearbyUser was already changed in place, so
                    // the entry keeps pointing at the updated object.
                    markerHashMap.put(marker, nearbyUser);
                    // An open info window does not redraw by itself, so hiding and reshowing it
                    // makes the new title visible at once.
                    if (marker.isInfoWindowShown()) {
                        marker.hideInfoWindow();
                        marker.showInfoWindow();
                    }
                    // Location privacy is checked again because the update may have changed it; a
                    // hidden marker stays in markerHashMap so a later broadcast can show it again.
                    if (PrivacyUtils.canAccessInfo(context, nearbyUser.getLocationPrivacy(), nearbyUser.getUserId(), PrivacyPreferences.Privacy.LOCATION)) {
                        marker.setVisible(true);
                    } else {
                        marker.setVisible(false);
                    }
                    // The list is rebuilt from the database, not from markerHashMap, so list
                    // entries change only if the database holds the new values.
                    refreshNearbyUsersList();
                    // Stops after the first match, so only one marker per user id is updated.
                    break;
                }
            }
        }
    };

    /**
     * Used to Override onCreateView
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment may outlive its view (for example in a pager), so the old root view is
        // detached from its previous parent before a new one is inflated.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        // If inflating throws InflateException, rootView keeps the earlier instance, which this
        // method then reuses and returns.
        try {
            rootView = inflater.inflate(R.layout.map, container, false);
        } catch (InflateException e) {
            /* map is already there, just return view as it is */
        }
        // All controllers get this fragment as listener, so their replies come back through
        // onResponse.
        context = getActivity();
        userController = new UserController(context, this);
        poondiAppDB = new DBHelper(context);
        userPreferences = new UserPreferences(context);
        nearbyUsersList = new ArrayList<>();
        nearByController = new NearByController(context, this);
        nearbyUserListAdapter = new NearbyUserListAdapter(getActivity(), nearbyUsersList); //Send the context of current activity to the adapter
        groupController = new UserGroupController(context, this);
        // Seeds currentLocation with the last saved location, so findNearbyUsers can search before
        // the first live update arrives.
        currentLocation = userPreferences.getLastLocation();
        // When the permission is already held, permissionGranted runs right away and initializeMap
        // starts before the views are looked up below; otherwise it runs later from
        // onRequestPermissionsResult.
        checkPermission(new OnPermissionResultListener() {
            @Override
            public void permissionGranted() {
                initializeMap();
            }

            @Override
            public void permissionRejected() {

            }
        });
        // Without this the fragment's onCreateOptionsMenu would not be called.
        setHasOptionsMenu(true);
        // initViews must run before initListeners, because the toggle listener is attached to the
        // ImageView that initViews looks up.
        initViews();
        initListeners();
        return rootView;
    }

    /**
     * Used to Initialize Views
     */
    private void initViews() {
        lvNearbyUsers = (ListView) rootView.findViewById(R.id.lv_nearby_friend);
        ivViewToggle = (ImageView) rootView.findViewById(R.id.iv_view_toggle);
        tvTextDefault = (TextView) rootView.findViewById(R.id.tv_text_default);
        // The adapter was built around nearbyUsersList, so refreshNearbyUsersList fills that same
        // list in place and only notifies the adapter.
        lvNearbyUsers.setAdapter(nearbyUserListAdapter);
        refreshNearbyUsersList();
    }

    /**
     * Used to Initialize Listeners
     */
    private void initListeners() {
        ivViewToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The list is shown only when the map is ready; with map still null every tap
                // takes the else branch, which leaves the map mode in place.
                if ((isMapViewShowing) && (map != null)) {
                    lvNearbyUsers.setVisibility(View.VISIBLE);
                    isMapViewShowing = false;
                    ivViewToggle.setImageResource(R.drawable.ic_mapview);
                    // Both branches re-check the empty text, because it appears only in list mode.
                    checkForNoNearbyUsers();
                } else {
                    lvNearbyUsers.setVisibility(View.INVISIBLE);
                    isMapViewShowing = true;
                    ivViewToggle.setImageResource(R.drawable.ic_listview);
                    checkForNoNearbyUsers();
                }
            }
        });
    }

    /**
     * Used to Check GPS is turned On or not
     *
     * @return boolean
     */
    private boolean isLocationEnabled() {
        // Reports location as on when either the GPS or the network provider is on; a provider
        // whose check throws is treated as off.
        LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {}
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {}
        return (gps_enabled || network_enabled);
    }

    /**
     * Used to check if the Nearby user List is Empty
     */
    private void checkForNoNearbyUsers() {
        // The "no users" text is shown only in list mode and only when the database has no nearby
        // users, so it never covers the map.
        if ((!isMapViewShowing) && (poondiAppDB.getAllNearbyUsers().isEmpty())) {
            tvTextDefault.setVisibility(View.VISIBLE);
        } else {
            tvTextDefault.setVisibility(View.GONE);
        }
    }

    /**
     * Used to Refresh the NearbyShot List
     */
    private void refreshNearbyUsersList() {
        // Clears and refills the list object that the adapter holds rather than replacing it; a
        // new list would leave the adapter showing stale rows.
        nearbyUsersList.clear();
        nearbyUsersList.addAll(poondiAppDB.getAllNearbyUsers());
        checkForNoNearbyUsers();
        // Sort List according to distance
        final Location myLocation = userPreferences.getLastLocation();
        if (myLocation != null) {
            Collections.sort(nearbyUsersList, new Comparator<NearbyUser>() {
                @Override
                public int compare(NearbyUser nearbyUser, NearbyUser otherUser) {
                    Location location1 = new Location("PoondiApp");
                    location1.setLatitude(nearbyUser.getLat());
                    location1.setLongitude(nearbyUser.getLng());
                    Location location2 = new Location("PoondiApp");
                    location2.setLatitude(otherUser.getLat());
                    location2.setLongitude(otherUser.getLng());

                    return Float.compare(myLocation.distanceTo(location1), myLocation.distanceTo(location2));
                }
            });
        }
        // Notifies after sorting so the adapter draws the final order once.
        nearbyUserListAdapter.notifyDataSetChanged();
    }

    /**
     * Used to create Option Menu Items
     *
     * @param menu
     * @param inflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Inflates the menu through the activity's inflater instead of the one passed in.
        getActivity().getMenuInflater().inflate(R.menu.find_menu, menu);


    }

    /**
     * Used to Initialize Google Map
     */
    private void initializeMap() {
        // The location client is created only once; later calls only prompt for location settings
        // when both providers are off.
        if (locationClient == null) {
            initLocationClient();
        } else {
            if (!isLocationEnabled()) {
                settingsrequest(locationClient.getGoogleApiClient());
            }
        }
        // The map is bound only once; after that the GoogleMap instance is reused for the rest of
        // the fragment's life.
        if (map == null) {
            // The map fragment is looked up in the activity's framework FragmentManager under
            // R.id.map2, so the host must be a UiDashboard holding that fragment, or the cast
            // fails.
            MapFragment mapFragment = (MapFragment) ((UiDashboard) context).getFragmentManager()
                    .findFragmentById(R.id.map2);
            if (mapFragment != null) {
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        // Drag and info-window events come back to this fragment, which keeps the
                        // marker-to-user lookup.
                        map = googleMap;
                        map.setMyLocationEnabled(true);
                        map.setOnMarkerDragListener(PoondiMapFragment.this);
                        map.setOnInfoWindowClickListener(PoondiMapFragment.this);
                        // Draws the stored nearby users at once, before any new search finishes,
                        // then centres on the saved location if there is one.
                        loadUsersFromDB();
                        Location mylocation = userPreferences.getLastLocation();

                        if (mylocation != null) {
                            moveCameraToLocation(mylocation);
                        }
                    }
                });
            } else {
                Toast.makeText(context,
                        "Sorry! unable to create maps", Toast.LENGTH_SHORT)
                        .show();
            }


        }
    }

    /**
     * Used to send the first location to the server, save the location and
     * Used to Show new Location in Map
     *
     * @param location
     */
    public void getLocation(Location location) {
        // Sends the first location of the process to the server through updateLocation; the static
        // Configs.isMapFirstTime flag stays set afterwards, so later locations are not sent from
        // here.
        if (location == null) {
            return;
        }
        if (!Configs.isMapFirstTime) {
            Configs.isMapFirstTime = true;
            userController.updateLocation(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
        }
        //Move camera to your location coordinates
        if (map != null) {
            moveCameraToLocation(location);
            userPreferences.saveLastLocation(location);

            /**
             * Used to find Near By
             */
            nearByController.findNearBy(location.getLatitude(), location.getLongitude());
        }

    }

    /**
     * Used to move Camera in google map with new location update
     *
     * @param location
     */
    private void moveCameraToLocation(Location location) {
        if (location != null) {
            // Fixed framing for every move: zoom 11, rotated 90 degrees and tilted 40 degrees,
            // animated rather than jumped.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(location.getLatitude(),
                            location.getLongitude())).zoom(11).bearing(90).tilt(40).build();
            if (map != null)
                map.animateCamera(CameraUpdateFactory
                        .newCameraPosition(cameraPosition));
        } else {
            Log.e("PoondiMapFragment", "moveCameraToLocation location is null");
        }
    }

    /**
     * Called when a new location is received
     *
     * @param status
     * @param message
     * @param location
     */
    @Override
    public void onLocationUpdate(boolean status, String message, Location location) {
        // Updates are kept in currentLocation at all times, but acted on only while
        // setUserVisibleHint reports the map as visible to the user.
        if (location != null) {
            Log.e("location is ", "found");
            currentLocation = location;
            if (currentLocation != null && isMapVisible) {
                getLocation(currentLocation);
                // Passes the coordinates as strings under "lat" and "lng" to UpdateLocationService
                // on every visible update.
                Intent intent = new Intent(context, UpdateLocationService.class);
                intent.putExtra("lat", String.valueOf(location.getLatitude()));
                intent.putExtra("lng", String.valueOf(location.getLongitude()));
                context.startService(intent);
                // findPoondi runs only once the stored user already has a location.
                if (userPreferences.getUser().getLocation() != null) {
                    groupController.findPoondi();
                }
                Log.d("PoondiMapFragment", "onLocationUpdate:: new location: lat: " + location.getLatitude() + " lng: " + location.getLongitude());
            }
        } else {
            Log.e("location is ", "null");
        }
    }

    /**
     * Used to track whether the map is visible to the user
     *
     * @param isVisibleToUser
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isMapVisible starts false, so location updates are ignored until the host sets this hint
        // to true.
        isMapVisible = isVisibleToUser;
        Log.e("is Map visible", String.valueOf(isVisibleToUser));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // locationClient may still be null if the background task has not run yet.
        if (locationClient != null) {
            locationClient.stopClient();
        }
    }

    /**
     * Used to update Nearby users for the current location
     */
    public void findNearbyUsers() {
        // Re-runs the search around the last known location, either the live one or the one saved
        // in preferences at start.
        if (currentLocation != null && nearByController != null)
            nearByController.findNearBy(currentLocation.getLatitude(), currentLocation.getLongitude());
    }

    /**
     * Used to Override ApiResponse
     *
     * @param task
     * @param status
     * @param message
     * @param data
     */
    @Override
    public void onResponse(Enums.ApiTask task, boolean status, String message, Object... data) {
        switch (task) {
            case FIND_NEAR_BY:
                if (status) {
                    // The whole map is cleared, including any dragged marker, and markerHashMap is
                    // emptied with it because its Marker keys no longer exist on the map; markers
                    // are then rebuilt from the database.
                    map.clear();
                    markerHashMap.clear();
                    loadUsersFromDB();
                }
                break;

            // Success and failure of the location upload are only logged.
            case UPDATE_LOCATION:
                if (status) {
                    Log.e("update location", "response " + message);
                } else {
                    Log.e("update location", "response " + message);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Used to get update data from DB
     */
    private void loadUsersFromDB() {
        List<NearbyUser> userList = poondiAppDB.getAllNearbyUsers();
        // A null or empty result adds no markers, but the list is still refreshed so the empty
        // text can appear.
        if (userList != null && !userList.isEmpty()) {
            for (NearbyUser user : userList) {
                insertUserOnMap(user);
            }
        }
        refreshNearbyUsersList();
    }

    /**
     * Used to Insert User On Map
     *
     * @param user
     */
    private void insertUserOnMap(NearbyUser user) {
        // Skips the current user, whose position is already shown by the map's my-location layer.
        if (user != null && user.getUserId() != userPreferences.getUser().getUserId()) {
            // Markers are draggable so onMarkerDragEnd can start a search at the dropped position.
            Marker usersMarker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(user.getLat(), user.getLng()))
                    .title(user.getUserName())
                    .snippet("Tap to view profile")
                    .draggable(true)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
            // Each marker is mapped to its user before its visibility is set, so hidden markers
            // can still be found by the profile-change receiver.
            markerHashMap.put(usersMarker, user);
            // Markers for users whose location privacy blocks this viewer are added but hidden.
            if (PrivacyUtils.canAccessInfo(context, user.getLocationPrivacy(), user.getUserId(), PrivacyPreferences.Privacy.LOCATION)) {
                usersMarker.setVisible(true);
            } else {
                usersMarker.setVisible(false);
            }
        }
    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    /**
     * Used to Get Drag position of the Marker
     *
     * @param marker
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        // The title is cleared so the info window now shows the drag hint instead of the user's
        // name.
        marker.setTitle("");
        marker.setSnippet("Drag to next location");
        LatLng latlng = marker.getPosition();
        // Searches around the dropped point; on success onResponse clears the map and rebuilds
        // markers from the database.
        nearByController.findNearBy(latlng.latitude, latlng.longitude);
    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    /**
     * Used to measure distance between new user location and last update marker location
     *
     * @param l1
     * @param l2
     * @return boolean
     */
    public boolean isBeyondChangeDistance(Location l1, Location l2) {
        // Distance in metres; the update flag is set only when it is beyond locationChangeDistance
        // (100). For example, 250 m gives true and logs "0.25 KM", and exactly 100 m gives false.
        float distance = l1.distanceTo(l2);
        String strDouble = String.valueOf(distance) + " M";
        boolean isUpdate = false;
        if (distance > locationChangeDistance) {
            isUpdate = true;
            distance = distance / 1000;
            strDouble = String.valueOf(distance) + " KM";
            Log.e("distance", "" + strDouble);
        }
        return isUpdate;
    }

    /**
     * Used to open up activity when clicking on Info window
     *
     * @param marker
     */
    @Override
    public void onInfoWindowClick(Marker marker) {

        // Markers missing from markerHashMap open nothing.
        if (markerHashMap.get(marker) != null) {
            NearbyUser nearbyUser = markerHashMap.get(marker);
            // Passes the stored user's profile and privacy values as extras, so the profile screen
            // can open without loading the user first.
            Intent intent = new Intent(context, ProfileActivity.class);
            intent.putExtra("user_id", nearbyUser.getUserId());
            intent.putExtra("user_name", nearbyUser.getUserName());
            intent.putExtra("profile_image_url", nearbyUser.getProfilePhoto());
            intent.putExtra("gender", nearbyUser.isMale());
            intent.putExtra("location", nearbyUser.getLocation());
            intent.putExtra("activity_status", nearbyUser.getActivityStatus());
            intent.putExtra("phone", nearbyUser.getPhone());
            intent.putExtra("last_seen_privacy", nearbyUser.getLastSeenPrivacy());
            intent.putExtra("profile_photo_privacy", nearbyUser.getProfilePhotoPrivacy());
            intent.putExtra("activity_status_privacy", nearbyUser.getActivityStatusPrivacy());
            intent.putExtra("location_privacy", nearbyUser.getLocationPrivacy());
            intent.putExtra("messaging_privacy", nearbyUser.getMessagingPrivacy());
            intent.putExtra("moments_stuff_privacy", nearbyUser.getMomentsStuffPrivacy());
            context.startActivity(intent);
        }

    }

    /**
     * Request code for the settings dialog; its result goes to the host activity that starts the
     * resolution below, not to this fragment.
     */
    public final static int LOCATION_SETTING_REQUEST = 1122;


    /**
     * Used to ask the user to turn on location settings if needed
     *
     * @param googleApiClient
     */
    public void settingsrequest(GoogleApiClient googleApiClient) {
        LocationRequest mLocationRequest = LocationRequest.create();
        // High accuracy with a 30 second interval and a 5 second fastest interval is what the
        // settings check must be able to satisfy.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(30 * 1000);
        mLocationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        // Makes the settings dialog appear every time it is needed.
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                result.getLocationSettingsStates();
                // Only RESOLUTION_REQUIRED is acted on, by showing the system dialog through the
                // host activity; all other codes, including a failed launch, are ignored.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            status.startResolutionForResult(
                                    ((UiDashboard) context), LOCATION_SETTING_REQUEST);
                        } catch (IntentSender.SendIntentException e) {
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Profile broadcasts are accepted only from senders holding DBHelper.USER_INFO_PERMISSION.
        getActivity().registerReceiver(
                dataUpdateReceiver,
                new IntentFilter("user_info_changed"), DBHelper.USER_INFO_PERMISSION, null);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.location.PROVIDERS_CHANGED");
        getActivity().registerReceiver(
                locationUpdateReceiver, filter);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Must stay paired with the registrations in onResume; unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(dataUpdateReceiver);
        getActivity().unregisterReceiver(locationUpdateReceiver);
    }

    /**
     * Used to check location permissions
     *
     * @param permissionResultListener
     */
    private void checkPermission(OnPermissionResultListener permissionResultListener) {
        // Kept so that onRequestPermissionsResult can report the answer to the same listener.
        this.permissionResultListener = permissionResultListener;
        // On versions above LOLLIPOP both location permissions are checked; on older ones the
        // permission is treated as granted.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
            try {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                    if (permissionResultListener != null) {
                        permissionResultListener.permissionGranted();
                    }
                } else {
                    // Requested through the fragment, so the answer arrives in this fragment's
                    // onRequestPermissionsResult.
                    requestPermissions(permissions, MY_PERMISSIONS_REQUEST_LOCATION);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (permissionResultListener != null) {
                permissionResultListener.permissionGranted();
            }
        }
    }

    /**
     * Used to Implement PermissionGranted Interface
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {

            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // Only the first result is checked, which is coarse location because it is listed
                // first in the request.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (permissionResultListener != null) {
                        permissionResultListener.permissionGranted();
                    }
                } else {
                    if (permissionResultListener != null) {
                        permissionResultListener.permissionRejected();
                    }
                }
                return;
            }
        }
    }

    /**
     * Used to Initialize Location Client Constructor
     */
    public void initLocationClient() {
        // Each call starts a new task and a new client, so callers go through initializeMap, which
        // creates it only when locationClient is null.
        new RegisterClient().execute();
    }

    /**
     * Used to Run AsyncTask in Background
     */
    class RegisterClient extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Object... params) {
            // The client is built and started off the main thread; locationClient stays null for
            // other code until this assignment runs.
            locationClient = new LocationClient(context, PoondiMapFragment.this);
            locationClient.initializeClient();
            locationClient.startClient();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Runs on the main thread after the client starts; a location already known is handled
            // at once, then the settings prompt is shown when both providers are off.
            Location location = locationClient.getCurrentLocation();
            if (location != null) {
                getLocation(location);
            }
            if (!isLocationEnabled()) {
                settingsrequest(locationClient.getGoogleApiClient());
            }
        }
    }

}
