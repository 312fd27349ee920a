/*
 * Lists places sorted by distance and lets the user pick one, either to move their stored location
 * there or to upload a moment to it. The launching intent's extras choose the mode. In upload mode
 * the video path, image path and media type they carry go, with the chosen place's id, to the
 * upload controller. Otherwise the place controller updates the location. Both controllers report
 * back through onResponse, which fills the shared list, hides the progress dialog shown at
 * selection, and on success either updates the stored user or returns RESULT_OK to the caller.
 */
package com.drararen.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.alvezo.poondiappsdk.controller.FileUploadController;
import com.alvezo.poondiappsdk.controller.PlacesController;
import com.alvezo.poondiappsdk.controller.UserPreferences;
import com.alvezo.poondiappsdk.db.DBHelper;
import com.alvezo.poondiappsdk.model.Place;
import com.alvezo.poondiappsdk.model.User;
import com.alvezo.poondiappsdk.utils.Enums;
import com.alvezo.poondiappsdk.utils.ServiceListener;
import com.alvezo.poondiappsdk.utils.Utils;
import com.drararen.android.R;
import com.drararen.android.adapters.PlaceListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlacesActivity extends Activity implements ServiceListener, PlaceListAdapter.PlaceSelectedListener {

    /**
     * Intent extra keys a caller uses to put this screen in upload mode and hand over the moment's
     * files and media type.
     */
    public static final String SHOULD_UPLOAD_MOMENT_KEY = "should_upload_moment";
    public static final String MOMENT_VIDEO_PATH_KEY = "moment_video_path";
    public static final String MOMENT_IMAGE_PATH_KEY = "moment_image_path";
    public static final String MOMENT_MEDIA_TYPE_KEY = "moment_media_type";


    private static final String TAG = "PlacesActivity";
    ListView listView;
    List<Place> places;
    PlaceListAdapter adapter;
    PlacesController placesController;
    /**
     * Place picked in location-update mode; on UPDATE_PLACE success its name is stored as the
     * user's location.
     */
    Place lastPlace;
    View vBack;
    String mediaType;
    Boolean shouldUploadMoment;
    String videoFilePath;
    /**
     * The empty default is overwritten in initData, where getStringExtra yields null if the caller
     * gave no image path.
     */
    String imagePath = "";
    FileUploadController fileUploadController;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_places);
        // Order matters: the list must exist before the adapter wraps it, the adapter before the
        // ListView is bound, and views before listeners. The fetch comes last so a response finds
        // everything in place.
        initData();
        initControllers();
        initViews();
        initListeners();
        placesController.getPlaces(1000);
    }

    private void initData()
    {
        places = new ArrayList<>();
        // getBooleanExtra defaults to false, so the Boolean is never null, and without the key the
        // screen acts as a plain location picker.
        shouldUploadMoment = getIntent().getBooleanExtra(SHOULD_UPLOAD_MOMENT_KEY, false);
        videoFilePath = getIntent().getStringExtra(MOMENT_VIDEO_PATH_KEY);
        imagePath = getIntent().getStringExtra(MOMENT_IMAGE_PATH_KEY);
        mediaType = getIntent().getStringExtra(MOMENT_MEDIA_TYPE_KEY);
        Log.d(TAG, "Moment file path: " + videoFilePath);

    }

    private void initControllers()
    {
        adapter = new PlaceListAdapter(this, places, this);
        placesController = new PlacesController(this, this);
        fileUploadController = new FileUploadController(this, this);
    }
    private void initViews()
    {
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        vBack = findViewById(R.id.activity_title_bar);
    }

    private void initListeners()
    {
        vBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }
    @Override
    public void onResponse(Enums.ApiTask task, boolean status, String message, Object... data) {
        switch (task)
        {
            case GET_PLACES:
                if (status) {
                    // The adapter holds this same list instance, so appending, sorting and
                    // notifying is enough to redraw. Results are added to whatever is already
                    // present.
                    places.addAll((ArrayList<Place>) data[0]);
                    // Ascending by distance: distances 3.2, 0.5 and 1.0 end up as 0.5, 1.0, 3.2.
                    // Equal distances compare as 0 and keep their order, since Collections.sort is
                    // stable.
                    Collections.sort(places, new Comparator<Place>() {
                        @Override
                        public int compare(Place place, Place place2) {
                            if (place.getDistance() > place2.getDistance())
                                return 1;
                            else if (place.getDistance() < place2.getDistance())
                                return -1;
                            return 0;
                        }
                    });
                    adapter.notifyDataSetChanged();

                } else {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }

                break;
            case UPDATE_PLACE:
                Utils.HideDialog();
                if (status) {
                    Toast.makeText(this, "Location Successfully updated", Toast.LENGTH_SHORT).show();
                    // The stored user is read, given the chosen place's name, and written back.
                    // All rows are then cleared through deleteAllPoondi before leaving.
                    UserPreferences preferences = new UserPreferences(this);
                    User user = preferences.getUser();
                    user.setLocation(lastPlace.getPlace());
                    preferences.setUser(user);
                    DBHelper helper = new DBHelper(this);
                    helper.deleteAllPoondi();

                    onBackPressed();
                } else {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
                break;
            case UPLOAD_MOMENT:
                Utils.HideDialog();
                if (status)
                {
                    Toast.makeText(this, "Your moment successfully uploaded", Toast.LENGTH_SHORT).show();
                    // RESULT_OK is set before finish so the caller receives it. On failure the
                    // screen stays open so another place can be tried.
                    setResult(RESULT_OK);
                    finish();
                }else{
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void placeSelected(Place place) {
        Utils.screenFlag = true;
        // The mode is fixed by the launch extras, so a selection in upload mode never changes the
        // user's location.
        if (shouldUploadMoment) {
            Utils.ShowProgressDialog(this, "Uploading your moment to \"" + place.getPlace() + "\"");
            fileUploadController.uploadMoment(videoFilePath, imagePath, place.getPlaceId(), mediaType);
        }
        else
        {
            placesController.updatePlace(place.getPlaceId());
            lastPlace = place;
            Utils.ShowProgressDialog(this, "Updating your location to \"" + place.getPlace() + "\"");
        }

    }
}
