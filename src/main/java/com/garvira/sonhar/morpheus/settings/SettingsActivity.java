/*
 * Shows the app's settings by placing a SettingsFragment as the whole content view, with the
 * account category passed through its arguments.
 */
package com.garvira.sonhar.morpheus.settings;

import android.app.Activity;
import android.os.Bundle;

import com.garvira.sonhar.morpheus.R;

/**
 * Hosts SettingsFragment on the account category; opened from the main screen's menu.
 */
public class SettingsActivity extends Activity {

    public final String LOG_TAG = SettingsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment it already holds. Replacing it
        // here would throw away its restored state for a fresh copy.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("category", getString(R.string.settings_category_account));
            SettingsFragment fragment = new SettingsFragment();
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
