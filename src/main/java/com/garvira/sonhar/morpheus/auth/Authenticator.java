/*
 * Plugs the app into the platform's account system. The platform calls addAccount or getAuthToken
 * through the binder that AuthenticatorService hands out. Each call answers either with a finished
 * result bundle or with a bundle holding an intent for AuthenticatorActivity, which the platform
 * then launches. Tokens are only read here, with peekAuthToken, so a token exists only after the
 * login screen has stored one. requireCredentials is the in-app entry: a screen calls it to get
 * the sync account and, when there is none, it starts the same login screen directly.
 */
package com.garvira.sonhar.morpheus.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.garvira.sonhar.morpheus.R;
import com.garvira.sonhar.morpheus.sync.SyncAdapter;

/**
 * The app's account authenticator: adding an account opens the login screen, and an auth token
 * request answers with the token stored at the last login.
 */
public class Authenticator extends AbstractAccountAuthenticator {
    public static final String LOG_TAG = Authenticator.class.getSimpleName();

    /**
     * Used to build intents and for AccountManager.get in getAuthToken; AuthenticatorService
     * passes itself.
     */
    private final Context mContext;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Returns the app's account; with none, opens the login screen to add one and returns null.
     */
    public static Account requireCredentials(Activity activity) {
        // The account comes from SyncAdapter, so null here means no account of the app's sync type
        // exists yet.
        Account account = SyncAdapter.getSyncAccount(activity);
        if (account == null) {
            Log.d(LOG_TAG, "No account, asking for a login");
            // startActivity returns at once, so the caller still gets null and must stop its work;
            // the login finishes later in its own screen. The extras match what addAccount sends,
            // so the login screen creates a new account rather than refreshing one.
            Intent intent = new Intent(activity, AuthenticatorActivity.class);
            intent.putExtra(AuthenticatorActivity.ARG_ACCOUNT_TYPE,
                    activity.getString(R.string.sync_account_type));
            intent.putExtra(AuthenticatorActivity.ARG_IS_ADDING_NEW_ACCOUNT, true);
            activity.startActivity(intent);
        }
        return account;
    }

    /**
     * Bundle that asks the caller to open the login screen.
     */
    private Bundle loginBundle(AccountAuthenticatorResponse response, String accountType,
                               String authTokenType, String accountName, boolean isAdding) {
        // The account manager launches this intent for its caller. Passing the response lets the
        // login screen send its result back to whoever asked.
        Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        intent.putExtra(AuthenticatorActivity.ARG_ACCOUNT_TYPE, accountType);
        intent.putExtra(AuthenticatorActivity.ARG_AUTH_TYPE, authTokenType);
        intent.putExtra(AuthenticatorActivity.ARG_ACCOUNT_NAME, accountName);
        intent.putExtra(AuthenticatorActivity.ARG_IS_ADDING_NEW_ACCOUNT, isAdding);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        // A KEY_INTENT result, instead of a token, tells the account manager that the request
        // needs the user.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options) {
        Log.d(LOG_TAG, "addAccount");
        // No name is known yet, so the login screen starts with an empty email field, and isAdding
        // true makes it create the account.
        return loginBundle(response, accountType, authTokenType, null, true);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) {
        AccountManager accountManager = AccountManager.get(mContext);
        // peekAuthToken only reads the account manager's cache and never calls back into this
        // authenticator. It yields null when no login has stored a token for this type.
        String authToken = accountManager.peekAuthToken(account, authTokenType);
        Log.d(LOG_TAG, "getAuthToken " + (TextUtils.isEmpty(authToken) ? "none" : "stored"));
        // Null and empty count alike. The login screen opens for this same account, not as a new
        // one, with the email from the account's user data filled in; without that user data the
        // name extra is null.
        if (TextUtils.isEmpty(authToken)) {
            return loginBundle(response, account.type, authTokenType,
                    accountManager.getUserData(account, "email"), false);
        }
        // A token was found, so the result carries the three keys the account manager expects from
        // a successful getAuthToken.
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The token type string is shown as its own label.
        return authTokenType;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                                     Bundle options) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                    String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                              String[] features) {
        // Reports every queried feature as absent, whatever the feature list holds.
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
