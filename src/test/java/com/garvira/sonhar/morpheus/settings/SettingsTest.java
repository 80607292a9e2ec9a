package com.garvira.sonhar.morpheus.settings;

import static com.garvira.sonhar.morpheus.TestUtil.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceFragment;

import com.garvira.sonhar.morpheus.R;
import com.garvira.sonhar.morpheus.SubsidiariesActivity;
import com.garvira.sonhar.morpheus.auth.AuthenticatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings from the main screen, and the change of user.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final String mType = context().getString(R.string.sync_account_type);

    private Intent nextStarted() {
        return shadowOf(context()).getNextStartedActivity();
    }

    private void assertLoginToAdd(Intent intent) {
        assertEquals(AuthenticatorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(mType, intent.getStringExtra(AuthenticatorActivity.ARG_ACCOUNT_TYPE));
        assertTrue(intent.getBooleanExtra(AuthenticatorActivity.ARG_IS_ADDING_NEW_ACCOUNT, false));
    }

    /** Opens the settings and answers the change-user dialog with the given button. */
    private void changeUser(Intent settings, int button) {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        PreferenceFragment fragment =
                (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        ChangeUserDialog preference = (ChangeUserDialog) fragment.findPreference("change_user");
        preference.performClick(fragment.getPreferenceScreen());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void menuOpensSettingsWhereChangeUserOpensTheLogin() {
        AccountManager.get(context()).addAccountExplicitly(new Account("Ana", mType), null, null);
        SubsidiariesActivity main = Robolectric.buildActivity(SubsidiariesActivity.class).setup().get();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings));
        Intent settings = nextStarted();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        changeUser(settings, DialogInterface.BUTTON_POSITIVE);
        assertLoginToAdd(nextStarted());
        assertNull(nextStarted());
    }

    @Test
    public void withoutAnAccountSettingsAskForALoginAndCancelOpensNothing() {
        changeUser(new Intent(context(), SettingsActivity.class), DialogInterface.BUTTON_NEGATIVE);
        assertLoginToAdd(nextStarted());
        assertNull(nextStarted());
    }
}
