/*
 * Hosts the app's main ViewPager and does one-time process setup. onCreate initialises Backendless
 * with ids from resources and the server URL from Utils, then builds the pager. onResume sends a
 * logged-out user to UiRegister, and onResumeFragments clears Utils.screenFlag after the fragments
 * have resumed. The find menu item opens SearchOptionsDialog and, once a filter is picked, asks
 * every attached PoondiMapFragment to search again.
 */
package com.drararen.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.alvezo.poondiappsdk.controller.UserPreferences;
import com.alvezo.poondiappsdk.utils.Utils;
import com.backendless.Backendless;
import com.drararen.android.R;
import com.drararen.android.SearchOptionsDialog;
import com.drararen.android.fragments.CameraFragment;
import com.drararen.android.fragments.ContactsFragment;
import com.drararen.android.fragments.PoondiFragment;
import com.drararen.android.fragments.PoondiMapFragment;
import com.drararen.android.fragments.RecentChatFragment;
import com.drararen.android.fragments.SettingsFragment;

/**
 * The main screen: a pager of six pages (chats, contacts, home, map, camera, settings) that opens
 * on home (index 2).
 */
public class UiDashboard extends FragmentActivity {

    /**
     * Backendless (used for video uploads) is set up once per process.
     */
    private static boolean isBackendlessInitialized = false;
    private UserPreferences userPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ui_dashboard);
        if (!isBackendlessInitialized) {
            Backendless.initApp(this, getString(R.string.backendless_app_id), getString(R.string.backendless_api_key));
            // Points Backendless at the same base URL that getServerUrl returns, so changing the
            // system property moves both.
            Backendless.setUrl(Utils.getServerUrl());
            // Set only after both calls return, so if either throws, the next onCreate tries
            // again.
            isBackendlessInitialized = true;
        }
        // Kept so that onResume can check the logout flag every time this screen comes back.
        userPreferences = new UserPreferences(this);

        ViewPager viewPager = (ViewPager) findViewById(R.id.container);
        // FragmentPagerAdapter keeps the pages it creates in the FragmentManager, so getItem runs
        // once per position rather than on every swipe.
        viewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
        viewPager.setCurrentItem(2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logout (AccountSettingsActivity) clears the preferences and only finishes itself, so the
        // sign-in screen is shown from here.
        if (userPreferences.isLogout()) {
            startActivity(new Intent(this, UiRegister.class));
            // finish keeps the dashboard off the back stack, so Back on the sign-in screen does
            // not come back here.
            finish();
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Utils.screenFlag acts only on the return it was set for: a flag that no resumed page
        // (the camera page) used is dropped.
        Utils.screenFlag = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_find:
                new SearchOptionsDialog(this, new SearchOptionsDialog.SearchFilterListener() {
                    @Override
                    public void filterSelected() {
                        // The pager owns the page instances, so the attached fragments are scanned
                        // to find the map page; instanceof is false for null entries, so those are
                        // passed over.
                        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                            if (fragment instanceof PoondiMapFragment)
                                ((PoondiMapFragment) fragment).findNearbyUsers();
                        }
                    }
                }).show();
                return true;
        }
        // Other items fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The pages in order; CameraFragment returns to index 2 (PoondiFragment).
     */
    class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The positions set the order of the pages; any position not listed falls to the
            // default case.
            switch (position) {
                case 0:
                    return new RecentChatFragment();
                case 1:
                    return new ContactsFragment();
                case 2:
                    return new PoondiFragment();
                case 3:
                    return new PoondiMapFragment();
                case 4:
                    return new CameraFragment();
                default:
                    return new SettingsFragment();
            }
        }

        @Override
        public int getCount() {
            // Must agree with getItem, where position 5 is the last page and gets
            // SettingsFragment.
            return 6;
        }
    }
}
