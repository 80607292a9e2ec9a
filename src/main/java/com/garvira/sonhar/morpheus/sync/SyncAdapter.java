/*
 * Pulls subsidiary and event rows from a server with Volley and writes them into the app's content
 * provider as an Android sync adapter. onPerformSync gets an auth token, builds one GET URL per
 * table from the account's "uuid", the token and, once a table has been synced, the stored server
 * timestamp, and queues both requests on a new queue that stops after two requests finish. The
 * success listeners run after onPerformSync has returned: they map the server's columns by name
 * onto local columns, bulk-insert the rows, delete the listed ids, and store the server's
 * "lastmodified" only when every row was inserted. Static helpers find the single sync account,
 * request an immediate sync and set up periodic syncing.
 */
package com.garvira.sonhar.morpheus.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncRequest;
import android.content.SyncResult;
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

import java.io.IOException;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    public final String LOG_TAG = SyncAdapter.class.getSimpleName();
    private final AccountManager mAccountManager;
    /**
     * Read in onPerformSync to build the "after" parameter and written by the success listeners,
     * so a table's stored timestamp only moves forward after a fully inserted response.
     */
    private final SharedPreferences sharedPref;
    /**
     * Only holds the request built last: onPerformSync reassigns it for the event request after
     * queueing the subsidiary one.
     */
    JsonObjectRequest myReq;

    /**
     * Set up the sync adapter
     */
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mAccountManager = AccountManager.get(context);

        // Holds each table's TABLE_LAST_MODIFIED, the server timestamps sent back as "after".
        sharedPref = context.getSharedPreferences(Contract.CONTENT_PREFERENCE, Context.MODE_PRIVATE);
    }

    /**
     * Returns as soon as both requests are queued. Their outcomes are handled later by the
     * listeners, which never touch syncResult, so only token failures show up in the sync stats.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {

        Log.d(LOG_TAG, "Starting sync");

        try {
            // Blocks the sync thread until the account manager answers. The true argument asks it
            // to notify the user on an auth failure; the three caught exceptions come from this
            // call.
            String authToken = mAccountManager.blockingGetAuthToken(account,
                    getContext().getString(R.string.authentication_basic_type), true);
            // null when the user has to log in again: the run ends as an auth failure.
            if (authToken == null) {
                syncResult.stats.numAuthExceptions++;
                return;
            }
            // Sent as the account parameter of both requests.
            String userObjectId = mAccountManager.getUserData(account, "uuid");

            // A new queue is created on every sync run and stopped once both requests finish.
            final RequestQueue queue = Volley.newRequestQueue(getContext());
            // Registered before either add, so it sees both requests finish. The 2 must match the
            // number of queue.add calls below; adding a third request without raising it would
            // stop the queue while that request is still pending.
            queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<JSONObject>() {
                // Counts finished requests for this queue only, since each sync run creates its
                // own queue and listener.
                private int mFinished;

                @Override
                public void onRequestFinished(Request<JSONObject> request) {
                    // A request counts as finished whether it succeeded or failed, so the queue is
                    // stopped even when both requests error out.
                    if (++mFinished == 2) {
                        queue.stop();
                    }
                }
            });
            // The query holds the account id and the token; on the first sync no subsidiary
            // timestamp is stored yet, so the "after" parameter is left off.
            Uri.Builder builder = Uri.parse(Config.SUBSIDIARY_URL).buildUpon()
                    .appendQueryParameter(Config.BASE_URL_ACCOUNT_PARAM, userObjectId)
                    .appendQueryParameter(Config.BASE_URL_TOKEN_PARAM, authToken);
            // The default passed to getString only applies if the key were missing, which this
            // contains check excludes.
            if (sharedPref.contains(Contract.SubsidiaryEntry.TABLE_LAST_MODIFIED)) {
                builder = builder.appendQueryParameter(Config.BASE_URL_AFTER_PARAM, sharedPref.getString(Contract.SubsidiaryEntry.TABLE_LAST_MODIFIED, Config.BASE_URL_AFTER_PARAM_DEF));
            }
            Uri builtUri = builder.build();

            String url = builtUri.toString();
            // The query carries the auth token, so only the path is logged
            Log.d(LOG_TAG, "Sync url: " + Uri.parse(url).getPath());
            // A null JSON body with GET sends no request body; the response must be a JSON object
            // or the error listener runs.
            myReq = new JsonObjectRequest(Request.Method.GET,
                    url,
                    null,
                    createSubsidiarySuccessListener(),
                    createMyReqErrorListener());
            // Queued first; the two requests are independent, so they may finish in either order.
            queue.add(myReq);


            // Reuses the builder variable for the event table; it reads the event timestamp, not
            // the subsidiary one.
            builder = Uri.parse(Config.EVENT_URL).buildUpon()
                    .appendQueryParameter(Config.BASE_URL_ACCOUNT_PARAM, userObjectId)
                    .appendQueryParameter(Config.BASE_URL_TOKEN_PARAM, authToken);
            if (sharedPref.contains(Contract.EventEntry.TABLE_LAST_MODIFIED)) {
                builder = builder.appendQueryParameter(Config.BASE_URL_AFTER_PARAM, sharedPref.getString(Contract.EventEntry.TABLE_LAST_MODIFIED, Config.BASE_URL_AFTER_PARAM_DEF));
            }
            url = builder.build().toString();
            Log.d(LOG_TAG, "Sync url: " + Uri.parse(url).getPath());
            myReq = new JsonObjectRequest(Request.Method.GET,
                    url,
                    null,
                    createEventSuccessListener(),
                    createMyReqErrorListener());
            // Second and last request counted by the finished listener.
            queue.add(myReq);

        } catch (AuthenticatorException e) {
            // Any failure to get the token ends the run before a request is queued, and is
            // reported to the sync framework.
            e.printStackTrace();
            // Nothing was queued at this point, so the run has no network effect.
            syncResult.stats.numAuthExceptions++;
        } catch (OperationCanceledException e) {
            e.printStackTrace();
            syncResult.stats.numAuthExceptions++;
        } catch (IOException e) {
            e.printStackTrace();
            // Thrown by blockingGetAuthToken when talking to the authenticator fails.
            syncResult.stats.numIoExceptions++;
        }
    }

    /**
     *
     * @return Volley Subsidiary onSuccess Transaction Listener
     */
    private Response.Listener<JSONObject> createSubsidiarySuccessListener() {
        // Handles the subsidiary response; any missing key or mistyped value raises JSONException
        // and ends handling at that point.
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(LOG_TAG, response.toString());
                try {
                    // Any status other than "success" leaves the table and its timestamp
                    // unchanged.
                    String status = response.getString("status");
                    if (status.equals("success")) {
                        String lastupdate = response.getString("lastmodified");


                        // Each element of "data" is itself an array of values in the order given
                        // by "columns".
                        JSONArray subsidiaries = response.getJSONArray("data");
                        // "delete" holds the numeric ids of rows to remove.
                        JSONArray deleted = response.getJSONArray("delete");

                        // Column order of the rows in "data"
                        JSONArray columns = response.getJSONArray("columns");

                        int subsidiaryRowsInserted = 0;

                        // Skipped when the server timestamp equals the stored one, or when there
                        // is nothing to insert or delete; in both cases the stored timestamp stays
                        // as it was.
                        if (!lastupdate.equals(sharedPref.getString(Contract.SubsidiaryEntry.TABLE_LAST_MODIFIED, "")) &&
                                (subsidiaries.length() != 0 || deleted.length() != 0)) {
                            String[] tempColumns;
                            // Serves twice: first as the server column names to look up, then,
                            // after index 0 is renamed, as the local column keys. Its order must
                            // match subsidiary_type.
                            tempColumns = new String[]{
                                    "id",
                                    "name",
                                    "state",
                                    "lastmodified"
                            };
                            // 0 = integer, otherwise string
                            int[] subsidiary_type =
                                    new int[] {0, 1, 1, 1};
                            // Maps each local column to its index in a server row, or -1 when the
                            // server did not send it. Example: columns
                            // ["name","id","lastmodified"] gives {1, 0, -1, 2}, so "state" is
                            // skipped.
                            int[] subsidiary_target =
                                    new int[tempColumns.length];
                            // Linear search per column; if the server repeats a name, the first
                            // index wins.
                            for (int i = 0;i<tempColumns.length;i++) {
                                subsidiary_target[i] = -1;
                                for (int j=0;j<columns.length();j++) {
                                    if (columns.getString(j).equals(tempColumns[i])) {
                                        subsidiary_target[i] = j;
                                        break;
                                    }
                                }
                            }
                            // Renamed only after the lookup, because matching needs the server
                            // name "id" while the provider key is "_ID".
                            tempColumns[0] = "_ID";

                            Vector<ContentValues> cVVector = new Vector<>(subsidiaries.length());

                            for (int i = 0; i < subsidiaries.length(); i++) {
                                JSONArray subsidiary = subsidiaries.getJSONArray(i);
                                ContentValues subsidiaryValues = new ContentValues();
                                for (int j = 0;j<tempColumns.length;j++) {
                                    // Columns the server omitted are left out of the row's values
                                    // entirely.
                                    if (subsidiary_target[j] >= 0) {
                                        // getInt throws JSONException when the value is not
                                        // numeric, which abandons the whole response before
                                        // anything is inserted.
                                        if (subsidiary_type[j] == 0) {
                                            subsidiaryValues.put(tempColumns[j],
                                                    subsidiary.getInt(subsidiary_target[j]));
                                        } else {
                                            subsidiaryValues.put(tempColumns[j],
                                                    subsidiary.getString(subsidiary_target[j]));
                                        }
                                    }
                                }
                                cVVector.add(subsidiaryValues);
                            }

                            // bulkInsert returns how many rows the provider reports as inserted;
                            // that count decides below whether the timestamp is saved.
                            if (cVVector.size() > 0) {
                                ContentValues[] cvArray = new ContentValues[cVVector.size()];
                                cVVector.toArray(cvArray);
                                subsidiaryRowsInserted = getContext().getContentResolver().
                                        bulkInsert(Contract.SubsidiaryEntry.CONTENT_URI, cvArray);
                            }

                            // One placeholder per id to delete
                            StringBuilder deleteStringBuilder = new StringBuilder();
                            // getInt ensures each id is numeric before it becomes a bind argument.
                            String[] deleteArgs = new String[deleted.length()];
                            // Example: delete [4, 9] builds "?,?" with args {"4", "9"}, giving the
                            // selection "_ID in (?,?)".
                            for (int i=0;i<deleted.length();i++) {
                                if (i > 0) {
                                    deleteStringBuilder.append(",");
                                }
                                deleteStringBuilder.append("?");
                                deleteArgs[i] = String.valueOf(deleted.getInt(i));
                            }
                            // No delete call is made when the server listed no ids.
                            if (deleted.length() > 0) {
                                // Runs after the insert, so an id that appears both in "data" and
                                // in "delete" ends up removed.
                                getContext().getContentResolver().delete(Contract.SubsidiaryEntry.CONTENT_URI,
                                        "_ID in (" + deleteStringBuilder.toString() + ")",
                                        deleteArgs);
                            }




                            // A delete-only response has 0 rows and 0 inserts, so its timestamp is
                            // saved. A short insert count keeps the old timestamp, so the next
                            // sync asks again from the same "after" point.
                            if (subsidiaryRowsInserted == subsidiaries.length()) {
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putString(Contract.SubsidiaryEntry.TABLE_LAST_MODIFIED, lastupdate);
                                // commit writes synchronously and returns only once the value is
                                // stored.
                                editor.commit();
                                Log.d(LOG_TAG, "Subsidiary Sync saved.");
                            } else {
                                Log.d(LOG_TAG, "Subsidiary Sync not saved.");
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Any rows inserted or deleted before the exception stay, but the timestamp is
                    // not saved.
                    Log.d(LOG_TAG, "Subsidiary Sync Error " + e.getMessage());
                }
            }
        };
    }

    /**
     *
     * @return Volley Events onSuccess Transaction Listener
     */
    private Response.Listener<JSONObject> createEventSuccessListener() {
        // Handles the event response in the same steps as the subsidiary listener, with a larger
        // column set and booleans; unlike that listener, it does not log the response body.
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String status = response.getString("status");
                    if (status.equals("success")) {
                        String lastupdate = response.getString("lastmodified");


                        JSONArray events = response.getJSONArray("data");
                        JSONArray deleted = response.getJSONArray("delete");

                        // Column order of the rows in "data"
                        JSONArray columns = response.getJSONArray("columns");

                        int eventRowsInserted = 0;

                        // Same skip rule as for subsidiaries, checked against the event table's
                        // own stored timestamp.
                        if (!lastupdate.equals(sharedPref.getString(Contract.EventEntry.TABLE_LAST_MODIFIED, "")) &&
                                (events.length() != 0 || deleted.length() != 0)) {

                            // Holds 34 names, matched one-for-one by position with the 34 entries
                            // of event_type; both arrays must change together.
                            String[] tempColumns;
                            tempColumns = new String[]{
                                    "id",
                                    "name",
                                    "title",
                                    "open",
                                    "time_limited",
                                    "time_open",
                                    "time_close",
                                    "time_start",
                                    "time_end",
                                    "place",
                                    "address",
                                    "age_min",
                                    "age_max",
                                    "subsidiary",
                                    "description",
                                    "hotsite",
                                    "online_payment",
                                    "enrollment",
                                    "enrollment_time",
                                    "presence",
                                    "agreement",
                                    "function",
                                    "function_group",
                                    "can_checkin",
                                    "can_payment",
                                    "can_payment_extra",
                                    "can_authorize",
                                    "can_permission",
                                    "can_view",
                                    "can_viewfull",
                                    "can_presence",
                                    "can_presence_force",
                                    "can_formation",
                                    "lastmodified"
                            };

                            // 0 = integer, 2 = boolean, otherwise string
                            int[] event_type =
                                    new int[] {0, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 2, 2, 1, 1, 2, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1};
                            // Index into a server row for each local column, or -1 when the server
                            // did not send it.
                            int[] event_target =
                                    new int[tempColumns.length];

                            // First match wins when the server repeats a column name.
                            for (int i = 0; i < tempColumns.length; i++) {
                                event_target[i] = -1;
                                for (int j = 0; j < columns.length(); j++) {
                                    if (columns.getString(j).equals(tempColumns[i])) {
                                        event_target[i] = j;
                                        break;
                                    }
                                }
                            }
                            // Same rename as for subsidiaries: "id" is needed for matching, "_ID"
                            // for the provider.
                            tempColumns[0] = "_ID";
                            // insert

                            Vector<ContentValues> cVVector = new Vector<ContentValues>(events.length());

                            for(int i = 0; i < events.length(); i++) {
                                JSONArray event = events.getJSONArray(i);
                                ContentValues eventValues = new ContentValues();
                                for (int j = 0;j<tempColumns.length;j++) {
                                    if (event_target[j] >= 0) {
                                        // Example: "open" sits at index 3 with type 2, so true is
                                        // stored as 1; "age_min" at index 11 has type 0 and is
                                        // read with getInt.
                                        switch (event_type[j]) {
                                            case 0:
                                                eventValues.put(tempColumns[j], event.getInt(event_target[j]));
                                                break;
                                            case 2:
                                                // Booleans are stored as 1 or 0.
                                                eventValues.put(tempColumns[j], event.getBoolean(event_target[j])?1:0);
                                                break;
                                            default:
                                                eventValues.put(tempColumns[j], event.getString(event_target[j]));
                                                break;
                                        }
                                    }
                                }
                                cVVector.add(eventValues);

                            }

                            // Only calls the provider when at least one row was received.
                            if ( cVVector.size() > 0 ) {
                                ContentValues[] cvArray = new ContentValues[cVVector.size()];
                                cVVector.toArray(cvArray);
                                eventRowsInserted = getContext().getContentResolver()
                                        .bulkInsert(Contract.EventEntry.CONTENT_URI, cvArray);
                            }

                            // One placeholder per id to delete
                            StringBuilder deleteStringBuilder = new StringBuilder();
                            // Built the same way as the subsidiary delete: one "?" and one numeric
                            // string argument per id.
                            String[] deleteArgs = new String[deleted.length()];
                            for (int i=0;i<deleted.length();i++) {
                                if (i > 0) {
                                    deleteStringBuilder.append(",");
                                }
                                deleteStringBuilder.append("?");
                                deleteArgs[i] = String.valueOf(deleted.getInt(i));
                            }
                            // Skipped when the server listed no ids.
                            if (deleted.length() > 0) {
                                getContext().getContentResolver().delete(Contract.EventEntry.CONTENT_URI,
                                        "_ID in (" + deleteStringBuilder.toString() + ")",
                                        deleteArgs);
                            }




                            // Inserted count must equal the received rows; a delete-only response
                            // (0 == 0) also saves the timestamp.
                            if (eventRowsInserted == events.length()) {
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putString(Contract.EventEntry.TABLE_LAST_MODIFIED, lastupdate);
                                editor.commit();
                                Log.d(LOG_TAG, "Event Sync saved.");
                            } else {
                                Log.d(LOG_TAG, "Event Sync not saved.");
                            }
                        }
                    }
                } catch (
                        JSONException e
                        ) {
                    // Changes made before the exception remain; the stored timestamp does not
                    // advance.
                    Log.d(LOG_TAG, "Event Sync Error " + e.getMessage());
                }
            }
        };
    }

    /**
     * @return Volley Events onError Transaction Listener
     */
    private Response.ErrorListener createMyReqErrorListener() {
        // Shared by both requests and only logs, so a failed request leaves its table's timestamp
        // unchanged and the next sync resends the same "after" value.
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(LOG_TAG, "Sync Error " + error.getMessage());
            }
        };
    }

    /**
     * 24 * 60 * 60 * 1000 milliseconds.
     */
    private static final long DAY_IN_MILLIS = 86400000L;
    private static final int NOTIFICATION_ID = 3004;


    /**
     * Helper method to have the sync adapter sync immediately
     * @param context The context used to access the account service
     */
    public static void syncImmediately(Context context) {
        // Expedited and manual extras ask the framework to run the sync right away and to ignore
        // the usual sync settings.
        Bundle bundle = new Bundle();
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        // Nothing is requested unless exactly one sync account exists.
        Account syncAccount = getSyncAccount(context);
        if (syncAccount != null) {
            ContentResolver.requestSync(syncAccount,
                    context.getString(R.string.content_authority), bundle);
        }
    }

    /**
     * Helper method to get the account to be used with SyncAdapter.
     *
     * @param context The context used to access the account service
     * @return the only account of the sync account type, or null if there is not exactly one.
     */
    public static Account getSyncAccount(Context context) {
        // Get an instance of the Android account manager
        AccountManager accountManager =
                (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

        Account[] accounts = accountManager.getAccountsByType(
                context.getString(R.string.sync_account_type));

        // Zero or several accounts both give null, so the helpers that call this do nothing.
        if (accounts.length == 1) {
            return accounts[0];
        } else {
            return null;
        }


    }

    /**
     * Sets the update period
     * @param context The context used to access the account service
     * @param syncInterval The sync period in seconds
     * @param flexTime The flex time in seconds, used from API 19 on
     */
    public static void configurePeriodicSync(Context context, int syncInterval, int flexTime) {
        // Does nothing when there is not exactly one sync account.
        Account account = getSyncAccount(context);
        if (account != null) {
            String authority = context.getString(R.string.content_authority);
            // From API 19 on, SyncRequest lets the framework run the sync anywhere within flexTime
            // seconds of each interval.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // we can enable inexact timers in our periodic sync
                SyncRequest request = new SyncRequest.Builder().
                        syncPeriodic(syncInterval, flexTime).
                        setSyncAdapter(account, authority).
                        build();
                ContentResolver.requestSync(request);
            } else {
                // The older API takes no flex time, so flexTime is ignored on these versions.
                ContentResolver.addPeriodicSync(account,
                        authority, new Bundle(), syncInterval);
            }
        }
    }

    /**
     * 60 * 60 * 3 = 10800 seconds, three hours.
     */
    public static final int SYNC_INTERVAL = 60 * 60 * 3;
    /**
     * 3600 seconds, one hour of flex within each interval.
     */
    public static final int SYNC_FLEXTIME = 60*60;




}
