/*
 * A drawer toggle bound to a Toolbar that registers itself as the drawer's listener and, each time
 * the drawer finishes opening or closing, rebuilds the activity's options menu and resyncs the
 * toggle indicator.
 */
package com.garvira.sonhar.morpheus.utils;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class ToolbarDrawerToggle extends ActionBarDrawerToggle {

    private ActionBarActivity mActivity;
    private DrawerLayout mDrawerLayout;
    private final Toolbar mToolbar;

    public ToolbarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                               int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);

        // The activity must be an ActionBarActivity, or this cast throws ClassCastException during
        // construction.
        this.mActivity = (ActionBarActivity) activity;
        this.mDrawerLayout = drawerLayout;
        this.mToolbar = toolbar;

        // Callers need not register this toggle themselves, and any listener set on the drawer
        // earlier is replaced.
        mDrawerLayout.setDrawerListener(this);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        mActivity.invalidateOptionsMenu(); // Triggers onPrepareOptionsMenu again
        // Runs after the base handling so the indicator reflects the drawer's settled state.
        syncState();
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        mActivity.invalidateOptionsMenu(); // Triggers onPrepareOptionsMenu again
        syncState();
    }

}
