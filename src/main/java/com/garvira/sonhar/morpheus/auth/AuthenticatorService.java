/*
 * Android service that the account manager binds to reach Authenticator; each bind gets the binder
 * of the one instance made in onCreate.
 */
package com.garvira.sonhar.morpheus.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Lets the system's account manager bind the app's Authenticator.
 */
public class AuthenticatorService extends Service {

    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        // The system runs onCreate before onBind, so onBind never sees a null field.
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
