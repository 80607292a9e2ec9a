/*
 * Preference whose dialog, when confirmed, starts AuthenticatorActivity to add an account of the
 * sync account type; a negative close does nothing beyond the default.
 */
package com.garvira.sonhar.morpheus.settings;

import android.content.Context;
import android.content.Intent;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.garvira.sonhar.morpheus.R;
import com.garvira.sonhar.morpheus.auth.AuthenticatorActivity;

public class ChangeUserDialog extends DialogPreference{
    public ChangeUserDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        Context context = getContext();
        // Only a positive close opens the activity; the extras pass the account type from
        // resources and an adding flag set to true.
        if ( positiveResult ) {
            Intent intent = new Intent(context, AuthenticatorActivity.class);
            intent.putExtra("ACCOUNT_TYPE", context.getString(R.string.sync_account_type));
            intent.putExtra("IS_ADDING_ACCOUNT", true);
            context.startActivity(intent);
        }
    }
}
