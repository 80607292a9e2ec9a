/*
 * Opens the SQLite file morpheus.db and builds its subsidiary and event tables from the Contract
 * column names. The framework calls onCreate on first open. When DATABASE_VERSION is higher than
 * the stored version, it calls onUpgrade instead, and onUpgrade goes through Flush. Flush drops
 * both tables, clears their last-modified keys from the CONTENT_PREFERENCE file, then rebuilds the
 * tables through onCreate, so cached rows and their stored timestamps are discarded together.
 */
package com.garvira.sonhar.morpheus.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Creates and Manages Morpheus database
 */
public class DbHelper extends SQLiteOpenHelper{
    public final String LOG_TAG = DbHelper.class.getSimpleName();
    /**
     * Raising this number makes the next open run onUpgrade, which wipes and recreates both
     * tables.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "morpheus.db";
    /**
     * Kept only so Flush can open the SharedPreferences file.
     */
    private Context context;

    public DbHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Subsidiary is created before event, whose foreign key refers to it.
        db.execSQL(CREATE_SUBSIDIARY);
        db.execSQL(CREATE_EVENT);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The upgrade policy is to simply discard the data and start over.
        // Note that this only fires if you change the version number for your database.
        // It does NOT depend on the version number for your application.
        Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        Flush(db);
    }

    /**
     * Public, so a caller holding a writable database can wipe the cached tables outside an
     * upgrade too. Each DROP is paired with removing that table's TABLE_LAST_MODIFIED key. commit
     * writes the preference change synchronously before onCreate rebuilds empty tables, so no
     * last-modified value outlives the rows it described.
     */
    public void Flush(SQLiteDatabase db){
        SharedPreferences sharedPref = context.getSharedPreferences(Contract.CONTENT_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        db.execSQL("DROP TABLE IF EXISTS "+ Contract.SubsidiaryEntry.TABLE_NAME);
        editor.remove(Contract.SubsidiaryEntry.TABLE_LAST_MODIFIED);
        db.execSQL("DROP TABLE IF EXISTS "+ Contract.EventEntry.TABLE_NAME);
        editor.remove(Contract.EventEntry.TABLE_LAST_MODIFIED);
        editor.commit();
        // Recreates both tables empty; IF NOT EXISTS makes the statement do nothing for any table
        // that is still present.
        onCreate(db);
    }

    /**
     * ON CONFLICT REPLACE on the key means inserting a row whose _ID already exists deletes the
     * old row and stores the new one instead of failing: inserting id 4 twice leaves a single row
     * holding the second values.
     */
    public final static String CREATE_SUBSIDIARY =
            "CREATE TABLE IF NOT EXISTS " + Contract.SubsidiaryEntry.TABLE_NAME +
            "(" +
                    Contract.SubsidiaryEntry.COLUMN_ID + " INTEGER PRIMARY KEY ON CONFLICT REPLACE, " +
                    Contract.SubsidiaryEntry.COLUMN_NAME + " TEXT NOT NULL, " +
                    Contract.SubsidiaryEntry.COLUMN_STATE + " TEXT NOT NULL, " +
                    Contract.SubsidiaryEntry.COLUMN_MODIFIED + " DATETIME " +
            ");";

    /**
     * Only name, title, place, age_min, age_max, subsidiary and hotsite are NOT NULL, so an insert
     * lacking any of these fails; the flag columns are plain INTEGER. SQLite checks the foreign
     * key to subsidiary(_ID) only while foreign key enforcement is turned on for the connection.
     */
    public final static String CREATE_EVENT =
            "CREATE TABLE IF NOT EXISTS " + Contract.EventEntry.TABLE_NAME +
            "(" +
                Contract.EventEntry.COLUMN_ID + " INTEGER PRIMARY KEY ON CONFLICT REPLACE, " +
                Contract.EventEntry.COLUMN_NAME + " TEXT NOT NULL, " +
                Contract.EventEntry.COLUMN_TITLE + " TEXT NOT NULL, " +
                Contract.EventEntry.COLUMN_OPEN + " INTEGER ," +
                Contract.EventEntry.COLUMN_TIME_LIMITED + " DATETIME, " +
                Contract.EventEntry.COLUMN_TIME_OPEN + " DATETIME, " +
                Contract.EventEntry.COLUMN_TIME_CLOSE + " DATETIME, " +
                Contract.EventEntry.COLUMN_TIME_START + " DATETIME, " +
                Contract.EventEntry.COLUMN_TIME_END + " DATETIME, " +
                Contract.EventEntry.COLUMN_PLACE + " TEXT NOT NULL, " +
                Contract.EventEntry.COLUMN_ADDRESS + " TEXT, " +
                Contract.EventEntry.COLUMN_AGE_MIN + " INTEGER NOT NULL," +
                Contract.EventEntry.COLUMN_AGE_MAX + " INTEGER NOT NULL," +
                Contract.EventEntry.COLUMN_SUBSIDIARY + " INTEGER NOT NULL," +
                Contract.EventEntry.COLUMN_DESCRIPTION + " TEXT, " +
                Contract.EventEntry.COLUMN_HOTSITE + " TEXT NOT NULL, " +
                Contract.EventEntry.COLUMN_ONLINE_PAYMENT + " INTEGER ," +
                Contract.EventEntry.COLUMN_ENROLLMENT + " INTEGER ," +
                Contract.EventEntry.COLUMN_ENROLLMENT_TIME + " DATETIME, " +
                Contract.EventEntry.COLUMN_PRESENCE + " DATETIME, " +
                Contract.EventEntry.COLUMN_AGREEMENT + " INTEGER ," +
                Contract.EventEntry.COLUMN_FUNCTION + " TEXT, " +
                Contract.EventEntry.COLUMN_FUNCTION_GROUP + " TEXT, " +
                Contract.EventEntry.COLUMN_CAN_CHECKIN + " INTEGER ," +
                Contract.EventEntry.COLUMN_CAN_PAYMENT + " INTEGER ," +
                Contract.EventEntry.COLUMN_CAN_PAYMENT_EXTRA + " INTEGER ," +
                Contract.EventEntry.COLUMN_CAN_AUTHORIZE + " INTEGER ," +
                Contract.EventEntry.COLUMN_CAN_PERMISSION + " INTEGER ," +
                Contract.EventEntry.COLUMN_CAN_VIEW + " INTEGER ," +
                Contract.EventEntry.COLUMN_CAN_VIEWFULL + " INTEGER ," +
                Contract.EventEntry.COLUMN_CAN_PRESENCE + " INTEGER ," +
                Contract.EventEntry.COLUMN_CAN_PRESENCE_FORCE + " INTEGER ," +
                Contract.EventEntry.COLUMN_CAN_FORMATION + " INTEGER ," +
                Contract.EventEntry.COLUMN_MODIFIED + " DATETIME, " +
                Contract.EventEntry.COLUMN_UPDATED + " DATETIME, " +
                " FOREIGN KEY (" + Contract.EventEntry.COLUMN_SUBSIDIARY + ") REFERENCES " +
                Contract.SubsidiaryEntry.TABLE_NAME + " (" + Contract.SubsidiaryEntry.COLUMN_ID + ")" +
            " );";

}
