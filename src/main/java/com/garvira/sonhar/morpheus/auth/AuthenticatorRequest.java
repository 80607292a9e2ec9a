/*
 * Performs one login call against the server and, on success, makes the device's account of the
 * given type match the server's answer before notifying the listener. The constructor starts
 * everything: it builds a GET URL carrying the username and password as query parameters and
 * queues it on a private Volley queue that stops after its one request. Volley then runs the
 * success or error listener on the main thread. The success path parses the response, reconciles
 * any existing account by its stored uuid, and writes the password, user data and token. It then
 * enables periodic and immediate sync and passes an intent of account details to onAuthentication;
 * every failure goes to onAuthenticationError instead.
 */
package com.garvira.sonhar.morpheus.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.garvira.sonhar.morpheus.R;
import com.garvira.sonhar.morpheus.data.Contract;
import com.garvira.sonhar.morpheus.server.Config;
import com.garvira.sonhar.morpheus.sync.SyncAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticatorRequest{
    /**
     * Passed to addPeriodicSync, which takes seconds, so 3600 s is one hour.
     */
    public static final int SYNC_FREQUENCY = 3600;  // 1 hour (in seconds)
    public static final String LOG_TAG = AuthenticatorRequest.class.getSimpleName();
    /**
     * Package-visible so AuthenticatorActivity can cancel an earlier request.
     */
    JsonObjectRequest myReq;
    private Context mContext;
    private String mAccountType;
    private String mAuthType;
    private OnAuthentication mListener;
    /**
     * Starts as the caller's choice but is overwritten once an existing account of the type is
     * found on the device.
     */
    private boolean mIsNew;
    private String mPassword;
    private String mUsername;

    public AuthenticatorRequest(Context context,
                                String accountType,
                                String authType,
                                String username,
                                String password,
                                OnAuthentication listener,
                                boolean isnew) {

        // Instantiate the RequestQueue, stopped once its one request finishes.
        final RequestQueue queue = Volley.newRequestQueue(context);
        // Each request gets its own queue, and stopping it after the single request finishes ends
        // that queue's worker threads.
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<JSONObject>() {
            @Override
            public void onRequestFinished(Request<JSONObject> request) {
                queue.stop();
            }
        });
        mContext = context;
        mAccountType = accountType;
        mAuthType = authType;
        mUsername = username;
        mPassword = password;
        mListener = listener;
        mIsNew = isnew;

        // appendQueryParameter encodes both values, so characters such as '&' or '@' in the
        // credentials do not break the query.
        Uri builtUri = Uri.parse(Config.LOGIN_URL).buildUpon()
                .appendQueryParameter(Config.LOGIN_URL_USERNAME_PARAM, username)
                .appendQueryParameter(Config.LOGIN_URL_PASSWORD_PARAM, password)
                .build();

        String url = builtUri.toString();

        // JSON request to log in on the server and get the auth token
        myReq = new JsonObjectRequest(Request.Method.GET,
                                   url,
                                   null,
                                   createMyReqSuccessListener(),
                                   createMyReqErrorListener()
        );
        queue.add(myReq);
    }

    private Response.Listener<JSONObject> createMyReqSuccessListener() {

        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String authToken = null;
                String authType = null;
                String uuid = null;
                String accountName = null;
                AccountManager accountManager = AccountManager.get(mContext);
                try {
                    // Any missing key or wrong type throws JSONException, which is reported as -1.
                    // On a non-success status the server's integer 'code' is forwarded, and the
                    // activity maps 11 and 21 to field errors.
                    String status = response.getString("status");
                    Log.d(LOG_TAG, "Login "+status);
                    if (status.equals("success")) {
                        authToken = response.getString("token");
                        authType = response.getString("type");
                        uuid= response.getString("account");
                        accountName= response.getString("name");
                    } else {
                        int error = response.getInt("code");
                        Log.d(LOG_TAG,String.format("Login error %d",error));
                        mListener.onAuthenticationError(error);
                        return;
                    }
                } catch (JSONException e) {
                    Log.d(LOG_TAG,"Login Error " + e.getMessage());
                    mListener.onAuthenticationError(-1);
                    return;
                }

                Log.d(LOG_TAG,"Authtoken received Type: "+authType);
                Account account=null;

                // Check if we have another account/device
                Account availableAccounts[] = accountManager.getAccountsByType(mAccountType);
                if (availableAccounts.length > 0) {
                    final String oldUuid = accountManager.getUserData(availableAccounts[0],
                                                                      "uuid");
                    // The same server uuid means the same user, so the existing account is kept
                    // and its password and token are renewed.
                    if (uuid.equals(oldUuid)) {
                        // Renew Authentication
                        mIsNew=false;
                        account = availableAccounts[0];
                        // When the server's display name has changed, Lollipop and later rename
                        // the account in place. Earlier versions cannot, so the old account and
                        // all provider data are dropped and a fresh account is created under the
                        // new name.
                        if (!account.name.equals(accountName)) {
                            // Change the Account Names
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                accountManager.renameAccount(account, accountName, null, null);
                                // The new Account object carries the new name so the following
                                // calls address the renamed account.
                                account = new Account(accountName, mAccountType);
                            } else {
                                mIsNew=true;
                                accountManager.removeAccount(availableAccounts[0],null,null);
                                // Remove Data from Content Provider
                                mContext.getContentResolver().delete(Contract.APP_CONTENT_URI, null, null);
                                account=null;
                            }
                        }
                    } else {
                        // Remove account
                        mIsNew=true;
                        // A different uuid means a different user, so the old account and its
                        // synced data are removed before the new account is added.
                        accountManager.removeAccount(availableAccounts[0],null,null);
                        // Remove Data from Content Provider
                        mContext.getContentResolver().delete(Contract.APP_CONTENT_URI,null,null);
                    }
                }

                // Reached with null when there was no account, when the uuid differed, or after
                // the pre-Lollipop path removed the account.
                if (account == null)
                    account = new Account(accountName, mAccountType);

                // Create the account or update its password.
                if (mIsNew) {
                    // New accounts receive the password through addAccountExplicitly, while
                    // renewed ones only have it replaced.
                    accountManager.addAccountExplicitly(account, mPassword, null);
                } else {
                    accountManager.setPassword(account, mPassword);
                }

                // The stored uuid is what the next login compares against, and 'email' is what the
                // activity prefills.
                accountManager.setUserData(account, "uuid", uuid);
                accountManager.setUserData(account, "email", mUsername);
                accountManager.setAuthToken(account, authType, authToken);

                String authority = mContext.getString(R.string.content_authority);

                // Marks the account syncable for the authority, turns on automatic sync and
                // schedules a periodic sync every SYNC_FREQUENCY seconds with empty extras.
                ContentResolver.setIsSyncable(account,
                                              mContext.getString(R.string.content_authority),
                                              1);

                ContentResolver.setSyncAutomatically(account,authority,true);
                ContentResolver.addPeriodicSync(account,
                                                authority,
                                                new Bundle(),
                                                SYNC_FREQUENCY);

                SyncAdapter.syncImmediately(mContext);

                // Uses the standard AccountManager keys so the activity can pass the extras
                // unchanged to setAccountAuthenticatorResult; 'userdata' nests the uuid and email.
                final Bundle bundle = new Bundle();
                bundle.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
                bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, mAccountType);
                bundle.putString(AccountManager.KEY_AUTHTOKEN, authToken);

                Bundle userdata = new Bundle();
                userdata.putString("uuid",uuid);
                userdata.putString("email",mUsername);
                bundle.putBundle("userdata",userdata);

                final Intent res = new Intent();
                res.putExtras(bundle);

                mListener.onAuthentication(res);
            }
        };
    }

    private Response.ErrorListener createMyReqErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures, HTTP error statuses and timeouts all arrive here and are
                // reported as -1, which the activity shows as the generic toast.
                Log.d(LOG_TAG, "Login Error " + error.getMessage());
                mListener.onAuthenticationError(-1);
            }
        };
    }
}
