package com.garvira.sonhar.morpheus.server;

/**
 * Central reference point for all server URLs and key names.
 */
public class Config {

    public final static String LOGIN_URL_USERNAME_PARAM = "email";
    public final static String LOGIN_URL_PASSWORD_PARAM = "password";
    public final static String BASE_URL_ACCOUNT_PARAM = "account";
    public final static String BASE_URL_TOKEN_PARAM = "token";
    public final static String BASE_URL_AFTER_PARAM = "after";

    /**
     * The system property "morpheus.server" points every URL at another server, such as one on
     * this machine.
     */
    public final static String BASE_URL =
            System.getProperty("morpheus.server", "https://reia.example/mts/android/");
    public final static String LOGIN_URL = BASE_URL + "login.php";
    public final static String EVENT_URL = BASE_URL + "event.php";
    public final static String SUBSIDIARY_URL = BASE_URL + "subsidiary.php";

    /**
     * Default value sent in the BASE_URL_AFTER_PARAM parameter. It is date-only, not
     * TIMESTAMP_FORMAT.
     */
    public final static String BASE_URL_AFTER_PARAM_DEF = "1900-01-01";


}
