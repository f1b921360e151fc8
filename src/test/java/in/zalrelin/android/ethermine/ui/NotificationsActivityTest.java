/*
 * Robolectric test of the notifications list. Notices are saved through
 * InternalNotificationManager with chosen ages, then NotificationsActivity is opened and its rows,
 * refresh action and clear action are checked against that store.
 */
package in.zalrelin.android.ethermine.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import in.zalrelin.android.ethermine.AppHarness;
import in.zalrelin.android.ethermine.R;
import in.zalrelin.android.ethermine.core.InternalNotificationManager;
import in.zalrelin.android.ethermine.core.models.InternalNotification;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

public class NotificationsActivityTest extends AppHarness {

    /**
     * The timestamp lies minutesAgo minutes plus one second in the past. So 5 gives an age of 301
     * seconds, shown as "5 mins ago", and 120 gives "2 hrs ago".
     */
    private static void store(InternalNotification.Type type, String worker, long minutesAgo) {
        InternalNotificationManager.add(RuntimeEnvironment.getApplication(), new InternalNotification(
                type, worker, "Ethereum", System.currentTimeMillis() - minutesAgo * 60000 - 1000));
    }

    /**
     * Reads the drawable resource id that the row's icon was created from, through Robolectric's
     * drawable shadow.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.imgMain)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsNoticesNewestFirstRefreshesAndClears() {
        store(InternalNotification.Type.WORKER_OFFLINE, "rig1", 120);
        store(InternalNotification.Type.WORKER_ONLINE, "rig2", 5);
        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lstMain);
        // Rows are filled asynchronously, so the test idles until both are laid out.
        idleUntil(() -> list.getChildCount() == 2);

        // The list runs newest first. The 5-minute online notice is at row 0 with the ok icon, and
        // the 2-hour offline notice is below it with the warn icon.
        View newest = list.getChildAt(0);
        assertEquals("Worker rig2 came back online", text(newest, R.id.lblNotificationText));
        assertEquals("5 mins ago", text(newest, R.id.lblTimestamp));
        assertEquals("Ethereum", text(newest, R.id.lblAccountName));
        assertEquals(R.drawable.ic_notif_ok_vector, icon(newest));
        assertEquals("Worker rig1 went offline", text(list.getChildAt(1), R.id.lblNotificationText));
        assertEquals("2 hrs ago", text(list.getChildAt(1), R.id.lblTimestamp));
        assertEquals(R.drawable.ic_notif_warn_vector, icon(list.getChildAt(1)));

        store(InternalNotification.Type.WORKER_OFFLINE, "rig3", 0);
        // Refresh reloads the store, so the notice added after opening appears at the top.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        idleUntil(() -> list.getChildCount() == 3);
        assertEquals("Worker rig3 went offline", text(list.getChildAt(0), R.id.lblNotificationText));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear));
        // Clear empties the store itself and swaps the list for the no-data panel.
        assertEquals(0, InternalNotificationManager.getAll(activity).length);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pnlNoData).getVisibility());
    }
}
