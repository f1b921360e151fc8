/*
 * Lists stored worker notifications, reading them from InternalNotificationManager when the screen
 * is created, each time it resumes and when refresh is chosen. The activity owns the ListView and
 * the empty-state panel. Its inner adapter holds the current array, and whenever a new array is
 * set it switches which of the two views is visible and tells the list's observer so the rows are
 * rebuilt. Each row shows its age relative to the current clock, computed by formatTimeDiff.
 */
package in.zalrelin.android.ethermine.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import in.zalrelin.android.ethermine.R;
import in.zalrelin.android.ethermine.core.InternalNotificationManager;
import in.zalrelin.android.ethermine.core.models.InternalNotification;

public class NotificationsActivity extends AppCompatActivity {
    /**
     * Durations are in milliseconds to match System.currentTimeMillis; DAY is 86,400,000, which
     * still fits in an int.
     */
    private static final int SECOND = 1000;
    private static final int MINUTE = 60 * SECOND;
    private static final int HOUR = 60 * MINUTE;
    private static final int DAY = 24 * HOUR;

    private ListView mListView;
    private View pnlNoData;
    private NotificationListAdapter mAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notifications);
        pnlNoData = findViewById(R.id.pnlNoData);
        mListView = (ListView) findViewById(R.id.lstMain);
        setTitle("Notifications");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The adapter constructor already toggles the list and the empty panel, so both views must
        // be found before this line runs.
        mAdapter = new NotificationListAdapter(this, InternalNotificationManager.getAll(this));
        mListView.setAdapter(mAdapter);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_notifications, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            refresh();
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_clear) {
            InternalNotificationManager.clear(this);
            // Passing null makes the adapter switch to an empty array and show the no-data panel
            // without reading storage again.
            mAdapter.setNotifications(null);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume lets the list pick up notifications stored while another
        // screen was in front; on first launch this repeats the load done in onCreate.
        refresh();
    }

    private void refresh() {
        mAdapter.setNotifications(InternalNotificationManager.getAll(this));
    }


    @SuppressLint("DefaultLocale")
    private String formatTimeDiff(long timestamp) {
        // Picks the largest unit the elapsed time exceeds and truncates. For example, 5,400,000 ms
        // (90 minutes) is above HOUR but not DAY, giving "1 hr ago"; exactly one day is not above
        // DAY, so it gives "24 hrs ago".
        long diff = System.currentTimeMillis() - timestamp;
        int time;
        String unit;
        if (diff > DAY) {
            time = (int) (diff / DAY);
            unit = "day";
        } else if (diff > HOUR) {
            time = (int) diff / HOUR;
            unit = "hr";
        } else if (diff > MINUTE) {
            time = (int) diff / MINUTE;
            unit = "min";
        } else {
            time = (int) diff / SECOND;
            unit = "sec";
        }

        // The plural "s" is added only when time is above 1, so 0 and 1 both stay singular, as in
        // "0 sec ago".
        return String.format("%d %s%s ago", time, unit, time > 1 ? "s" : "");
    }


    /**
     * Keeps a single DataSetObserver: registering another observer replaces the first, and
     * unregistering clears it only when it is the same object.
     */
    private class NotificationListAdapter implements ListAdapter {
        private Context mContext;
        private InternalNotification[] mNotifications;
        private DataSetObserver mObserver;


        NotificationListAdapter(Context context, InternalNotification[] notifications) {
            mContext = context;
            setNotifications(notifications);
        }


        void setNotifications(InternalNotification[] notifications) {
            // A null array becomes an empty one, so getCount and getView never see null.
            mNotifications = (notifications == null ? new InternalNotification[0] : notifications);
            mListView.setVisibility(mNotifications.length == 0 ? View.GONE : View.VISIBLE);
            pnlNoData.setVisibility(mNotifications.length == 0 ? View.VISIBLE : View.GONE);
            // The observer stays null until the ListView registers it, so the call made from the
            // constructor changes visibility but notifies nobody.
            if (mObserver != null) {
                mObserver.onChanged();
            }
        }


        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
            mObserver = dataSetObserver;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
            if (mObserver == dataSetObserver) {
                mObserver = null;
            }
        }

        @Override
        public int getCount() {
            return mNotifications.length;
        }

        @Override
        public Object getItem(int i) {
            return mNotifications[i];
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses the recycled row when the list supplies one; with a single view type, any
            // recycled row has this layout.
            ViewGroup vg = (ViewGroup) (view != null ? view :
                    LayoutInflater.from(mContext).inflate(R.layout.list_item_notification, viewGroup, false)
            );

            // Any type other than WORKER_OFFLINE is worded as the worker coming back online and
            // gets the ok icon instead of the warning icon.
            InternalNotification n = mNotifications[i];
            ((TextView) vg.findViewById(R.id.lblTimestamp)).setText(formatTimeDiff(n.getTimestamp()));
            ((TextView) vg.findViewById(R.id.lblAccountName)).setText(n.getAccountName());
            ((TextView) vg.findViewById(R.id.lblNotificationText)).setText(String.format(
                    "Worker %s %s", n.getWorkerId(), n.getType() == InternalNotification.Type.WORKER_OFFLINE ?
                    "went offline" : "came back online"));
            ((ImageView) vg.findViewById(R.id.imgMain)).setImageResource(
                    (n.getType() == InternalNotification.Type.WORKER_OFFLINE ?
                    R.drawable.ic_notif_warn_vector :
                    R.drawable.ic_notif_ok_vector));
            return vg;
        }

        @Override
        public int getItemViewType(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return mNotifications == null || mNotifications.length == 0;
        }
    }
}
