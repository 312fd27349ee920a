/*
 * Shows three lists and keeps them refreshed: a horizontal row of ads, a horizontal row of
 * trending cities, and a vertical list of Poondi entries. onCreateView sets up state in a fixed
 * order: the data lists, then the controllers and the adapters bound to those lists, then the
 * views, then the click listeners. While the fragment is resumed, a Handler reposts a runnable
 * every minute that asks the three controllers for ads, trending cities and Poondi. Results come
 * back through onResponse, which refills the shared lists in place and notifies the adapters.
 * Poondi entries are always read from the local database, which is also reloaded whenever one of
 * three broadcast actions arrives.
 */
package com.drararen.android.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.support.v4.widget.NestedScrollView;
import android.widget.TextView;

import com.alvezo.poondiappsdk.controller.AdsController;
import com.alvezo.poondiappsdk.controller.MomentsController;
import com.alvezo.poondiappsdk.controller.UserGroupController;
import com.alvezo.poondiappsdk.controller.UserPreferences;
import com.alvezo.poondiappsdk.db.DBHelper;
import com.alvezo.poondiappsdk.model.Ad;
import com.alvezo.poondiappsdk.model.Poondi;
import com.alvezo.poondiappsdk.model.TrendingCity;
import com.alvezo.poondiappsdk.utils.Enums;
import com.alvezo.poondiappsdk.utils.ServiceListener;
import com.alvezo.poondiappsdk.utils.Utils;
import com.drararen.android.R;
import com.drararen.android.activity.AdActivity;
import com.drararen.android.activity.PlacesActivity;
import com.drararen.android.activity.ViewMomentsActivity;
import com.drararen.android.adapters.AdsRecyclerAdapter;
import com.drararen.android.adapters.CityRecyclerAdapter;
import com.drararen.android.adapters.PoondiAdapter;
import com.drararen.android.adapters.PoondiRecyclerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoondiFragment extends Fragment implements ServiceListener {

    View rootView;
    Context context;
    RecyclerView rvTopAds, rvPoondi, rvCity;
    AdsRecyclerAdapter adsRecyclerAdapter;
    PoondiRecyclerAdapter poondiRecyclerAdapter;
    CityRecyclerAdapter cityRecyclerAdapter;
    /**
     * Shared by PoondiAdapter and PoondiRecyclerAdapter, so it is only cleared and refilled;
     * assigning a new list would leave both adapters holding the old one.
     */
    List<Poondi> poondiList;
    View viewTrendingCities;
    PoondiAdapter adapter;
    NestedScrollView svMainScroll;
    TextView setLocationText, loadingText;
    ListView listView;
    /**
     * Last seen scroll offset of svMainScroll; scrollDown becomes true when the offset shrinks and
     * false when it grows.
     */
    int scrollY = 0;
    boolean scrollDown = true;
    int mLastFirstVisibleItem = 0;
    ImageButton btnSetLocation, btnShareMoments;
    Animation upAnimation, downAnimation;
    List<Ad> adList;
    List<TrendingCity> trendingCityList;
    UserGroupController groupController;
    AdsController adsController;
    MomentsController momentsController;
    DBHelper poondiAppDB;
    /**
     * Built with no Looper argument in initData, which runs from onCreateView on the main thread,
     * so dataUpdater runs on the main thread.
     */
    Handler handler;
    UserPreferences preferences;
    private ProgressDialog pDialog;

    /**
     * Search radius and result limit passed to findPoondi; they are set to 1000 and 10 both in
     * initData and when an update_poondi_actions broadcast arrives.
     */
    int radius = 1000;
    int placeLimit = 10;
    /**
     * Delay in milliseconds between refresh rounds of dataUpdater.
     */
    private long ONE_MINUTE = 60000;


    public PoondiFragment() {
        // Required empty public constructor
    }

    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // Without this flag the fragment's onCreateOptionsMenu is not called.
        setHasOptionsMenu(true);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        getActivity().getMenuInflater().inflate(R.menu.tabbed, menu);
    }

    /**
     * Must run before initControllers, because the adapters are handed these exact list
     * references.
     */
    private void initData() {
        handler = new Handler();
        radius = 1000;
        placeLimit = 10;
        poondiList = new ArrayList<>();
        adList = new ArrayList<>();
        trendingCityList = new ArrayList<>();
    }

    private void initControllers() {
        // Each controller gets this fragment as its ServiceListener, so every controller result
        // arrives in onResponse.
        groupController = new UserGroupController(context, this);
        adsController = new AdsController(context, this);
        momentsController = new MomentsController(context, this);
        poondiAppDB = new DBHelper(context);
        preferences = new UserPreferences(context);
        adapter = new PoondiAdapter(context, poondiList);
        adsRecyclerAdapter = new AdsRecyclerAdapter(context, adList);
        poondiRecyclerAdapter = new PoondiRecyclerAdapter(context, poondiList);
        cityRecyclerAdapter = new CityRecyclerAdapter(context, trendingCityList);
    }

    /**
     * Relies on initControllers having created the adapters that are attached here.
     */
    private void initViews() {
        rvPoondi = (RecyclerView) rootView.findViewById(R.id.rv_poondi);
        rvCity = (RecyclerView) rootView.findViewById(R.id.rv_cities);
        viewTrendingCities = rootView.findViewById(R.id.view_cities);
        svMainScroll = (NestedScrollView) rootView.findViewById(R.id.sv_main_scroll);
        setLocationText = (TextView) rootView.findViewById(R.id.txt_poondi_set_location);
        loadingText = (TextView) rootView.findViewById(R.id.txt_poondi_loading);
        btnSetLocation = (ImageButton) rootView.findViewById(R.id.btn_set_location);
        upAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_up);
        downAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_down);

        rvTopAds = (RecyclerView) rootView.findViewById(R.id.rv_blogs);
        LinearLayoutManager lmTopAds = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        rvTopAds.setLayoutManager(lmTopAds);
        rvTopAds.setAdapter(adsRecyclerAdapter);

        LinearLayoutManager lmCities = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        rvCity.setLayoutManager(lmCities);
        rvCity.setAdapter(cityRecyclerAdapter);

        LinearLayoutManager lmPoondi = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        rvPoondi.setLayoutManager(lmPoondi);
        rvPoondi.setAdapter(poondiRecyclerAdapter);
        // With nested scrolling off, the vertical list moves with the outer NestedScrollView
        // instead of scrolling on its own.
        rvPoondi.setNestedScrollingEnabled(false);
    }

    private void initListeners() {
        btnSetLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                context.startActivity(new Intent(context, PlacesActivity.class));
            }
        });

        adsRecyclerAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                Ad ad = adsRecyclerAdapter.getItem(pos);
                Intent intent = new Intent(context, AdActivity.class);
                // The Ad goes into the intent as an extra, which needs Ad to be Serializable or
                // Parcelable.
                intent.putExtra("selected_ad", ad);
                // Started through the fragment, while the other two listeners start through
                // context.
                startActivity(intent);
                Utils.screenFlag = true;
            }
        });

        poondiRecyclerAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                Poondi poondi = poondiRecyclerAdapter.getItem(pos);

                Intent intent = new Intent(context, ViewMomentsActivity.class);
                intent.putExtra("poondi", poondi);
                context.startActivity(intent);
                Utils.screenFlag = true;
            }
        });

        cityRecyclerAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                TrendingCity trendingCity = cityRecyclerAdapter.getItem(pos);
                Intent intent = new Intent(context, ViewMomentsActivity.class);
                intent.putExtra("city", trendingCity);
                context.startActivity(intent);
                Utils.screenFlag = true;
            }
        });
    }

    /**
     * Both branches hide loadingText, so the result does not depend on the list size.
     */
    private void checkForDefaultText() {
        if (poondiList.size() > 0) {
            loadingText.setVisibility(View.GONE);
        } else {
            loadingText.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        context = getActivity();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_poondi, container, false);

        initData();
        initControllers();
        initViews();
        initListeners();
        return rootView;
    }

    @Override
    public void onResponse(Enums.ApiTask task, boolean status, String msg, Object... obj) {
        // For each task, obj[0] is cast to an ArrayList of the matching model type. A false status
        // or an empty list leaves the current items and visibility as they are, so earlier results
        // stay on screen.
        switch (task) {
            case FIND_POONDI:
                if (status) {
                    ArrayList<Poondi> aList = (ArrayList<Poondi>) obj[0];
                    // The returned list is only checked for emptiness. What is shown comes from
                    // DBHelper.getAllPoondi through loadDataFromDB.
                    if (!aList.isEmpty()) {
                        loadDataFromDB();
                    }
                }
                break;
            case LOAD_ADS:
                if (status) {
                    ArrayList<Ad> adsList = (ArrayList<Ad>) obj[0];
                    if (!adsList.isEmpty()) {
                        // Nothing here hides the row again, so once it has been shown it stays
                        // visible after later empty results.
                        rvTopAds.setVisibility(View.VISIBLE);
                        adList.clear();
                        adList.addAll(adsList);
                        adsRecyclerAdapter.notifyDataSetChanged();
                    }
                }
                break;

            case LOAD_TRENDING_CITIES:
                if (status) {
                    ArrayList<TrendingCity> citiesList = (ArrayList<TrendingCity>) obj[0];
                    if (!citiesList.isEmpty()) {
                        viewTrendingCities.setVisibility(View.VISIBLE);
                        trendingCityList.clear();
                        // sortCityList sorts citiesList in place and returns that same list, with
                        // the user's own city first.
                        trendingCityList.addAll(sortCityList(citiesList));
                        cityRecyclerAdapter.notifyDataSetChanged();
                    }
                }
                break;
        }

    }


    private void listScrolledListener() {
        // Finds the scroll direction by comparing the new offset with the stored one. For example,
        // stored 300 and new 250 sets scrollDown to true; equal offsets change nothing.
        svMainScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int yValue = svMainScroll.getScrollY();
                if (scrollY > yValue) {
                    if (!scrollDown) {
                        scrollDown = true;
                    }
                } else if (scrollY < yValue) {
                    if (scrollDown) {
                        scrollDown = false;
                    }
                }
                scrollY = yValue;

                // The last child is the scrolled content. diff is its bottom minus the viewport's
                // height plus the offset; a bottom of 2000, a height of 800 and an offset of 1200
                // give 0, meaning the end has been reached.
                View view = svMainScroll.getChildAt(svMainScroll.getChildCount() - 1);

                int diff = (view.getBottom() - (svMainScroll.getHeight() + scrollY));
                if (diff == 0) {
                    Log.d("Test", "MyScrollView: Bottom has been reached");
                }
            }
        });

        downAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {

            }
        });
    }

    /**
     * Replaces the list's contents in place with every stored entry sorted by distance, then
     * refreshes the adapter and hides the loading text.
     */
    public void loadDataFromDB() {
        poondiList.clear();
        poondiList.addAll(sortPoondiList(poondiAppDB.getAllPoondi()));
        poondiRecyclerAdapter.notifyDataSetChanged();
        checkForDefaultText();
        loadingText.setVisibility(View.GONE);
    }

    /**
     * Sorts rawList in place by ascending getDistance and returns the same reference; for example,
     * distances 5, 2, 9 become 2, 5, 9. Collections.sort is stable, so entries at equal distance
     * keep their order.
     */
    public List<Poondi> sortPoondiList(List<Poondi> rawList) {
        if (!rawList.isEmpty()) {
            Collections.sort(rawList, new Comparator<Poondi>() {
                @Override
                public int compare(Poondi poondi1, Poondi poondi2) {
                    return poondi1.getDistance() < poondi2.getDistance() ? -1
                            : poondi1.getDistance() > poondi2.getDistance() ? 1
                            : 0;
                }

            });
        }
        return rawList;
    }

    /**
     * Sorts by moments count from highest to lowest, then moves the first city with isMyCity to
     * the front. For example, counts 3 (mine), 8, 5 sort to 8, 5, 3 and end as 3, 8, 5. Only the
     * first such city is moved, because the loop breaks.
     */
    public List<TrendingCity> sortCityList(List<TrendingCity> rawList) {
        if (!rawList.isEmpty()) {
            Collections.sort(rawList, new Comparator<TrendingCity>() {
                @Override
                public int compare(TrendingCity city1, TrendingCity city2) {
                    return city1.getMomentsCount() > city2.getMomentsCount() ? -1
                            : city1.getMomentsCount() < city2.getMomentsCount() ? 1
                            : 0;
                }

            });

            TrendingCity myCity = null;
            for (TrendingCity trendingCity : rawList) {
                if (trendingCity.isMyCity()) {
                    myCity = trendingCity;
                    break;
                }
            }
            if (myCity != null) {
                // remove(Object) goes by equals, and add at index 0 shifts the others right, so
                // the order of the remaining cities is kept.
                rawList.remove(myCity);
                rawList.add(0, myCity);
            }

            return rawList;
        } else {
            return rawList;
        }
    }

    /**
     * Sends all three requests, then schedules itself again one minute later. The chain runs until
     * onPause removes it.
     */
    Runnable dataUpdater = new Runnable() {
        @Override
        public void run() {
            adsController.loadAds();
            momentsController.loadTrendingCities();
            groupController.findPoondi(radius, placeLimit);
            handler.postDelayed(this, ONE_MINUTE);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("datachanged");
        intentFilter.addAction("user_info_changed");
        intentFilter.addAction("update_poondi_actions");
        getActivity().registerReceiver(dataUpdateeReceiver, intentFilter);

        // The network search is used only when the database is empty and the stored user has a
        // location. Otherwise the cached entries are shown. preferences.getUser() must not return
        // null here.
        if (poondiAppDB.getAllPoondi().isEmpty() && preferences.getUser().getLocation() != null) {
            groupController.findPoondi(radius, placeLimit);
        } else {
            loadDataFromDB();
        }
        // post runs dataUpdater on the next loop pass rather than after a minute. When the branch
        // above called findPoondi, a second findPoondi request therefore follows straight away.
        handler.post(dataUpdater);
        checkForDefaultText();
    }

    /**
     * Any of the three registered actions reloads the list from the database.
     * update_poondi_actions also sets radius and placeLimit back to 1000 and 10, which the next
     * findPoondi call uses.
     */
    private BroadcastReceiver dataUpdateeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("update_poondi_actions")) {
                radius = 1000;
                placeLimit = 10;
            }
            loadDataFromDB();
        }
    };

    /**
     * Undoes both things onResume set up. Unregistering balances the one registration made per
     * resume, and removing the callback stops the refresh loop while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(dataUpdateeReceiver);
        handler.removeCallbacks(dataUpdater);
    }
}
