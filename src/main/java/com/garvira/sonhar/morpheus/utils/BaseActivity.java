/*
 * Common onCreate for the app's screens. The subclass names its layout; this class inflates it,
 * installs its toolbar as the action bar, links a ToolbarDrawerToggle to the layout's drawer, and
 * records whether the layout has a second pane. Subclasses read mTwoPane or isTwoPane to choose
 * between showing details beside the list or in a new screen.
 */
package com.garvira.sonhar.morpheus.utils;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;

import com.garvira.sonhar.morpheus.R;

/**
 * Base of the app's screens: sets the layout of getLayoutResource(), takes its toolbar as the
 * action bar with a drawer toggle, and tells whether the layout holds a second pane
 * (subcontainer).
 */
public abstract class BaseActivity extends ActionBarActivity {

    protected Toolbar mToolbar;
    protected ToolbarDrawerToggle mDrawerToggle;
    protected boolean mTwoPane;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLayoutResource is called while the subclass's super.onCreate runs, so it must not
        // rely on fields that the subclass's own onCreate sets. The layout must contain views with
        // the ids toolbar and drawer_layout.
        setContentView(getLayoutResource());

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ToolbarDrawerToggle(this, drawerLayout, mToolbar,
                R.string.drawer_open, R.string.drawer_close);

        // Only a layout that has a subcontainer view makes this true, such as the one ListsTest
        // selects with sw600dp.
        mTwoPane = findViewById(R.id.subcontainer) != null;
    }

    public boolean isTwoPane() {
        return mTwoPane;
    }

    protected abstract int getLayoutResource();
}
