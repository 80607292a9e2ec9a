package com.garvira.sonhar.morpheus.sync;

import static com.garvira.sonhar.morpheus.TestUtil.context;
import static com.garvira.sonhar.morpheus.TestUtil.rows;
import static com.garvira.sonhar.morpheus.TestUtil.sampleData;
import static com.garvira.sonhar.morpheus.TestUtil.serve;
import static com.garvira.sonhar.morpheus.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;

import com.android.volley.NetworkDispatcher;
import com.garvira.sonhar.morpheus.EventsActivity;
import com.garvira.sonhar.morpheus.R;
import com.garvira.sonhar.morpheus.SubsidiariesActivity;
import com.garvira.sonhar.morpheus.TestUtil;
import com.garvira.sonhar.morpheus.data.Contract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stub.ShadowSyncRequestContentResolver;

import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sync runs of the adapter that the sync service binds, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncRequestContentResolver.class)
public class SyncTest {

    private final String mAuthority = context().getString(R.string.content_authority);
    private final SharedPreferences mMarks =
            context().getSharedPreferences(Contract.CONTENT_PREFERENCE, 0);
    private Account mAccount;

    @Before
    public void login() throws Exception {
        serve(sampleData());
        TestUtil.login("ana@mail.example", "secret1");
        mAccount = SyncAdapter.getSyncAccount(context());
    }

    /** One run, as the sync framework starts it through the service's binder. */
    private void sync() throws Exception {
        Intent intent = new Intent("android.content.SyncAdapter");
        assertEquals(SyncService.class.getName(),
                context().getPackageManager().queryIntentServices(intent, 0).get(0).serviceInfo.name);
        SyncService service = Robolectric.buildService(SyncService.class, intent).create().get();
        final CountDownLatch finished = new CountDownLatch(1);
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(service.onBind(intent)).startSync(new ISyncContext.Stub() {
            @Override public void sendHeartbeat() {}
            @Override public void onFinished(SyncResult result) { finished.countDown(); }
        }, mAuthority, mAccount, new Bundle());
        assertTrue(finished.await(10, TimeUnit.SECONDS));
    }

    private void waitForMarks(String subsidiary, String event) throws Exception {
        waitFor(() -> subsidiary.equals(mMarks.getString(Contract.SubsidiaryEntry.TABLE_LAST_MODIFIED, null))
                && event.equals(mMarks.getString(Contract.EventEntry.TABLE_LAST_MODIFIED, null)));
    }

    /** Lets the answers of a run that changes nothing arrive. */
    private static void settle() throws Exception {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private static List<String> column(Uri uri, String column) {
        return TestUtil.column(uri, column, null, null, "_ID");
    }

    @Test
    public void syncStoresWhatTheServerServesAndTheListsShowIt() throws Exception {
        final Set<Thread> before = Thread.getAllStackTraces().keySet();
        sync();
        waitForMarks("2016-03-03 09:00:00", "2016-08-01 10:00:00");
        // The run's request threads end once both answers are handled.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t instanceof NetworkDispatcher && !before.contains(t)));
        // Booleans are stored as 1 or 0.
        assertEquals(Arrays.asList("1", "1", "0"), column(Contract.EventEntry.CONTENT_URI, "open"));

        SubsidiariesActivity main = Robolectric.buildActivity(SubsidiariesActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(Arrays.asList("Belem", "Natal", "Recife"), rows(list, R.id.list_item_name));
        list.getChildAt(2).performClick();
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final RecyclerView eventList = (RecyclerView) events.findViewById(R.id.recyclerView);
        waitFor(() -> eventList.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("Book fair", "Beach cleanup"), rows(eventList, R.id.list_item_name));
        assertEquals(Arrays.asList("10/09/2016", "05/06/2016"), rows(eventList, R.id.list_item_date));
    }

    @Test
    public void laterRunsSendTheMarksAndApplyChangesAndRemovals() throws Exception {
        sync();
        waitForMarks("2016-03-03 09:00:00", "2016-08-01 10:00:00");
        serve(sampleData()
                // Renamed without a newer change time: not sent again after the mark.
                .replace("1 | Recife | PE", "1 | Recife Antigo | PE")
                .replace("3 | Natal | RN | 2016-03-03 09:00:00",
                        "3 | Natal | RN | 2016-03-03 09:00:00\n4 | Olinda | PE | 2016-04-01 09:00:00")
                .replace("| River walk |", "| River run |").replace("| 2016-08-01 10:00:00\n", "| 2016-09-01 10:00:00\n")
                + "subsidiary | 3 | 2016-04-02 09:00:00\nevent | 11 | 2016-09-02 10:00:00\n");
        sync();
        waitForMarks("2016-04-02 09:00:00", "2016-09-02 10:00:00");
        assertEquals(Arrays.asList("Recife", "Belem", "Olinda"), column(Contract.SubsidiaryEntry.CONTENT_URI, "name"));
        assertEquals(Arrays.asList("Beach cleanup", "River run"), column(Contract.EventEntry.CONTENT_URI, "name"));
    }

    @Test
    public void runsThatFailToConvertRepeatTheMarkOrFailWriteNothing() throws Exception {
        // A row that fails to convert leaves its table and mark as they were.
        serve(sampleData().replace("| Sort the books | true |", "| Sort the books | maybe |"));
        sync();
        waitFor(() -> mMarks.contains(Contract.SubsidiaryEntry.TABLE_LAST_MODIFIED));
        settle();
        assertTrue(column(Contract.EventEntry.CONTENT_URI, "name").isEmpty());
        assertFalse(mMarks.contains(Contract.EventEntry.TABLE_LAST_MODIFIED));

        // An answer that repeats the stored mark writes nothing.
        serve(sampleData());
        context().getContentResolver().delete(Contract.SubsidiaryEntry.CONTENT_URI, null, null);
        sync();
        waitForMarks("2016-03-03 09:00:00", "2016-08-01 10:00:00");
        settle();
        assertTrue(column(Contract.SubsidiaryEntry.CONTENT_URI, "name").isEmpty());

        // A server error leaves the marks unchanged.
        AccountManager.get(context()).setAuthToken(mAccount,
                context().getString(R.string.authentication_basic_type), "stale");
        serve(sampleData() + "subsidiary | 2 | 2016-05-01 09:00:00\n");
        sync();
        settle();
        assertEquals("2016-03-03 09:00:00", mMarks.getString(Contract.SubsidiaryEntry.TABLE_LAST_MODIFIED, null));
    }

    @Test
    public void publicCallsActOnTheOneAccountOfTheAppsType() {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(mAccount, mAuthority);
        int requests = status.syncRequests;
        SyncAdapter.syncImmediately(context());
        assertEquals(requests + 1, status.syncRequests);
        assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED));
        assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));

        SyncAdapter.configurePeriodicSync(context(), SyncAdapter.SYNC_INTERVAL, SyncAdapter.SYNC_FLEXTIME);
        List<PeriodicSync> periodic = ContentResolver.getPeriodicSyncs(mAccount, mAuthority);
        assertEquals(SyncAdapter.SYNC_INTERVAL, periodic.get(periodic.size() - 1).period);

        AccountManager.get(context()).addAccountExplicitly(
                new Account("Other", context().getString(R.string.sync_account_type)), null, null);
        assertNull(SyncAdapter.getSyncAccount(context()));
        SyncAdapter.syncImmediately(context());
        assertEquals(requests + 1, status.syncRequests);
    }
}
