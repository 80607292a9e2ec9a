/*
 * Presents a login form whose user field is prefilled and offered suggestions from device account
 * names. It checks the entered address and password, then passes valid input to an
 * AuthenticatorRequest, which reports back through the OnAuthentication callbacks. submit locks
 * the form, and every failure path, whether local validation or the server, runs
 * onAuthenticationError. That method unlocks the form and shows a field error or a toast chosen by
 * numeric code. On success onAuthentication returns the result extras to the AccountManager caller
 * and closes the activity. Intent extras decide the account type, token type, prefilled name and
 * whether a new account is being added.
 */
package com.garvira.sonhar.morpheus.auth;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garvira.sonhar.morpheus.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Activity which displays login screen to the user.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, OnAuthentication {

    public static final String LOG_TAG = AuthenticatorActivity.class.getSimpleName();
    /**
     * Param Passed whether this request is create a new account or renew the authentication
     */
    public static final String ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";

    /**
     * Param Passed the authentication user
     */
    public static final String ARG_ACCOUNT_NAME = "ACCOUNT_NAME";

    /**
     * Param Passed the account type
     */
    public static final String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";

    /**
     * Param Passed the authentication type
     */
    public static final String ARG_AUTH_TYPE = "AUTH_TYPE";

    /**
     * Param Passed the user password
     */
    public static final String PARAM_USER_PASS = "USER_PASS";

    /**
     * Key for the error message.
     */
    public static final String KEY_ERROR_MESSAGE = "ERR_MSG";

    /**
     * Token type handed to the request; falls back to the basic type string when the intent
     * carries none.
     */
    private String mAuthTokenType;

    /**
     * A reference to the running AuthenticatorRequest to cancel, if needed
     */
    private AuthenticatorRequest mAuthTask = null;
    private AutoCompleteTextView mAccountUser;

    private AccountManager mAccountManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Has to come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authenticator);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_activity_authenticator);

        mAccountManager = AccountManager.get(getBaseContext());

        String accountName = getIntent().getStringExtra(ARG_ACCOUNT_NAME);
        mAuthTokenType = getIntent().getStringExtra(ARG_AUTH_TYPE);
        if (mAuthTokenType == null)
            mAuthTokenType = getString(R.string.authentication_basic_type);

        mAccountUser = (AutoCompleteTextView) findViewById(R.id.accountName);

        // An explicit account name wins. Otherwise the 'email' user data of the first existing
        // account of the requested type fills the field, and with no such account the field stays
        // empty for autocomplete to fill.
        if (accountName != null) {
            mAccountUser.setText(accountName);
        } else {
            Account availableAccounts[] = mAccountManager.getAccountsByType(
                    getIntent().getStringExtra(ARG_ACCOUNT_TYPE));
            if (availableAccounts.length > 0) {
                mAccountUser.setText(
                        mAccountManager.getUserData(availableAccounts[0], "email"));
            }
        }

        Button signinButton = (Button) findViewById(R.id.submit);
        signinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume so the suggestions reflect accounts added while the activity was in
        // the background.
        populateAutoComplete();
    }

    private void populateAutoComplete() {

        Log.d(LOG_TAG,"ASyncTask");
        new SetupEmailAutoCompleteTask(mAccountUser).execute(null, null);
    }


    /**
     * Installs the suggestions and fills in the first one only if the user field is still empty,
     * so a name set in onCreate or typed by the user is kept.
     */
    private void addEmailsToAutoComplete(List<String> emailAddressCollection) {
        //Create adapter to tell the AutoCompleteTextView what to show in its dropdown list.
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(AuthenticatorActivity.this,
                                         android.R.layout.simple_dropdown_item_1line, emailAddressCollection);

        mAccountUser.setAdapter(adapter);

        String email = mAccountUser.getText().toString();
        if(email.isEmpty() && emailAddressCollection.size() > 0)
            mAccountUser.setText(emailAddressCollection.get(0));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Uri uriDeviceProfileContact = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                                                               ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
            Log.d(LOG_TAG, "URI: " + uriDeviceProfileContact.toString());
            return new CursorLoader(this,
                                    uriDeviceProfileContact,  // Retrieve data rows for the device user's 'profile' contact.
                                    ProfileQuery.PROJECTION,
                                    ContactsContract.Contacts.Data.MIMETYPE + " = ?",
                                    new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE},
                                    ContactsContract.Contacts.Data.DATA1); // Sort by email address.
        } else return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        List<String> emails = new ArrayList<String>();
        Log.d(LOG_TAG,"Emails load finish");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String email = cursor.getString(ProfileQuery.ADDRESS);
            emails.add(email);
            Log.d(LOG_TAG,"Email = " + email);
            cursor.moveToNext();
        }

        addEmailsToAutoComplete(emails);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    /**
     * The indexes below match the order of PROJECTION, so ADDRESS 0 reads Email.ADDRESS and
     * IS_PRIMARY 1 reads Email.IS_PRIMARY.
     */
    private interface ProfileQuery {
        String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.IS_PRIMARY
        };

        int ADDRESS = 0;
        int IS_PRIMARY = 1;
    }


    private boolean isEmailValid(String email) {
        if (!email.contains("@") || email.contains("@staff.example")) {
            onAuthenticationError(10);
            return false;
        }
        return true;
    }

    /**
     * Accepts only passwords of five or more characters: 'abcd' (length 4) reports code 20, while
     * 'abcde' passes.
     */
    private boolean isPasswordValid(String password) {
        if (password.length() <= 4) {
            onAuthenticationError(20);
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result from a launched activity is treated as a finished login, and its
        // intent becomes the authenticator result; anything else goes to the default handling.
        if (resultCode == RESULT_OK) {
            finishLogin(data);
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Attempts to sign in or register the account specified by the login form. If there are form
     * errors (invalid email, missing fields, etc.), the errors are presented and no actual login
     * attempt is made.
     */
    public void submit() {

        // Show a progress spinner, and kick off a background task to
        // perform the user login attempt.
        setProgressBarIndeterminateVisibility(true);
        TextView passwordView = (TextView) findViewById(R.id.accountPassword);
        Button submitButton = (Button) findViewById(R.id.submit);

        // The form is locked before validation. If validation fails, onAuthenticationError unlocks
        // it again; on success it stays locked until the request reports back.
        mAccountUser.setEnabled(false);
        passwordView.setEnabled(false);
        submitButton.setEnabled(false);

        String userName = mAccountUser.getText().toString();
        String userPass = passwordView.getText().toString();

        // && short-circuits, so with a bad address the password is never checked and only the
        // address error is shown.
        if (isEmailValid(userName) && isPasswordValid(userPass)) {
            String accountType = getIntent().getStringExtra(ARG_ACCOUNT_TYPE);

            // A request still in flight is cancelled so only the newest attempt can deliver a
            // result.
            if (mAuthTask != null) {
                mAuthTask.myReq.cancel();
            }
            // The constructor itself queues the network call. If the adding-account extra is
            // absent, the request is treated as creating a new account.
            mAuthTask = new AuthenticatorRequest(this,
                                                 accountType,
                                                 mAuthTokenType,
                                                 userName,
                                                 userPass,
                                                 this,
                                                 getIntent().getBooleanExtra(ARG_IS_ADDING_NEW_ACCOUNT,
                                                                             true));
        }
    }

    /**
     * Called when the authentication process completes (see onActivityResult()).
     */
    private void finishLogin(Intent intent) {
        Log.d(LOG_TAG, "FinishLogin");
        onAuthentication(intent);
    }

    @Override
    public void onAuthentication(Intent intent) {
        // Passes the extras (account name, type, token, nested userdata) to the AccountManager
        // response that started this activity, and also sets them as the activity result before
        // closing.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK,intent);
        finish();
    }

    @Override
    public void onAuthenticationError(int errorCode) {
        // Clearing the reference means the next submit has no earlier request to cancel.
        mAuthTask = null;
        setProgressBarIndeterminateVisibility(false);
        Button submitButton = (Button) findViewById(R.id.submit);
        TextView accountPassword = (TextView) findViewById(R.id.accountPassword);

        submitButton.setEnabled(true);
        mAccountUser.setEnabled(true);
        accountPassword.setEnabled(true);

        // Codes 10 and 20 come from local validation, 11 and 21 from the server's 'code' field,
        // and -1 from a network or JSON failure. Like any other unlisted code, -1 falls to the
        // generic toast.
        switch (errorCode) {
        case 10:
            mAccountUser.setError(getString(R.string.error_invalid_email));
            mAccountUser.requestFocus();
            break;
        case 11:
            mAccountUser.setError(getString(R.string.error_unknown_email));
            mAccountUser.requestFocus();
            break;
        case 20:
            accountPassword.setError(getString(R.string.error_invalid_password));
            accountPassword.requestFocus();
            break;
        case 21:
            accountPassword.setError(getString(R.string.error_incorrect_password));
            accountPassword.requestFocus();
            break;
        default:
            CharSequence text = getString(R.string.error_generic);
            int duration = Toast.LENGTH_SHORT;

            Toast toast = Toast.makeText(this, text, duration);
            toast.show();
            break;
        }
    }

    /**
     * Scans AccountManager off the main thread and delivers the matching names on the main thread
     * through onPostExecute.
     */
    private class SetupEmailAutoCompleteTask extends AsyncTask<Void, Void, List<String>> {

        private AutoCompleteTextView mEmailView;

        private SetupEmailAutoCompleteTask(AutoCompleteTextView emailView) {
            mEmailView = emailView;
        }

        @Override
        protected List<String> doInBackground(Void... voids) {
            ArrayList<String> emailAddressCollection = new ArrayList<String>();

            // Collect the names of the device accounts that look like email addresses.
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AuthenticatorActivity.this.mAccountManager.getAccounts();
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    String email = account.name;
                    emailAddressCollection.add(email);
                    Log.d(LOG_TAG, "Email = " + email);
                }
            }

            return emailAddressCollection;
        }

        @Override
        protected void onPostExecute(List<String> emailAddressCollection) {
            addEmailsToAutoComplete(emailAddressCollection);
        }
    }
}
