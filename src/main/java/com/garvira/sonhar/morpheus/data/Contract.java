/*
 * Defines the names shared by the app's database and its content URIs: one authority and base URI,
 * a nested class per table holding its table name, column names, MIME types and an item URI
 * builder, and two helpers that turn Dates into and out of strings. DbHelper builds its CREATE
 * TABLE statements from the SubsidiaryEntry and EventEntry column constants. It also uses each
 * TABLE_LAST_MODIFIED value as a key in the preference file named by CONTENT_PREFERENCE, so
 * renaming a constant here changes both the schema and the stored keys.
 */
package com.garvira.sonhar.morpheus.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Data contract class for database
 */
public class Contract{
    public static final String CONTENT_AUTHORITY = "com.example.sonhar.morpheus";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
    /**
     * Name of the SharedPreferences file in which DbHelper keeps the per-table last-modified keys.
     */
    public static final String CONTENT_PREFERENCE = "content_update";
    public static final String APP_PATH = "app";
    public static final Uri APP_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(APP_PATH).build();
    public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT = "dd/MM/yyyy";


    /**
     * Formats with DATE_FORMAT in the default time zone and locale, day first: the fifth day of
     * the third month gives "05/03/" followed by the four-digit year. A null date yields the empty
     * string, so the result is never null. A new SimpleDateFormat on each call means no formatter
     * instance, which is not thread-safe, is shared between callers.
     */
    public static String getDbDateString(Date date) {
        String time = "";
        if (date != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
            time = dateFormat.format(date);
        }
        return time;
    }
    /**
     * Expects the TIMESTAMP_FORMAT layout: year-month-day, a space, then hours:minutes:seconds,
     * read in the default time zone. Input that does not match throws ParseException, which is
     * swallowed, so the method returns null and callers must handle a null Date. DateFormat.parse
     * reads from the start and may ignore text after a complete timestamp.
     */
    public static Date getDateFromDb(String dateTime) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);
        Date date = null;
        try {
            date = dateFormat.parse(dateTime);
        } catch ( ParseException ex ) {

        }
        return date;
    }

    /*  Subsidiary table contract */
    public static final class SubsidiaryEntry implements BaseColumns{
        public static final String PATH = "subsidiary";
        /**
         * MIME type for a cursor over many rows: ContentResolver.CURSOR_DIR_BASE_TYPE, which is
         * "vnd.android.cursor.dir", then the authority and the path, separated by slashes.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH;
        /**
         * Single-row counterpart, built the same way on "vnd.android.cursor.item".
         */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH;
        public static final String TABLE_NAME = PATH;
        /**
         * Becomes the key "subsidiary_lastmodified" in the CONTENT_PREFERENCE file, which
         * DbHelper.Flush removes whenever it drops this table.
         */
        public static final String TABLE_LAST_MODIFIED = PATH + "_lastmodified";
        /**
         * SQLite compares column names without regard to case, so in SQL "_ID" names the same
         * column as BaseColumns._ID.
         */
        public static final String COLUMN_ID = "_ID";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_STATE = "state";
        public static final String COLUMN_MODIFIED = "lastmodified";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
        /**
         * Appends the id as the last path segment, so buildItemUri(7) gives CONTENT_URI followed
         * by "/7".
         */
        public static Uri buildItemUri(long id) { return ContentUris.withAppendedId(CONTENT_URI, id); }
    }

    /* Event table contract */
    public static final class EventEntry implements BaseColumns {
        public static final String PATH = "event";
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH;
        public static final String TABLE_NAME = PATH;
        public static final String TABLE_LAST_MODIFIED = PATH + "_lastmodified";
        public static final String COLUMN_ID = "_ID";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_OPEN = "open";
        public static final String COLUMN_TIME_LIMITED = "time_limited";
        public static final String COLUMN_TIME_OPEN = "time_open";
        public static final String COLUMN_TIME_CLOSE = "time_close";
        public static final String COLUMN_TIME_START = "time_start";
        public static final String COLUMN_TIME_END = "time_end";
        public static final String COLUMN_PLACE = "place";
        public static final String COLUMN_ADDRESS = "address";
        public static final String COLUMN_AGE_MIN = "age_min";
        public static final String COLUMN_AGE_MAX = "age_max";
        public static final String COLUMN_SUBSIDIARY = "subsidiary";
        public static final String COLUMN_DESCRIPTION = "description";
        public static final String COLUMN_HOTSITE = "hotsite";
        public static final String COLUMN_ONLINE_PAYMENT = "online_payment";
        public static final String COLUMN_ENROLLMENT = "enrollment";
        public static final String COLUMN_ENROLLMENT_TIME = "enrollment_time";
        public static final String COLUMN_PRESENCE = "presence";
        public static final String COLUMN_AGREEMENT = "agreement";
        public static final String COLUMN_FUNCTION = "function";
        public static final String COLUMN_FUNCTION_GROUP = "function_group";
        public static final String COLUMN_CAN_CHECKIN = "can_checkin";
        public static final String COLUMN_CAN_PAYMENT = "can_payment";
        public static final String COLUMN_CAN_PAYMENT_EXTRA = "can_payment_extra";
        public static final String COLUMN_CAN_AUTHORIZE = "can_authorize";
        public static final String COLUMN_CAN_PERMISSION = "can_permission";
        public static final String COLUMN_CAN_VIEW = "can_view";
        public static final String COLUMN_CAN_VIEWFULL = "can_viewfull";
        public static final String COLUMN_CAN_PRESENCE = "can_presence";
        public static final String COLUMN_CAN_PRESENCE_FORCE = "can_presence_force";
        public static final String COLUMN_CAN_FORMATION = "can_formation";
        public static final String COLUMN_MODIFIED = "lastmodified";
        public static final String COLUMN_UPDATED = "lastupdated";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
        public static Uri buildItemUri(long id) { return ContentUris.withAppendedId(CONTENT_URI, id); }

    }

    /*   Volunteer Table Contract */
    public static final class VolunteerEntry implements BaseColumns {
        public static final String PATH = "volunteer";
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH;
        public static final String TABLE_NAME = PATH;
        public static final String TABLE_LAST_MODIFIED = PATH + "_lastmodified";
        public static final String COLUMN_ID = "_ID";
        public static final String COLUMN_UUID = "uuid";
        public static final String COLUMN_NICK = "nickname";
        public static final String COLUMN_EMAIL = "email";
        public static final String COLUMN_PHONE = "phone";
        public static final String COLUMN_STATE = "document";
        public static final String COLUMN_GENDER = "gender";
        public static final String COLUMN_BIRTH = "birthday";
        public static final String COLUMN_MODIFIED = "lastmodified";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
        /**
         * Builds an item URI the same way buildItemUri does in the other entries, appending the id
         * to this table's CONTENT_URI.
         */
        public static Uri buildLocationUri(long id) { return ContentUris.withAppendedId(CONTENT_URI, id); }
    }



}
