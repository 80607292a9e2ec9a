/*
 * Shows the events of one subsidiary on its own screen. On first creation it takes the bundle
 * stored under BUNDLE in the launching intent, uses its NAME as the toolbar title, and hands the
 * whole bundle to a new EventsFragment as its arguments.
 */
package com.garvira.sonhar.morpheus;

import android.os.Bundle;

import com.garvira.sonhar.morpheus.utils.BaseActivity;

/**
 * Activity to show the events of a subsidiary; reached by single pane
 * SubsidiariesFragment item selection.
 */
public class EventsActivity extends BaseActivity {

    public final String LOG_TAG = EventsActivity.class.getSimpleName();

    public static final String BUNDLE = "bundle";
    public static final String KEY = "key";
    public static final String NAME = "name";
    public static final String POSITION = "position";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDrawerToggle.setDrawerIndicatorEnabled(false);

        // Skipped on recreation, because the fragment manager restores the fragment already added
        // and a second add would stack another copy.
        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getBundleExtra(BUNDLE);

            String name = bundle.getString(NAME);
            if(mToolbar!=null && name!=null && name.length()>0) {
                getSupportActionBar().setTitle(name);
            }

            EventsFragment fragment = new EventsFragment();
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    @Override
    protected int getLayoutResource(){
        return R.layout.activity_subsidiaries;
    }
}
