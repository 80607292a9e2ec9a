/*
 * ContentProvider over DbHelper's SQLite database for two tables, subsidiaries and events. Every
 * URI goes through sUriMatcher: getTable picks the table, and for an item URI getSelection and
 * getSelectionArgs add a match on the row id taken from the last path segment. Each write notifies
 * observers of the URI it touched, and query registers that URI on its cursor, so loaders watching
 * a list reload after a write. The app URI supports only delete, which flushes the whole database
 * and notifies both collection URIs.
 */
package com.garvira.sonhar.morpheus.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

/**
 * Content provider of the synced subsidiaries and events, on DbHelper's database. A delete on
 * Contract.APP_CONTENT_URI wipes all synced data.
 */
public class Provider extends ContentProvider {
    public static final String LOG_TAG = Provider.class.getSimpleName();

    /**
     * Match codes: the hundreds group a table, and the last digit separates the collection from a
     * single row.
     */
    private static final int SUBSIDIARY = 100;
    private static final int SUBSIDIARY_ID = 101;
    private static final int EVENT = 200;
    private static final int EVENT_ID = 201;
    private static final int APP = 300;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(Contract.CONTENT_AUTHORITY, Contract.SubsidiaryEntry.PATH, SUBSIDIARY);
        // The # wildcard matches only a numeric segment, so an item path whose last segment is not
        // a number matches nothing and later throws as unknown.
        sUriMatcher.addURI(Contract.CONTENT_AUTHORITY, Contract.SubsidiaryEntry.PATH + "/#", SUBSIDIARY_ID);
        sUriMatcher.addURI(Contract.CONTENT_AUTHORITY, Contract.EventEntry.PATH, EVENT);
        sUriMatcher.addURI(Contract.CONTENT_AUTHORITY, Contract.EventEntry.PATH + "/#", EVENT_ID);
        // APP is handled only by delete; getType, getTable and every call that uses getTable throw
        // for it.
        sUriMatcher.addURI(Contract.CONTENT_AUTHORITY, Contract.APP_PATH, APP);
    }

    private DbHelper mDbHelper;

    @Override
    public boolean onCreate() {
        // No database is opened here; getReadableDatabase or getWritableDatabase open it on first
        // use below.
        mDbHelper = new DbHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case SUBSIDIARY:
                return Contract.SubsidiaryEntry.CONTENT_TYPE;
            case SUBSIDIARY_ID:
                return Contract.SubsidiaryEntry.CONTENT_ITEM_TYPE;
            case EVENT:
                return Contract.EventEntry.CONTENT_TYPE;
            case EVENT_ID:
                return Contract.EventEntry.CONTENT_ITEM_TYPE;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Table of a collection or item URI; any other URI is unknown here.
     */
    private static String getTable(Uri uri) {
        // Collection and item URIs share a table; the row id is applied separately by
        // getSelection.
        switch (sUriMatcher.match(uri)) {
            case SUBSIDIARY:
            case SUBSIDIARY_ID:
                return Contract.SubsidiaryEntry.TABLE_NAME;
            case EVENT:
            case EVENT_ID:
                return Contract.EventEntry.TABLE_NAME;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Narrows the selection to the row of an item URI.
     */
    private static String getSelection(Uri uri, String selection) {
        int match = sUriMatcher.match(uri);
        // concatenateWhere joins both parts as (selection) AND (_ID = ?), or gives just _ID = ?
        // when selection is empty. Example: an item URI ending in 7 with selection name = ?
        // becomes (name = ?) AND (_ID = ?).
        if (match == SUBSIDIARY_ID || match == EVENT_ID) {
            return DatabaseUtils.concatenateWhere(selection, "_ID = ?");
        }
        return selection;
    }

    private static String[] getSelectionArgs(Uri uri, String[] selectionArgs) {
        int match = sUriMatcher.match(uri);
        if (match == SUBSIDIARY_ID || match == EVENT_ID) {
            // The id goes after the caller's arguments, matching the placeholder that getSelection
            // puts last: in the example above, args [x] become [x, 7].
            return DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[]{uri.getLastPathSegment()});
        }
        return selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor = mDbHelper.getReadableDatabase().query(getTable(uri), projection,
                getSelection(uri, selection), getSelectionArgs(uri, selectionArgs),
                null, null, sortOrder);
        // Registering the request URI is what lets the notifyChange calls in insert, bulkInsert
        // and delete refresh this cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDbHelper.getWritableDatabase().insert(getTable(uri), null, values);
        // SQLiteDatabase.insert returns -1 when the row could not be written, so a failure gives
        // null and sends no notification.
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // The new row id is appended to the collection URI to form the new row's item URI.
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Writes all rows in one transaction and returns how many were written.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String table = getTable(uri);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count = 0;
        // One transaction for the whole array means one commit instead of one per row, and
        // observers see all rows at once.
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                // A row that fails to insert is skipped and not counted; it does not roll back the
                // others. Example: three values with one rejected return 2.
                if (db.insert(table, null, value) >= 0) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            // Without setTransactionSuccessful, as when an exception leaves the loop,
            // endTransaction rolls back every row of this call.
            db.endTransaction();
        }
        Log.d(LOG_TAG, "Inserted " + count + " of " + values.length + " into " + table);
        // A single notification after the commit, sent even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (sUriMatcher.match(uri) == APP) {
            // The whole-data delete goes through DbHelper.Flush instead of SQL on one table. No
            // row count is gathered, so this branch reports 0.
            mDbHelper.Flush(mDbHelper.getWritableDatabase());
            // Each collection URI is notified, so lists bound to either table reload.
            getContext().getContentResolver().notifyChange(Contract.SubsidiaryEntry.CONTENT_URI, null);
            getContext().getContentResolver().notifyChange(Contract.EventEntry.CONTENT_URI, null);
            return 0;
        }
        int count = mDbHelper.getWritableDatabase().delete(getTable(uri),
                getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
        // Observers are told only when a row was actually removed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported: " + uri);
    }
}
