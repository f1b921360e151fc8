/*
 * Robolectric tests of the main screen's menu actions, of how it reacts to results coming back
 * from settings, and of how it opens from a notification intent. Each test loads fake pool data
 * through startPool or setPoolState, stores one or two accounts in PermanentStorage, then starts
 * MainActivity and reads its three ViewPager pages. Settings is driven by hand: openSettings
 * builds the activity that main asked for, and returnFromSettings hands its result back. Those two
 * must be called in that order around any settings change.
 */
package in.zalrelin.android.ethermine.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import billing.Billing;

import com.github.mikephil.charting.charts.LineChart;

import in.zalrelin.android.ethermine.AppHarness;
import in.zalrelin.android.ethermine.R;
import in.zalrelin.android.ethermine.core.PermanentStorage;
import in.zalrelin.android.ethermine.core.models.Account;
import in.zalrelin.android.ethermine.ui.fragments.Pages;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

public class MainActivityTest extends AppHarness {

    /**
     * A PopupMenu anchored on the pager serves only as a source of an empty Menu. Running both
     * create and prepare applies the visibility choices made in onPrepareOptionsMenu, which the
     * switch-account checks read.
     */
    private static Menu preparedMenu(MainActivity main) {
        Menu menu = new PopupMenu(main, main.findViewById(R.id.pager)).getMenu();
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Worker hashrates are given in H/s and shown in Mh/s with two decimals, so 100000000 reads
     * back here as "100.00".
     */
    private static String currentHashrate(MainActivity main) {
        return text(page(main, 0).findViewById(R.id.kpiCurrent), R.id.lblValue);
    }

    @Test
    public void refreshForcesNewFetchesAndIsReported() throws Exception {
        startPool(poolState(miner(worker("rig1", 30, 100000000)), null));
        PermanentStorage.getInstance().setETHAccount(ETH_ADDRESS);
        MainActivity main = startMain(new Intent());
        assertEquals("100.00", currentHashrate(main));

        // The new state gives rig1 a second sample of 250000000 H/s. Refresh must fetch again for
        // the current KPI to move from "100.00" to "250.00".
        setPoolState(poolState(miner(worker("rig1", 30, 100000000, 250000000)), null));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        idleUntil(() -> currentHashrate(main).equals("250.00"));
        // The miner page was fetched again too: its chart now has the second sample.
        LineChart chart = page(main, 0).findViewById(R.id.lineChart);
        assertEquals(2, chart.getData().getDataSets().get(0).getEntries().size());
        // Analytics events show up in the log under the FirebaseAnalytics tag, so the refresh
        // click is checked by message prefix.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("event kb_clk_refresh_home")));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_notifications));
        assertEquals(NotificationsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchAccountIsShownWithBothAccountsAndHandsThePagesTheOther() throws Exception {
        startPool(poolState(miner(worker("rig1", 30, 100000000)), miner(worker("etc1", 30, 300000000))));
        PermanentStorage ps = PermanentStorage.getInstance();
        ps.setETHAccount(ETH_ADDRESS);
        MainActivity single = startMain(new Intent());
        // With only the Ethereum account stored, the prepared menu hides the switch item.
        assertFalse(preparedMenu(single).findItem(R.id.action_switch_account).isVisible());

        Account etc = ps.setETCAccount(ETC_ADDRESS);
        MainActivity main = startMain(new Intent());
        // A MainActivity started after both accounts are stored shows the switch item, and
        // selecting it is what retargets the pages.
        assertTrue(preparedMenu(main).findItem(R.id.action_switch_account).isVisible());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_switch_account));

        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Switching gives each of the three pages the stored ETC account. Its 300000000 H/s worker
        // then reads "300.00", and the payments page header shows the ETC currency code.
        for (int page = 0; page < 3; page++) assertEquals(etc, Pages.accountOf(pager, page));
        idleUntil(() -> currentHashrate(main).equals("300.00") && text(page(main, 2), R.id.lblHeaderCurrencyCode).equals("ETC"));
    }

    private static SettingsActivity openSettings(MainActivity main) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        // Settings is started for a result, so its intent is taken from the started-for-result
        // record and used to build the SettingsActivity by hand.
        Intent settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
    }

    private static void returnFromSettings(MainActivity main, SettingsActivity settings) {
        ShadowActivity shadow = shadowOf(settings);
        // Settings must have finished on its own before its result code and intent are passed
        // back. The request intent names SettingsActivity so Robolectric can match it to the
        // pending request and call main's onActivityResult.
        assertTrue(settings.isFinishing());
        shadowOf(main).receiveResult(new Intent(main, SettingsActivity.class), shadow.getResultCode(), shadow.getResultIntent());
    }

