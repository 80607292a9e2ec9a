/*
 * Preference screen whose content depends on its "category" argument: only the account category
 * loads preferences, from settings_account, and any other value or a missing one leaves the screen
 * empty. Each time the screen resumes, it calls Authenticator.requireCredentials and keeps the
 * returned Account in mAccount.
 */
package com.garvira.sonhar.morpheus.settings;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.garvira.sonhar.morpheus.R;
import com.garvira.sonhar.morpheus.auth.Authenticator;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsFragment extends PreferenceFragment {
    public final static String LOG_TAG = SettingsFragment.class.getSimpleName();
    protected Account mAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String category = getArguments().getString("category");
        if ( category != null ) {
            if ( category.equals(getString(R.string.settings_category_account)) ) {
                addPreferencesFromResource(R.xml.settings_account);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume rather than once in onCreate, so the account is looked up again
        // whenever the fragment returns to the foreground.
        mAccount = Authenticator.requireCredentials(getActivity());
    }

}
