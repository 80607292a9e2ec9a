/*
 * Robolectric tests of the two list screens over provider rows written before each test. The phone
 * test checks name order in the subsidiary list, that a tap starts EventsActivity, and that the
 * events screen shows only that subsidiary's events, latest start first. The tablet test checks
 * that a tap starts nothing new, marks the row activated, and fills the second pane instead.
 */
package com.garvira.sonhar.morpheus;

import static com.garvira.sonhar.morpheus.TestUtil.context;
import static com.garvira.sonhar.morpheus.TestUtil.event;
import static com.garvira.sonhar.morpheus.TestUtil.rows;
import static com.garvira.sonhar.morpheus.TestUtil.subsidiary;
import static com.garvira.sonhar.morpheus.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.garvira.sonhar.morpheus.data.Contract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The subsidiaries list, and the events of a tapped subsidiary on a phone and beside
 * the list on a tablet.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    @Before
    public void fillProvider() {
        // The rows are inserted out of name order, so the sorted list below shows that the screen
        // does the sorting. Subsidiary 2 gets two events, subsidiary 1 gets one and subsidiary 3
        // gets none.
        context().getContentResolver().bulkInsert(Contract.SubsidiaryEntry.CONTENT_URI,
                new ContentValues[]{
                        subsidiary(1, "Recife", "PE"),
                        subsidiary(2, "Belem", "PA"),
                        subsidiary(3, "Natal", "RN")});
        context().getContentResolver().bulkInsert(Contract.EventEntry.CONTENT_URI,
                new ContentValues[]{
                        event(10, 2, "Older", "2015-03-05 10:00:00"),
                        event(11, 2, "Newer", "2016-11-20 09:30:00"),
                        event(12, 1, "Elsewhere", "2016-12-01 08:00:00")});
    }

    /**
     * Looks for the list inside the given container, which tells the main list apart from the one
     * in the second pane.
     */
    private static RecyclerView list(android.app.Activity activity, int containerId) {
        return (RecyclerView) activity.findViewById(containerId).findViewById(R.id.recyclerView);
    }

    @Test
    public void listSortedByNameAndTapOpensEventsNewestFirst() throws Exception {
        SubsidiariesActivity main = Robolectric.buildActivity(SubsidiariesActivity.class).setup().get();
        final RecyclerView subsidiaries = list(main, R.id.container);
        // Loaders answer off the main thread, so the test polls until all three rows arrive.
        waitFor(() -> subsidiaries.getAdapter().getItemCount() == 3);
        // Sorted by name: Belem, Natal, Recife. The state column is checked row by row to show
        // that the fields were not mixed up.
        assertEquals(Arrays.asList("Belem", "Natal", "Recife"), rows(subsidiaries, R.id.list_item_name));
        assertEquals(Arrays.asList("PA", "RN", "PE"), rows(subsidiaries, R.id.list_item_state));

        // Child 0 is Belem, id 2, which owns events 10 and 11.
        subsidiaries.getChildAt(0).performClick();
        // On a phone the tap starts an activity. Robolectric only records its intent, so the test
        // builds the activity from that intent by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EventsActivity.class.getName(), intent.getComponent().getClassName());

        EventsActivity events = Robolectric.buildActivity(EventsActivity.class, intent).setup().get();
        assertEquals("Belem", events.getSupportActionBar().getTitle());
        final RecyclerView eventList = list(events, R.id.container);
        waitFor(() -> eventList.getAdapter().getItemCount() == 2);
        // Event 11 has the later start, so it comes first. Event 12 belongs to another subsidiary
        // and must not appear.
        assertEquals(Arrays.asList("Newer", "Older"), rows(eventList, R.id.list_item_name));
        assertEquals(Arrays.asList("Newer title", "Older title"), rows(eventList, R.id.list_item_title));
        // Start times are stored as year-month-day text and shown as day/month/year.
        assertEquals(Arrays.asList("20/11/2016", "05/03/2015"), rows(eventList, R.id.list_item_date));
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h720dp")
    public void tabletTapShowsEventsBesideTheList() throws Exception {
        SubsidiariesActivity main = Robolectric.buildActivity(SubsidiariesActivity.class).setup().get();
        // The sw600dp qualifier selects the layout that has a subcontainer.
        assertTrue(main.isTwoPane());
        final RecyclerView subsidiaries = list(main, R.id.container);
        waitFor(() -> subsidiaries.getAdapter().getItemCount() == 3);

        // Called only to measure and lay out the list, so that getChildAt below finds the
        // children.
        rows(subsidiaries, R.id.list_item_name);
        // Child 2 is Recife, id 1, which has only event 12.
        subsidiaries.getChildAt(2).performClick();
        // No activity is started: in two-pane mode the events go into the subcontainer.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(subsidiaries.getChildAt(2).isActivated());

        // The subcontainer's list may not exist yet, hence the null check inside the poll.
        waitFor(() -> {
            RecyclerView events = list(main, R.id.subcontainer);
            return events != null && events.getAdapter().getItemCount() == 1;
        });
        assertEquals(Arrays.asList("Elsewhere"), rows(list(main, R.id.subcontainer), R.id.list_item_name));
    }
}
