/*
 * Callback pair through which a login request reports either a result intent or a numeric error
 * code.
 */
package com.garvira.sonhar.morpheus.auth;

import android.content.Intent;

/**
 * A callback for the Authenticator Result.
 */
public interface OnAuthentication {

    void onAuthentication(Intent intent);

    void onAuthenticationError(int error);

}