    private static void removeAds(MainActivity main) {
        SettingsActivity settings = openSettings(main);
        // Clicking remove ads finishes settings with a result that asks main to start the premium
        // purchase.
        settings.findViewById(R.id.prefRemoveAds).performClick();
        returnFromSettings(main, settings);
    }

    @Test
    public void removeAdsPurchaseAnswersUnpaidAndOnlyAPaidAnswerSetsPremium() throws Exception {
        startPool(poolState(miner(worker("rig1", 30, 100000000)), null));
        PermanentStorage.getInstance().setETHAccount(ETH_ADDRESS);
        MainActivity main = startMain(new Intent());

        removeAds(main);
        // With no paid answer queued, the purchase logs as unpaid under the Billing tag. Premium
        // stays off, and a freshly opened settings screen still shows the remove-ads row.
        assertEquals("purchase premium: unpaid", ShadowLog.getLogsForTag("Billing").get(0).msg);
        assertFalse(PermanentStorage.getInstance().getConfigIsPremium());
        assertEquals(View.VISIBLE, openSettings(main).findViewById(R.id.prefRemoveAds).getVisibility());

        // Only after Billing.answerNextPurchasePaid does the same flow set premium, after which
        // settings hides the row.
        Billing.answerNextPurchasePaid();
        removeAds(main);
        assertTrue(PermanentStorage.getInstance().getConfigIsPremium());
        assertEquals(View.GONE, openSettings(main).findViewById(R.id.prefRemoveAds).getVisibility());
    }

    @Test
    public void deletingBothAccountsInSettingsBringsLogin() throws Exception {
        startPool(poolState(miner(worker("rig1", 30, 100000000)), miner(worker("etc1", 30, 300000000))));
        PermanentStorage.getInstance().setETHAccount(ETH_ADDRESS);
        PermanentStorage.getInstance().setETCAccount(ETC_ADDRESS);
        MainActivity main = startMain(new Intent());

        SettingsActivity settings = openSettings(main);
        // Setting an empty address deletes that account. Once both are gone, settings finishes by
        // itself, and main starts InitActivity and finishes.
        for (int row : new int[] {R.id.prefEthereumAccount, R.id.prefEthereumClassicAccount}) SettingsTest.setAddress(settings, row, "");
        returnFromSettings(main, settings);

        assertEquals(InitActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void deletingTheShownAccountHandsThePagesTheOtherCoinsAccountOfTheSameAddress() throws Exception {
        // Replacing ETC_ADDRESS with ETH_ADDRESS in the pool data serves the ETC miner under the
        // address that both accounts now share.
        startPool(poolState(miner(worker("rig1", 30, 100000000)), miner(worker("etc1", 30, 300000000))).replace(ETC_ADDRESS, ETH_ADDRESS));
        PermanentStorage.getInstance().setETHAccount(ETH_ADDRESS);
        PermanentStorage.getInstance().setETCAccount(ETH_ADDRESS);
        MainActivity main = startMain(new Intent());

        SettingsActivity settings = openSettings(main);
        SettingsTest.setAddress(settings, R.id.prefEthereumAccount, "");
        // Deleting one account leaves the other in place, so settings stays open and is closed
        // here with back.
        settings.onBackPressed();
        returnFromSettings(main, settings);

        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // All three pages move to the Ethereum Classic account of the same address, whose worker
        // shows "300.00".
        for (int page = 0; page < 3; page++) assertEquals(Account.Type.ETHEREUM_CLASSIC, Pages.accountOf(pager, page).getType());
        idleUntil(() -> currentHashrate(main).equals("300.00"));
    }

    @Test
    public void workerNotificationOpensWorkersOfItsAccount() throws Exception {
        startPool(poolState(miner(worker("rig1", 30, 100000000)), miner(worker("etc1", 30, 300000000))));
        PermanentStorage.getInstance().setETHAccount(ETH_ADDRESS);
        Account etc = PermanentStorage.getInstance().setETCAccount(ETC_ADDRESS);
        // The action, notification_id and workers extra are shaped like a worker notification
        // naming the ETC worker etc1.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction("2002").putExtra("notification_id", 2002).putExtra("workers", new String[] {"etc1"});

        MainActivity main = startMain(intent);

        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Main opens on page 1, the worker page, bound to the ETC account. idleUntil waits for the
        // worker row to be filled before its name is read.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(etc, Pages.accountOf(pager, 1));
        idleUntil(() -> page(main, 1).findViewById(R.id.lblWorkerName) != null);
        assertEquals("etc1", text(page(main, 1), R.id.lblWorkerName));
    }
}
