/*
 * Main screen. On first creation it puts a SubsidiariesFragment into R.id.container. When the
 * inherited mTwoPane flag is set, it also puts an argument-less EventsFragment into
 * R.id.subcontainer, which stays empty until a subsidiary is tapped. The options menu leads to
 * SettingsActivity.
 */
package com.garvira.sonhar.morpheus;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.garvira.sonhar.morpheus.settings.SettingsActivity;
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

        // Only on first creation; after recreation the fragment manager has already restored both
        // fragments, and replacing them would discard their saved selection.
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
                // Without arguments this EventsFragment never starts its loader;
                // SubsidiariesFragment.updateSubContent replaces it with one that has a subsidiary
                // id.
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.subcontainer, new EventsFragment())
                        .commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings is the only item handled here; anything else goes to the base class.
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutResource(){
        return R.layout.activity_subsidiaries;
    }
}
