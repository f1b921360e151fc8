/*
 * Runs the periodic background check of the miner's workers and raises notifications when their
 * online state changes. Each intent the service handles triggers processRequest, which loads the
 * ETH and ETC accounts and asks an EthermineApi instance for each one to fetch general info, with
 * this service as the listener. Results come back through onGeneralInfoRequestComplete, which
 * passes only answers for those two accounts to processResponse. That method compares the fresh
 * worker list with a per-account snapshot kept in a private SharedPreferences file. It hands
 * changed workers to notifyWorkerOffline and notifyWorkerOnline, then saves the new snapshot.
 */
package in.zalrelin.android.ethermine.core.background;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import in.zalrelin.android.commons.log.Logger;
import in.zalrelin.android.ethermine.R;
import in.zalrelin.android.ethermine.core.EthermineApi;
import in.zalrelin.android.ethermine.core.InternalNotificationManager;
import in.zalrelin.android.ethermine.core.PermanentStorage;
import in.zalrelin.android.ethermine.core.models.Account;
import in.zalrelin.android.ethermine.core.models.GeneralInfo;
import in.zalrelin.android.ethermine.core.models.Homepage;
import in.zalrelin.android.ethermine.core.models.InternalNotification;
import in.zalrelin.android.ethermine.core.models.Worker;
import in.zalrelin.android.ethermine.ui.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MonitoringService extends IntentService implements EthermineApi.EventListener {

    private static final String TAG = "MonitoringService";
    /**
     * Private preferences file that holds one string set of encoded workers per account;
     * WorkerLite defines the encoding.
     */
    private static final String SHARED_PREFERENCES_FILE_NAME = "monitoring_cache";

    /**
     * These are the accounts of the current request. The listener compares responses against them
     * by reference and ignores any other Account object.
     */
    private Account ethereumAccount;
    private Account ethereumClassicAccount;

    public MonitoringService() {
        super("MonitoringService");
    }

    /**
     * IntentService calls this on its own worker thread, one intent at a time. A null intent is
     * only logged.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) {
            Logger.d("Service", "WTF!!! Received null intent");
        } else {
            Logger.d(TAG, "Received new intent");
            processRequest();
        }
    }

    private void processRequest() {
        // Storage is initialized before use so the account and setting getters below have an
        // instance.
        PermanentStorage.initialize(this);
        PermanentStorage ps = PermanentStorage.getInstance();

        ethereumAccount = ps.getETHAccount();
        // getNewInstance may return null, and then that currency is skipped. Each currency reports
        // back separately through the listener.
        EthermineApi ETHApi = EthermineApi.getNewInstance(ethereumAccount);
        if (ETHApi != null) {
            ETHApi.registerEventListener(this);
            ETHApi.requestGeneralInfo(true);
        }
        ethereumClassicAccount = ps.getETCAccount();
        EthermineApi ETCApi = EthermineApi.getNewInstance(ethereumClassicAccount);
        if (ETCApi != null) {
            ETCApi.registerEventListener(this);
            ETCApi.requestGeneralInfo(true);
        }
    }

    private void processResponse(Account account, GeneralInfo generalInfo) {

        // A set of compact worker states is built for the comparison. An empty list is treated as
        // a bad response and leaves the saved snapshot untouched. This keeps the next good
        // response from reporting every worker as new.
        Set<WorkerLite> newWorkers = new HashSet<>();
        for (Worker w : generalInfo.getWorkers()) newWorkers.add(new WorkerLite(w));

        if (newWorkers.size() == 0) {
            Logger.d(TAG, account.getType(), "Skipping Processing [INVALID_RESPONSE]");
        } else {
            Logger.d(TAG, account.getType(), "ONLINE:", generalInfo.getOnlineWorkersCount());
            Logger.d(TAG, account.getType(), "OFFLINE:", generalInfo.getOfflineWorkersCount());

            // The key is built per currency and address, for example "workers_ETH_" followed by
            // the wallet address.
            String key = "workers_" + account.getCurrencyCode() + "_" + account.getAddress();
            SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, MODE_PRIVATE);

            // On the first run for an account there is nothing to compare with, so it only saves
            // the snapshot and sends no notifications.
            if (sp.contains(key)) {
                Map<String, WorkerLite> oldWorkers = new HashMap<>();
                for (String s : sp.getStringSet(key, new HashSet<String>())) {
                    WorkerLite wl = new WorkerLite(s);
                    oldWorkers.put(wl.Id, wl);
                }
                Set<String> offline = new HashSet<>();
                Set<String> online = new HashSet<>();
                // A worker counts as changed if it is new to the snapshot or its online flag
                // flipped. For example, old "0rig1" and new "1rig1" puts rig1 in the online set.
                // Workers that disappeared from the response are not reported.
                for (WorkerLite w : newWorkers) {
                    if (!oldWorkers.containsKey(w.Id) || oldWorkers.get(w.Id).IsOnline != w.IsOnline) {
                        if (w.IsOnline) online.add(w.Id);
                        else offline.add(w.Id);
                    }
                }
                // Offline changes are reported before online ones, and each call does nothing for
                // an empty array.
                notifyWorkerOffline(account, offline.toArray(new String[offline.size()]));
                notifyWorkerOnline(account, online.toArray(new String[online.size()]));
            }
            Set<String> workers = new HashSet<>();
            for (WorkerLite w : newWorkers) workers.add(w.toString());
            // The snapshot is rewritten on every valid response, keyed per currency and address.
            sp.edit().putStringSet(key, workers).apply();
        }
    }

    @SuppressLint("DefaultLocale")
    private void notifyWorkerOnline(Account account, String[] workers) {
        // Online and offline alerts use the account id plus 1000 and plus 2000, so an account can
        // show one of each at a time. A later alert of the same kind replaces the earlier one.
        int notificationId = (int) account.getId() + 1000;

        if (workers.length != 0) {
            List<InternalNotification> notifications = new ArrayList<>();
            for (String wid: workers) {
                notifications.add(new InternalNotification(InternalNotification.Type.WORKER_ONLINE, wid, account.getDisplayName(), System.currentTimeMillis()));
            }
            // Entries go into the in-app notification list even when the setting below turns the
            // system notification off.
            InternalNotificationManager.add(this, notifications);

            if (!PermanentStorage.getInstance().getSettingNotifWorkerOnline()) return;

            String message;
            // A single worker is named by id; otherwise only the count is shown, so 3 workers give
            // "3 Workers came back online".
            if (workers.length == 1) {
                message = String.format("Worker %s came back online", workers[0]);
            } else {
                message = String.format("%d Workers came back online", workers.length);
            }

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("notification_id", notificationId);
            // The action is set to the notification id so that intents for online and offline
            // alerts are not equal and keep separate PendingIntents. FLAG_UPDATE_CURRENT then
            // refreshes the extras of an existing one.
            intent.setAction("" + notificationId);
            intent.putExtra("workers", workers);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setContentIntent(PendingIntent.getActivity(this, 2000, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notif_ok))
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentTitle(account.getDisplayName())
                    .setSmallIcon(R.drawable.ic_notif_small)
                    .setVibrate(new long[] {1000})
                    .setContentText(message);

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, mBuilder.build());
        }
    }
    @SuppressLint("DefaultLocale")
    private void notifyWorkerOffline(Account account, String[] workers) {
        // Mirrors notifyWorkerOnline, but uses the offline setting, the warning icon and id +
        // 2000.
        int notificationId = (int) account.getId() + 2000;

        if (workers.length != 0) {
            List<InternalNotification> notifications = new ArrayList<>();
            for (String wid: workers) {
                notifications.add(new InternalNotification(InternalNotification.Type.WORKER_OFFLINE, wid, account.getDisplayName(), System.currentTimeMillis()));
            }
            InternalNotificationManager.add(this, notifications);

            // When the offline setting is off, only the system notification is skipped; the in-app
            // entries above are already stored.
            if (!PermanentStorage.getInstance().getSettingNotifWorkerOffline()) return;

            String message;
            if (workers.length == 1) {
                message = String.format("Worker %s went offline", workers[0]);
            } else {
                message = String.format("%d Workers went offline", workers.length);
            }

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("notification_id", notificationId);
            intent.setAction("" + notificationId);
            intent.putExtra("workers", workers);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setContentIntent(PendingIntent.getActivity(this, 2000, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notif_warn))
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentTitle(account.getDisplayName())
                    .setSmallIcon(R.drawable.ic_notif_small)
                    .setVibrate(new long[] {1000})
                    .setContentText(message);

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, mBuilder.build());
        }
    }

    //region Api Listener
    @Override
    public void onHomepageRequestComplete(Account account, Homepage homepage, Exception exception) {
    }

    @Override
    public void onGeneralInfoRequestComplete(Account account, GeneralInfo generalInfo, Exception exception) {
        // This is a reference comparison, not equals, so only the exact Account objects loaded in
        // processRequest are handled. Failures are logged and leave the snapshot unchanged.
        if (ethereumAccount == account || ethereumClassicAccount == account) {
            if (exception != null) {
                Logger.w(TAG, "Background call failed", exception);
            } else {
                processResponse(account, generalInfo);
            }
        }
    }
    //endregion

    private class WorkerLite {
        /**
         * Compact worker state stored in preferences as one string: "1" or "0" for online,
         * followed by the id. For example, an online worker rig1 is stored as "1rig1".
         */
        String Id;
        boolean IsOnline;

        WorkerLite(Worker worker) {
            Id = worker.getId();
            IsOnline = worker.isOnline();
        }

        /**
         * Reverses toString: the first character gives the flag and the rest is the id, so an id
         * that starts with a digit still survives the round trip.
         */
        WorkerLite(String workerString) {
            IsOnline = workerString.startsWith("1");
            Id = workerString.substring(1);
        }

        @Override
        public String toString() {
            return String.format("%s%s", IsOnline ? "1" : "0", Id);
        }
    }
}
