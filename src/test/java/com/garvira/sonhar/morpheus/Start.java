/*
 * Finds the activity that answers the launcher intent for this package and builds it under
 * Robolectric. It waits briefly for the screen's list to fill, then prints the screen's title and
 * each row's name and state.
 */
package com.garvira.sonhar.morpheus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Starts the app the way the launcher does and prints what its screen shows. Not a test: it
 * asserts nothing and runs only when named (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(TestUtil.context().getPackageName());
        // The first resolved activity is taken, so the manifest's launcher entry decides which
        // screen runs.
        ResolveInfo info = TestUtil.context().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> launcher =
                Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // Polls at most 50 times with 20 ms pauses, about one second. Unlike TestUtil.waitFor, it
        // does not fail when the list stays empty.
        for (int i = 0; i < 50 && list.getAdapter().getItemCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("Screen: " + launcher.getSimpleName() + ", title \"" + activity.getTitle() + "\"");
        // Both columns come from the same laid-out rows, so index i of names and of states is the
        // same row.
        List<String> names = TestUtil.rows(list, R.id.list_item_name);
        List<String> states = TestUtil.rows(list, R.id.list_item_state);
        if (names.isEmpty()) System.out.println("  (no subsidiaries stored yet)");
        for (int i = 0; i < names.size(); i++) {
            System.out.println("  " + names.get(i) + " (" + states.get(i) + ")");
        }
    }
}
