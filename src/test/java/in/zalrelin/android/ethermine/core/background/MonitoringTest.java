package in.zalrelin.android.ethermine.core.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import in.zalrelin.android.ethermine.AppHarness;
import in.zalrelin.android.ethermine.core.InternalNotificationManager;
import in.zalrelin.android.ethermine.core.PermanentStorage;
import in.zalrelin.android.ethermine.core.models.InternalNotification;
import in.zalrelin.android.ethermine.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class MonitoringTest extends AppHarness {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void bootSchedulesMonitoringAtTheStoredIntervalAndNoneWhenDisabled() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(BootCompletedReceiver.class.getName(),
                mApp.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        PermanentStorage.getInstance().setSettingBackgroundCheckInterval(15);

        new BootCompletedReceiver().onReceive(mApp, boot);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(15 * 60000, alarm.getIntervalMs());
        assertEquals(MonitoringService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        PermanentStorage.getInstance().setSettingBackgroundCheckInterval(0);
        BootCompletedReceiver.createAlarms(mApp);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    private static String eth(boolean... online) {
        String[] workers = new String[online.length];
        for (int i = 0; i < online.length; i++) {
            workers[i] = online[i] ? worker("rig" + (i + 1), 30, 100000000) : worker("rig" + (i + 1), 7200, 0);
        }
        return miner(workers);
    }

    /** The address of the ETC miner in the pool. */
    private String mEtcAddress = ETC_ADDRESS;

    private Set<String> snapshot(String coin, String address) {
        return mApp.getSharedPreferences("monitoring_cache", Context.MODE_PRIVATE).getStringSet("workers_" + coin + "_" + address, Set.of());
    }

    /**
     * Runs the service once and waits until it has stored the new state of the ETH workers and,
     * unless etcOnline is null, of the ETC worker etc1.
     */
    private void monitor(String ethMiner, Boolean etcOnline, String... snapshot) throws Exception {
        setPoolState(poolState(ethMiner, etcOnline == null ? null : miner(worker("etc1", etcOnline ? 30 : 7200, 100000000))).replace(ETC_ADDRESS, mEtcAddress));
        Robolectric.buildService(MonitoringService.class).create().get().onHandleIntent(new Intent());
        Set<String> etc = etcOnline == null ? Set.of() : Set.of((etcOnline ? "1" : "0") + "etc1");
        idleUntil(() -> snapshot("ETH", ETH_ADDRESS).equals(Set.of(snapshot)) && snapshot("ETC", mEtcAddress).equals(etc));
    }

    private List<String> posted() {
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            texts.add(n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        return texts;
    }

    @Test
    public void runsCompareWorkersWithTheLastRunAndNotifyTheChanges() throws Exception {
        startPool(poolState(null, null));
        PermanentStorage.getInstance().setETHAccount(ETH_ADDRESS);
        PermanentStorage.getInstance().setETCAccount(ETC_ADDRESS);

        monitor(eth(true, true, true), true, "1rig1", "1rig2", "1rig3");
        assertEquals(0, InternalNotificationManager.getAll(mApp).length);
        assertEquals(List.of(), posted());

        monitor(eth(false, true, true), false, "0rig1", "1rig2", "1rig3");
        idleUntil(() -> posted().size() == 2);
        assertTrue(posted().containsAll(List.of("Ethereum: Worker rig1 went offline", "Ethereum Classic: Worker etc1 went offline")));
        InternalNotification notice = InternalNotificationManager.getAll(mApp)[0];
        assertEquals(InternalNotification.Type.WORKER_OFFLINE, notice.getType());
        Notification tapped = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2001);
        Intent opens = shadowOf(tapped.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(2001, opens.getIntExtra("notification_id", 0));

        monitor(eth(false, false, false), true, "0rig1", "0rig2", "0rig3");
        idleUntil(() -> posted().contains("Ethereum: 2 Workers went offline"));

        monitor(eth(true, false, false), true, "1rig1", "0rig2", "0rig3");
        idleUntil(() -> posted().contains("Ethereum: Worker rig1 came back online"));
        assertEquals(InternalNotification.Type.WORKER_ONLINE, InternalNotificationManager.getAll(mApp)[0].getType());
    }

    @Test
    public void oneAddressOnBothCoinsKeepsASnapshotPerCoin() throws Exception {
        startPool(poolState(null, null));
        mEtcAddress = ETH_ADDRESS;
        PermanentStorage.getInstance().setETHAccount(ETH_ADDRESS);
        PermanentStorage.getInstance().setETCAccount(ETH_ADDRESS);

        monitor(eth(true), true, "1rig1");
        monitor(eth(false), false, "0rig1");
        assertEquals(2, InternalNotificationManager.getAll(mApp).length);
        assertTrue(posted().containsAll(List.of("Ethereum: Worker rig1 went offline", "Ethereum Classic: Worker etc1 went offline")));
    }

    @Test
    public void withTheOfflineSwitchOffTheNoticeIsStoredAndNothingPosted() throws Exception {
        startPool(poolState(null, null));
        PermanentStorage.getInstance().setETHAccount(ETH_ADDRESS);
        PermanentStorage.getInstance().setSettingNotifWorkerOffline(false);

        monitor(eth(true), null, "1rig1");
        monitor(eth(false), null, "0rig1");

        assertEquals("rig1", InternalNotificationManager.getAll(mApp)[0].getWorkerId());
        assertEquals(List.of(), posted());
    }
}
