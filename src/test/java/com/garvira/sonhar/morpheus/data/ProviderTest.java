package com.garvira.sonhar.morpheus.data;

import static com.garvira.sonhar.morpheus.TestUtil.context;
import static com.garvira.sonhar.morpheus.TestUtil.event;
import static com.garvira.sonhar.morpheus.TestUtil.subsidiary;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;

import com.garvira.sonhar.morpheus.TestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The provider's URIs, writes, notifications and the wipe of all synced data.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    private final ContentResolver mResolver = context().getContentResolver();

    private static List<String> names(Uri uri, String selection, String[] args) {
        return TestUtil.column(uri, "name", selection, args, "name ASC");
    }

    private final List<Uri> mChanges = new ArrayList<>();

    private void observe(Uri uri) {
        mResolver.registerContentObserver(uri, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri changed) {
                mChanges.add(changed);
            }
        });
    }

    @Test
    public void itemUrisReadAndDeleteOneRowWithinTheSelection() {
        Uri uri = Contract.SubsidiaryEntry.CONTENT_URI;
        assertEquals(3, mResolver.bulkInsert(uri, new ContentValues[]{
                subsidiary(1, "Recife", "PE"), subsidiary(2, "Belem", "PA"), subsidiary(3, "Natal", "RN")}));
        assertEquals(Contract.SubsidiaryEntry.buildItemUri(4),
                mResolver.insert(uri, subsidiary(4, "Olinda", "PE")));

        assertEquals(List.of("Belem"), names(Contract.SubsidiaryEntry.buildItemUri(2), null, null));
        assertEquals(List.of("Olinda", "Recife"), names(uri, "state = ?", new String[]{"PE"}));
        // The id narrows the caller's selection; it does not replace it.
        assertEquals(List.of(), names(Contract.SubsidiaryEntry.buildItemUri(2), "state = ?", new String[]{"PE"}));
        assertEquals(0, mResolver.delete(Contract.SubsidiaryEntry.buildItemUri(2), "state = ?", new String[]{"PE"}));
        assertEquals(1, mResolver.delete(Contract.SubsidiaryEntry.buildItemUri(4), null, null));
        assertEquals(List.of("Belem", "Natal", "Recife"), names(uri, null, null));
        assertEquals(2, mResolver.delete(uri, "_ID in (?,?)", new String[]{"1", "3"}));
        assertEquals(List.of("Belem"), names(uri, null, null));
    }

    @Test
    public void bulkInsertCountsOnlyRowsWrittenAndReplacesById() {
        Uri uri = Contract.EventEntry.CONTENT_URI;
        ContentValues noPlace = event(3, 1, "Broken", "2016-01-01 10:00:00");
        noPlace.remove(Contract.EventEntry.COLUMN_PLACE);
        assertEquals(2, mResolver.bulkInsert(uri, new ContentValues[]{
                event(1, 1, "First", "2016-01-01 10:00:00"), noPlace, event(2, 1, "Second", "2016-01-02 10:00:00")}));
        assertEquals(1, mResolver.bulkInsert(uri, new ContentValues[]{event(1, 1, "Renamed", "2016-01-01 10:00:00")}));
        assertEquals(List.of("Renamed", "Second"), names(uri, null, null));
    }

    @Test
    public void typesAndUnknownUris() {
        assertEquals(Contract.SubsidiaryEntry.CONTENT_TYPE, mResolver.getType(Contract.SubsidiaryEntry.CONTENT_URI));
        assertEquals(Contract.SubsidiaryEntry.CONTENT_ITEM_TYPE, mResolver.getType(Contract.SubsidiaryEntry.buildItemUri(7)));
        assertEquals(Contract.EventEntry.CONTENT_TYPE, mResolver.getType(Contract.EventEntry.CONTENT_URI));
        assertEquals(Contract.EventEntry.CONTENT_ITEM_TYPE, mResolver.getType(Contract.EventEntry.buildItemUri(7)));
        try {
            mResolver.query(Contract.VolunteerEntry.CONTENT_URI, null, null, null, null);
            fail("The volunteer table is not served");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            mResolver.delete(Contract.SubsidiaryEntry.CONTENT_URI.buildUpon().appendPath("x").build(), null, null);
            fail("An id must be a number");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void writesNotifyAndAppDeleteWipesRowsAndSyncMarks() {
        observe(Contract.SubsidiaryEntry.CONTENT_URI);
        observe(Contract.EventEntry.CONTENT_URI);
        mResolver.bulkInsert(Contract.SubsidiaryEntry.CONTENT_URI, new ContentValues[]{subsidiary(1, "Recife", "PE")});
        mResolver.insert(Contract.EventEntry.CONTENT_URI, event(1, 1, "First", "2016-01-01 10:00:00"));
        assertEquals(List.of(Contract.SubsidiaryEntry.CONTENT_URI, Contract.EventEntry.CONTENT_URI), mChanges.subList(0, 2));

        SharedPreferences marks = context().getSharedPreferences(Contract.CONTENT_PREFERENCE, 0);
        marks.edit().putString(Contract.SubsidiaryEntry.TABLE_LAST_MODIFIED, "2016-01-01 10:00:00")
                .putString(Contract.EventEntry.TABLE_LAST_MODIFIED, "2016-01-01 10:00:00")
                .putString("other", "kept").commit();
        mChanges.clear();

        mResolver.delete(Contract.APP_CONTENT_URI, null, null);
        assertTrue(names(Contract.SubsidiaryEntry.CONTENT_URI, null, null).isEmpty());
        assertTrue(names(Contract.EventEntry.CONTENT_URI, null, null).isEmpty());
        assertFalse(marks.contains(Contract.SubsidiaryEntry.TABLE_LAST_MODIFIED));
        assertFalse(marks.contains(Contract.EventEntry.TABLE_LAST_MODIFIED));
        assertEquals("kept", marks.getString("other", null));
        assertTrue(mChanges.contains(Contract.SubsidiaryEntry.CONTENT_URI));
        assertTrue(mChanges.contains(Contract.EventEntry.CONTENT_URI));
        // The tables are back, empty, for the next sync.
        assertEquals(1, mResolver.bulkInsert(Contract.SubsidiaryEntry.CONTENT_URI, new ContentValues[]{subsidiary(1, "Recife", "PE")}));
    }
}
