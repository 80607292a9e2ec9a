/*
 * Drives the login screen against a StubServer loaded with the sample data before each test, with
 * ShadowRenamingAccountManager installed as the account manager's shadow. One test checks that a
 * login creates the account with its user data and token and turns sync on. Another checks that a
 * new login by the same user, matched by uuid, renames the account and replaces its token, while
 * another user replaces both the account and the synced data. The last checks which input errors
 * show on fields, from local checks or from server answers, or as a toast when the server cannot
 * be reached.
 */
package com.garvira.sonhar.morpheus.auth;

import static com.garvira.sonhar.morpheus.TestUtil.context;
import static com.garvira.sonhar.morpheus.TestUtil.openLogin;
import static com.garvira.sonhar.morpheus.TestUtil.submitLogin;
import static com.garvira.sonhar.morpheus.TestUtil.sampleData;
import static com.garvira.sonhar.morpheus.TestUtil.serve;
import static com.garvira.sonhar.morpheus.TestUtil.subsidiary;
import static com.garvira.sonhar.morpheus.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.garvira.sonhar.morpheus.R;
import com.garvira.sonhar.morpheus.TestUtil;
import com.garvira.sonhar.morpheus.data.Contract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stub.ShadowRenamingAccountManager;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/**
 * The login screen, as the app opens it, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRenamingAccountManager.class)
public class LoginTest {

    /**
     * The uuid that the sample data gives the first test user; compared exactly as given.
     */
    private static final String ANA = "5f0c1a2e-0001-4c1e-9a51-000000000001";
    private final AccountManager mAccounts = AccountManager.get(context());
    private final String mType = context().getString(R.string.sync_account_type);
    private final String mTokenType = context().getString(R.string.authentication_basic_type);
    /**
     * The provider authority used for the sync-state checks.
     */
    private final String mAuthority = context().getString(R.string.content_authority);

    @Before
    public void startServer() throws Exception {
        serve(sampleData());
    }

    private static TextView field(Activity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    /**
     * Logs in and checks what every login here must meet: RESULT_OK, exactly one account of the
     * app's type, and the token from the result intent cached on that account.
     */
    private Account login(String email, String password) throws Exception {
        AuthenticatorActivity activity = TestUtil.login(email, password);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Account[] accounts = mAccounts.getAccountsByType(mType);
        assertEquals(1, accounts.length);
        assertEquals(shadowOf(activity).getResultIntent().getStringExtra(AccountManager.KEY_AUTHTOKEN),
                mAccounts.peekAuthToken(accounts[0], mTokenType));
        return accounts[0];
    }

    @Test
    public void loginCreatesTheAccountAndTurnsSyncOn() throws Exception {
        // An account of another type, added so the email field has a suggestion; it must not count
        // as the app's account.
        mAccounts.addAccountExplicitly(new Account("someone@mail.example", "com.other"), null, null);
        final AuthenticatorActivity activity = openLogin();
        final AutoCompleteTextView email = (AutoCompleteTextView) field(activity, R.id.accountName);
        // The suggestions adapter is set after background work, so the test waits for it.
        waitFor(() -> email.getAdapter() != null);
        assertEquals("someone@mail.example", email.getAdapter().getItem(0));

        submitLogin(activity, "ana@mail.example", "secret1");
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The account name comes from the server's answer, not from the email typed.
        assertEquals("Ana Lima", result.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));

        Account account = mAccounts.getAccountsByType(mType)[0];
        assertEquals("Ana Lima", account.name);
        assertEquals(ANA, mAccounts.getUserData(account, "uuid"));
        assertEquals("ana@mail.example", mAccounts.getUserData(account, "email"));
        assertEquals(result.getStringExtra(AccountManager.KEY_AUTHTOKEN), mAccounts.peekAuthToken(account, mTokenType));
        // Syncable 1, automatic sync on, and one sync requested at once.
        assertEquals(1, ContentResolver.getIsSyncable(account, mAuthority));
        assertTrue(ContentResolver.getSyncAutomatically(account, mAuthority));
        assertEquals(1, ShadowContentResolver.getStatus(account, mAuthority).syncRequests);
    }

    @Test
    public void sameUserRenamesTheAccountAndAnotherUserReplacesItAndItsData() throws Exception {
        // An account under another name but with the uuid the server returns for the first user.
        Account old = new Account("Ana", mType);
        mAccounts.addAccountExplicitly(old, "secret1", null);
        mAccounts.setUserData(old, "uuid", ANA);
        mAccounts.setAuthToken(old, mTokenType, "old-token");

        Account renamed = login("ana@mail.example", "secret1");
        assertEquals("Ana Lima", renamed.name);
        assertEquals(ANA, mAccounts.getUserData(renamed, "uuid"));
        // The same account is kept under the server's name, and its old token is replaced.
        assertNotEquals("old-token", mAccounts.peekAuthToken(renamed, mTokenType));

        // A row that must disappear once a different user logs in.
        context().getContentResolver().bulkInsert(Contract.SubsidiaryEntry.CONTENT_URI,
                new ContentValues[]{subsidiary(1, "Recife", "PE")});
        // The helper's single-account check shows that the other user's login replaced the first
        // account instead of adding a second one.
        Account other = login("bruno@mail.example", "secret2");
        assertEquals("Bruno Reis", other.name);
        assertEquals("bruno@mail.example", mAccounts.getUserData(other, "email"));
        try (Cursor cursor = context().getContentResolver().query(
                Contract.SubsidiaryEntry.CONTENT_URI, null, null, null, null)) {
            // The previous user's synced data was wiped.
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void errorsShowOnTheirFieldsOrAsAToast() throws Exception {
        final AuthenticatorActivity activity = openLogin();
        final TextView email = field(activity, R.id.accountName);
        final TextView password = field(activity, R.id.accountPassword);

        // Checked here, before any request.
        submitLogin(activity, "ana.mail.example", "secret1");
        assertEquals(context().getString(R.string.error_invalid_email), email.getError().toString());
        // Well formed, yet still refused locally as an invalid email.
        submitLogin(activity, "boss@staff.example", "secret1");
        assertEquals(context().getString(R.string.error_invalid_email), email.getError().toString());
        // The email now passes, so its error stays cleared and the short password is reported
        // instead.
        submitLogin(activity, "ana@mail.example", "1234");
        assertNull(email.getError());
        assertEquals(context().getString(R.string.error_invalid_password), password.getError().toString());

        // Answered by the server.
        submitLogin(activity, "nobody@mail.example", "secret1");
        // Server answers arrive asynchronously, so each check waits for its error to appear.
        waitFor(() -> email.getError() != null);
        assertEquals(context().getString(R.string.error_unknown_email), email.getError().toString());
        // After the answer the field is enabled again for a new try.
        assertTrue(email.isEnabled());
        submitLogin(activity, "ana@mail.example", "wrong-password");
        waitFor(() -> password.getError() != null);
        assertEquals(context().getString(R.string.error_incorrect_password), password.getError().toString());

        // With the server stopped the request fails, and the message goes to a toast instead of a
        // field.
        TestUtil.stopServer();
        submitLogin(activity, "ana@mail.example", "secret1");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(context().getString(R.string.error_generic), ShadowToast.getTextOfLatestToast());
        // The screen stays open and no account of the app's type is created.
        assertFalse(activity.isFinishing());
        assertEquals(0, mAccounts.getAccountsByType(mType).length);
    }
}
