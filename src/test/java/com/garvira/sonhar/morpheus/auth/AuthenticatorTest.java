/*
 * Tests Authenticator the way the platform reaches it. Each test resolves the authenticator
 * service from the account-manager intent, binds it, and calls the IAccountAuthenticator binder,
 * with results collected through a response stub. The first test checks that adding an account
 * answers with a login intent. The second checks that getAuthToken answers with a login intent
 * prefilled with the stored email until a token is set, and with that token afterwards.
 */
package com.garvira.sonhar.morpheus.auth;

import static com.garvira.sonhar.morpheus.TestUtil.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.AutoCompleteTextView;

import com.garvira.sonhar.morpheus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The system reaches the app's authenticator through the service that the manifest
 * declares for the account type.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {

    private IAccountAuthenticator mAuthenticator;
    /**
     * Set by the response stub. Each call overwrites it, so it holds the latest result.
     */
    private Bundle mResult;
    private final String mType = context().getString(R.string.sync_account_type);
    private final String mTokenType = context().getString(R.string.authentication_basic_type);

    /**
     * Authenticator returns its bundles directly, so onResult runs before the binder call returns,
     * and mResult can be read right after the call. Any error fails the test.
     */
    private final IAccountAuthenticatorResponse mResponse = new IAccountAuthenticatorResponse.Stub() {
        @Override public void onResult(Bundle bundle) { mResult = bundle; }
        @Override public void onRequestContinued() {}
        @Override public void onError(int code, String message) { throw new AssertionError(message); }
    };

    @Before
    public void bindAuthenticator() {
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
        List<ResolveInfo> services = context().getPackageManager().queryIntentServices(intent, 0);
        // Exactly one service must answer the intent, and it must be AuthenticatorService.
        assertEquals(1, services.size());
        assertEquals(AuthenticatorService.class.getName(), services.get(0).serviceInfo.name);
        // The authenticator's binder checks the caller for this permission, so the test grants it
        // first.
        shadowOf(context()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        AuthenticatorService service = Robolectric.buildService(AuthenticatorService.class, intent).create().get();
        // asInterface on a local binder returns the object itself, so the calls run on this
        // thread.
        mAuthenticator = IAccountAuthenticator.Stub.asInterface(service.onBind(intent));
    }

    @Test
    public void addingAnAccountOpensTheLoginScreen() throws Exception {
        mAuthenticator.addAccount(mResponse, mType, mTokenType, null, new Bundle());
        // The result holds an intent, not a token; the account manager would launch it.
        Intent login = mResult.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AuthenticatorActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(mType, login.getStringExtra(AuthenticatorActivity.ARG_ACCOUNT_TYPE));
        assertTrue(login.getBooleanExtra(AuthenticatorActivity.ARG_IS_ADDING_NEW_ACCOUNT, false));
        // Launching the intent must really build the login screen with its email field.
        assertNotNull(Robolectric.buildActivity(AuthenticatorActivity.class, login).setup().get()
                .findViewById(R.id.accountName));
    }

    @Test
    public void authTokenIsTheStoredOneOrALoginForThatAccount() throws Exception {
        // An account that has an email in its user data but no token.
        Account account = new Account("Ana Lima", mType);
        Bundle userData = new Bundle();
        userData.putString("email", "ana@org.example");
        AccountManager.get(context()).addAccountExplicitly(account, "secret", userData);

        mAuthenticator.getAuthToken(mResponse, account, mTokenType, new Bundle());
        Intent login = mResult.getParcelable(AccountManager.KEY_INTENT);
        // The stored email is passed as the account name and shown in the email field.
        assertEquals("ana@org.example", login.getStringExtra(AuthenticatorActivity.ARG_ACCOUNT_NAME));
        AutoCompleteTextView email = (AutoCompleteTextView) Robolectric.buildActivity(
                AuthenticatorActivity.class, login).setup().get().findViewById(R.id.accountName);
        assertEquals("ana@org.example", email.getText().toString());
        // The default is the opposite of the expected value, so a missing extra fails the check.
        assertFalse(login.getBooleanExtra(AuthenticatorActivity.ARG_IS_ADDING_NEW_ACCOUNT, true));
        assertNull(mResult.getString(AccountManager.KEY_AUTHTOKEN));

        // Once a token is cached, the same call returns it and no intent.
        AccountManager.get(context()).setAuthToken(account, mTokenType, "t0k3n");
        mAuthenticator.getAuthToken(mResponse, account, mTokenType, new Bundle());
        assertEquals("t0k3n", mResult.getString(AccountManager.KEY_AUTHTOKEN));
        assertNull(mResult.getParcelable(AccountManager.KEY_INTENT));
    }
}
