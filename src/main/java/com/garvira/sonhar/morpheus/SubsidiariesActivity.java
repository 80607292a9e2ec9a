package com.garvira.sonhar.morpheus;

import android.os.Bundle;

import com.garvira.sonhar.morpheus.utils.BaseActivity;

/**
 * Activity that lists the subsidiaries and, in two pane mode, their events.
 */
public class SubsidiariesActivity extends BaseActivity {

    public final String LOG_TAG = SubsidiariesActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDrawerToggle.setDrawerIndicatorEnabled(false);

        if (savedInstanceState == null) {

            // Creates a new subsidiaries list on the list container
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, new SubsidiariesFragment())
                    .commit();

            /**
             * Checks if we have a second panel (subcontainer) as defined on layout,
             * if so creates the events fragment by default on it.
             */
            if (mTwoPane) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.subcontainer, new EventsFragment())
                        .commit();
            }
        }
    }

    @Override
    protected int getLayoutResource(){
        return R.layout.activity_subsidiaries;
    }
}
