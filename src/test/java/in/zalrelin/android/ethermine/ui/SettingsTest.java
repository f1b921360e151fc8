/*
 * Robolectric tests of the settings screen. Each row is driven by clicking it and filling the
 * popup it opens, then both the stored PermanentStorage value and the row's description text are
 * checked. Monitoring changes are also checked through the alarm they schedule and through a
 * forced refetch by the cached EthermineApi. Page defaults are checked through a MainActivity
 * started afterwards. setAddress is shared with MainActivityTest, which uses it to delete
 * accounts.
 */
package in.zalrelin.android.ethermine.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.Switch;

import in.zalrelin.android.ethermine.AppHarness;
import in.zalrelin.android.ethermine.R;
import in.zalrelin.android.ethermine.core.EthermineApi;
import in.zalrelin.android.ethermine.core.PermanentStorage;
import in.zalrelin.android.ethermine.core.models.Account;
import in.zalrelin.android.ethermine.core.models.GeneralInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class SettingsTest extends AppHarness {

    private static PermanentStorage storage() {
        return PermanentStorage.getInstance();
    }

    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static String description(SettingsActivity settings, int row) {
        return text(settings.findViewById(row), R.id.lblDescription);
    }

    /**
     * Clicking an account row must show the poAccount popup. OK stores the typed text, and an
     * empty text deletes that account.
     */
    static void setAddress(SettingsActivity settings, int row, String address) {
        settings.findViewById(row).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.poAccount).getVisibility());
        ((EditText) settings.findViewById(R.id.txtAddress)).setText(address);
        settings.findViewById(R.id.poAccount).findViewById(R.id.cmdOk).performClick();
    }

    /**
     * Radio buttons are found by their tag, which is also the value that gets stored. A choice
     * closes the popup at once, with no OK step.
     */
    private static void choose(SettingsActivity settings, int row, int popup, String tag) {
        settings.findViewById(row).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(popup).getVisibility());
        ((RadioGroup) settings.findViewById(popup).findViewById(R.id.radioGroup)).findViewWithTag(tag).performClick();
        assertEquals(View.GONE, settings.findViewById(popup).getVisibility());
    }

    /**
     * Matches the full analytics log line, so the parameter map's key order and values must match
     * as well.
     */
    private static boolean reported(String event) {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.equals("event " + event));
    }

    @Test
    public void accountPopupSetsReplacesAndDeletesAddresses() {
        storage().setETHAccount("e1");
        SettingsActivity settings = open();
        assertEquals("e1", description(settings, R.id.prefEthereumAccount));
        assertEquals("Account not configured", description(settings, R.id.prefEthereumClassicAccount));

        // Surrounding spaces and the 0x prefix are removed, so " 0xc2 " is stored and shown as
        // "c2".
        setAddress(settings, R.id.prefEthereumClassicAccount, " 0xc2 ");
        assertEquals("c2", storage().getETCAccount().getAddress());
        assertEquals("c2", description(settings, R.id.prefEthereumClassicAccount));
        setAddress(settings, R.id.prefEthereumAccount, "0xe3");
        assertEquals("e3", description(settings, R.id.prefEthereumAccount));
        // Deleting Ethereum while Ethereum Classic remains leaves settings open.
        setAddress(settings, R.id.prefEthereumAccount, "");
        assertNull(storage().getETHAccount());
        assertEquals("Account not configured", description(settings, R.id.prefEthereumAccount));
        assertFalse(settings.isFinishing());
    }

    @Test
    public void monitoringRowsStoreSwitchesIntervalAndOfflineCriteria() throws Exception {
        startPool(poolState(miner(worker("rig1", 600, 100000000)), null));
        Account eth = storage().setETHAccount(ETH_ADDRESS);
        SettingsActivity settings = open();

        // Both switches start on. The online row toggles from a click anywhere on the row, the
        // offline row from its switch, and the switch's checked state follows the stored value.
        settings.findViewById(R.id.prefNotifyOnline).performClick();
        assertFalse(storage().getSettingNotifWorkerOnline());
        settings.findViewById(R.id.prefNotifyOffline).findViewById(R.id.swTitle).performClick();
        assertFalse(storage().getSettingNotifWorkerOffline());
        assertFalse(((Switch) settings.findViewById(R.id.prefNotifyOffline).findViewById(R.id.swTitle)).isChecked());

        // Choosing 30 stores 30 minutes and schedules a repeating alarm of 30 × 60000 = 1800000
        // ms.
        choose(settings, R.id.prefBackgroundCheckInterval, R.id.poRefreshInterval, "30");
        assertEquals(30, storage().getSettingBackgroundMonitoringInterval());
        assertEquals("After every 30 minutes", description(settings, R.id.prefBackgroundCheckInterval));
        AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
        assertEquals(30 * 60000, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
        assertTrue(reported("kb_config_change {key=bg_check_interval, val=30}"));
        // Choosing 0 turns background checking off.
        choose(settings, R.id.prefBackgroundCheckInterval, R.id.poRefreshInterval, "0");
        assertEquals("Background check disabled", description(settings, R.id.prefBackgroundCheckInterval));

        // rig1 last shared 10 minutes ago: online with a 15 minute criterion, offline with 5.
        EthermineApi api = EthermineApi.getCachedInstance(eth);
        // Each entry holds hours, minutes and the expected stored delay in minutes. 0 h 15 min
        // stores 15, 0 h 3 min stores 5, and 1 h 30 min stores 90.
        int[][] criteria = {{0, 15, 15}, {0, 3, 5}, {1, 30, 90}};
        boolean[] online = {true, false, true};
        for (int i = 0; i < criteria.length; i++) {
            settings.findViewById(R.id.prefOfflineDetectionCriteria).performClick();
            ((NumberPicker) settings.findViewById(R.id.npHours)).setValue(criteria[i][0]);
            ((NumberPicker) settings.findViewById(R.id.npMinutes)).setValue(criteria[i][1]);
            settings.findViewById(R.id.poOfflineDetection).findViewById(R.id.cmdOk).performClick();
            assertEquals(criteria[i][2], storage().getSettingOfflineDetectionDelay());

            // requestGeneralInfo(true) forces a refetch and replaces the cached info object when
            // it arrives. Waiting for a different reference therefore shows that the new delay was
            // applied.
            GeneralInfo before = api.getGeneralInfo();
            api.requestGeneralInfo(true);
            idleUntil(() -> api.getGeneralInfo() != before);
            // rig1's last share, 600 seconds ago, counts as online against 15 and 90 minutes but
            // offline against 5.
            assertEquals(online[i], api.getGeneralInfo().getWorkers()[0].isOnline());
        }
        // The last delay, 90 minutes, is described in hours and minutes.
        assertEquals("Last share submit time > 1 Hr 30 Min", description(settings, R.id.prefOfflineDetectionCriteria));
    }

    @Test
    public void pageRowsStoreDefaultsThatThePagesOpenWith() throws Exception {
        startPool(poolState(miner(worker("rig1", 30, 100000000)), null));
        storage().setETHAccount(ETH_ADDRESS);
        SettingsActivity settings = open();

        // The WORKERS homepage is described as "Workers History" and makes the overview page open
        // on the A/W chart.
        choose(settings, R.id.prefDefaultHomepage, R.id.poHomepage, "WORKERS");
        assertEquals("Workers History", description(settings, R.id.prefDefaultHomepage));
        assertTrue(reported("kb_config_change {key=default_homepage, val=WORKERS}"));
        choose(settings, R.id.prefDefaultPaymentsPage, R.id.poPayments, "CHARTS");
        assertEquals("Charts View", description(settings, R.id.prefDefaultPaymentsPage));
        // Clicking the row turns payment tracking off from its default of on.
        settings.findViewById(R.id.prefPaymentDetails).performClick();
        assertFalse(storage().getSettingPaymentTrackerEnabled());

        // Started after the choices, the main screen opens its overview on the active-workers
        // chart and its payments page on the charts panel.
        MainActivity main = startMain(new Intent());
        assertEquals("A/W\nHistory", text(page(main, 0), R.id.lblActiveChart));
        assertEquals(View.VISIBLE, page(main, 2).findViewById(R.id.pnlCharts).getVisibility());
        assertEquals(View.GONE, page(main, 2).findViewById(R.id.pnlPayments).getVisibility());
    }

    @Test
    public void rateContactAndAboutRowsStartTheirScreens() {
        SettingsActivity settings = open();
        settings.findViewById(R.id.prefRateThisApp).performClick();
        // Rating first opens the store app's market URI and logs the source.
        assertEquals("market://details?id=in.zalrelin.android.ethermine", shadowOf(settings).getNextStartedActivity().getDataString());
        assertTrue(reported("kb_clk_rating {source=settings}"));

        // With no store app, the store's web page opens instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(settings.getPackageManager()).addActivityIfNotPresent(new ComponentName("browser", "Browser"));
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(settings.getPackageManager()).addIntentFilterForActivity(new ComponentName("browser", "Browser"), web);
        settings.findViewById(R.id.prefRateThisApp).performClick();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=in.zalrelin.android.ethermine"),
                shadowOf(settings).getNextStartedActivity().getData());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        settings.findViewById(R.id.prefGetInTouch).performClick();
        // Contact opens a chooser wrapping a mailto intent whose subject carries the app name and
        // version.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", email.getScheme());
        assertEquals("support@example.com", email.getData().getSchemeSpecificPart());
        assertEquals("Ethermine Monitor(Version: 1.0)", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(reported("kb_clk_contact {}"));

        settings.findViewById(R.id.prefRemoveAds).performClick();
        assertTrue(reported("kb_clk_buy_premium {source=settings}"));
        // Remove ads buys nothing here. It sets a result with launch_premium_payment for
        // MainActivity, and MainActivityTest relies on that result.
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("launch_premium_payment", false));

        // A fresh settings screen is opened because the remove-ads click finishes this one.
        settings = open();
        settings.findViewById(R.id.prefAbout).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
