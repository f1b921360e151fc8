/*
 * Schedules the repeating background check. On each broadcast it receives, and whenever other code
 * calls createAlarms, it replaces any existing alarm with one that starts MonitoringService every
 * configured number of minutes, beginning 30 seconds from now.
 */
package in.zalrelin.android.ethermine.core.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import in.zalrelin.android.ethermine.core.PermanentStorage;

public class BootCompletedReceiver extends BroadcastReceiver {

    /**
     * Delay before the first alarm fires, in milliseconds (30 s after the alarm is set).
     */
    private static final long INITIAL_DELAY = 30 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        createAlarms(context);
    }

    public static void createAlarms(Context context) {
        // Storage is created on demand so the interval setting can be read.
        if (PermanentStorage.getInstance() == null) PermanentStorage.initialize(context);

        // The setting is in minutes, so 15 becomes 15 * 60 * 1000 = 900000 ms.
        long interval = PermanentStorage.getInstance().getSettingBackgroundMonitoringInterval() * 60 * 1000;
        Intent intent = new Intent(context, MonitoringService.class);
        // The same request code and intent must be used here so that cancel matches an alarm
        // created by an earlier call.
        PendingIntent pi = PendingIntent.getService(context, 1, intent, 0);
        AlarmManager am = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Cancelling first lets a new interval replace the old alarm, and an interval of 0
        // (background check disabled) leaves no alarm at all.
        am.cancel(pi);
        if (interval > 0) am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INITIAL_DELAY, interval, pi);
    }
}
