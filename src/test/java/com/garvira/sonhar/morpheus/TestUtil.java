/*
 * Helpers shared by the Robolectric tests. The server helpers run a StubServer that serves a temp
 * file's text and point the morpheus.server system property at it. The login helpers drive
 * AuthenticatorActivity the way a user would; the row builders and column write to and read from
 * the provider. waitFor and rows let a test wait on background work and read what a RecyclerView
 * shows.
 */
package com.garvira.sonhar.morpheus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garvira.sonhar.morpheus.auth.AuthenticatorActivity;
import com.garvira.sonhar.morpheus.data.Contract;

import stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Shared steps of the tests: waiting on the main looper, and rows for the provider.
 */
public final class TestUtil {

    private TestUtil() {}

    /**
     * Static, so one server and one data file serve every test in the JVM; access goes through the
     * synchronized methods.
     */
    private static StubServer sServer;
    /**
     * Zero until the first start, then the port the server reported.
     */
    private static int sPort;
    private static Path sData;

    /**
     * Serves the given data from the stand-in server, started once on a free port of this
     * machine, and points the app's server setting at it.
     */
    public static synchronized void serve(String data) throws IOException {
        // Starts a server only when none is running: on the first call and after stopServer.
        if (sServer == null) {
            // The file is made once and kept, so a restarted server is given the same path.
            if (sData == null) sData = Files.createTempFile("stub-data", ".txt");
            // After stopServer, the restart asks for the port recorded at the first start, so the
            // URL already set in the system property stays correct.
            sServer = StubServer.start(sPort, sData);
            sPort = sServer.getPort();
            System.setProperty("morpheus.server", "http://127.0.0.1:" + sPort + "/mts/android/");
        }
        // Each call replaces the file's whole content with the given data.
        Files.write(sData, data.getBytes(StandardCharsets.UTF_8));
    }

    /** The stand-in's sample data, as the README runs it. */
    public static String sampleData() throws IOException {
        // The path is relative, so tests must run from the directory that holds stubs.
        return new String(Files.readAllBytes(Paths.get("stubs", "sample-data.txt")), StandardCharsets.UTF_8);
    }

    /** Makes the server unreachable until the next serve(). */
    public static synchronized void stopServer() {
        // sServer is cleared so that the next serve starts a new server.
        sServer.stop();
        sServer = null;
    }

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Idles the main looper until the condition holds, for loaders and Volley that answer from
     * other threads.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Deadline of 15 seconds. Each round idles the main looper first, so posted results run
        // before the check.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            // fail throws an AssertionError, which ends the loop.
            if (System.currentTimeMillis() > end) fail("Condition not met in time");
            Thread.sleep(20);
        }
    }

    /** The login screen as ChangeUserDialog and Authenticator.requireCredentials open it. */
    public static AuthenticatorActivity openLogin() {
        // The extras match requireCredentials, so the screen behaves as when adding a new account.
        Intent intent = new Intent(context(), AuthenticatorActivity.class)
                .putExtra(AuthenticatorActivity.ARG_ACCOUNT_TYPE, context().getString(R.string.sync_account_type))
                .putExtra(AuthenticatorActivity.ARG_IS_ADDING_NEW_ACCOUNT, true);
        return Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
    }

    public static void submitLogin(AuthenticatorActivity activity, String email, String password) {
        TextView emailView = (TextView) activity.findViewById(R.id.accountName);
        TextView passwordView = (TextView) activity.findViewById(R.id.accountPassword);
        // Errors from a previous submit are cleared, so assertions see only what this submit sets.
        emailView.setError(null);
        passwordView.setError(null);
        emailView.setText(email);
        passwordView.setText(password);
        activity.findViewById(R.id.submit).performClick();
    }

    /** Logs in through the login screen and waits until it closes. */
    public static AuthenticatorActivity login(String email, String password) throws Exception {
        AuthenticatorActivity activity = openLogin();
        submitLogin(activity, email, password);
        // The screen finishes once login completes, so this returns then, or fails after the
        // 15-second wait.
        waitFor(activity::isFinishing);
        return activity;
    }

    /**
     * Builds one subsidiary row in the form that bulkInsert expects.
     */
    public static ContentValues subsidiary(int id, String name, String state) {
        ContentValues values = new ContentValues();
        values.put(Contract.SubsidiaryEntry.COLUMN_ID, id);
        values.put(Contract.SubsidiaryEntry.COLUMN_NAME, name);
        values.put(Contract.SubsidiaryEntry.COLUMN_STATE, state);
        return values;
    }

    public static ContentValues event(int id, int subsidiary, String name, String start) {
        ContentValues values = new ContentValues();
        values.put(Contract.EventEntry.COLUMN_ID, id);
        values.put(Contract.EventEntry.COLUMN_NAME, name);
        // The title is derived from the name, so a test can expect the name followed by " title";
        // place, ages and hotsite are fixed values.
        values.put(Contract.EventEntry.COLUMN_TITLE, name + " title");
        values.put(Contract.EventEntry.COLUMN_TIME_START, start);
        values.put(Contract.EventEntry.COLUMN_PLACE, "Hall");
        values.put(Contract.EventEntry.COLUMN_AGE_MIN, 16);
        values.put(Contract.EventEntry.COLUMN_AGE_MAX, 99);
        values.put(Contract.EventEntry.COLUMN_SUBSIDIARY, subsidiary);
        values.put(Contract.EventEntry.COLUMN_HOTSITE, "none");
        return values;
    }

    /**
     * Values of one column of the provider's rows that match, in the given order.
     */
    public static List<String> column(Uri uri, String column, String selection, String[] args, String order) {
        List<String> values = new ArrayList<>();
        // getString(0) reads the single projected column. try-with-resources closes the cursor,
        // and an empty result gives an empty list.
        try (Cursor cursor = context().getContentResolver().query(uri, new String[]{column}, selection, args, order)) {
            while (cursor.moveToNext()) values.add(cursor.getString(0));
        }
        return values;
    }

    /**
     * Texts of the given view in each shown row of the list, top to bottom.
     */
    public static List<String> rows(RecyclerView list, int textId) {
        // An exact 480 by 1600 pixel measure and layout makes the RecyclerView create children
        // without a window. Only rows that fit in 1600 pixels are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row's layout must hold a TextView with textId.
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }
}
