/*
 * Drives the payments page, pager index 2, of MainActivity against pool states served by
 * AppHarness and checks what it renders. Each test sets the pool state and the stored account
 * before startMain, so the page finds both when it first loads. A later setPoolState shows only
 * after the page is refreshed. The tests cover an ETH account's balance, payout row, estimates and
 * rounds chart, a payout tap gated by the payment-tracker setting, and an ETC account, for which
 * estimates are not offered.
 */
package in.zalrelin.android.ethermine.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.text.SimpleDateFormat;

import in.zalrelin.android.ethermine.AppHarness;
import in.zalrelin.android.ethermine.R;
import in.zalrelin.android.ethermine.core.EthermineApi;
import in.zalrelin.android.ethermine.core.PermanentStorage;
import in.zalrelin.android.ethermine.ui.MainActivity;

import org.junit.Test;

public class PaymentsTest extends AppHarness {

    @Test
    public void showsBalancePayoutsEstimatesAndRoundsChart() throws Exception {
        startPool(poolState(miner(worker("rig1", 30, 100000000)), null));
        PermanentStorage.getInstance().setETHAccount(ETH_ADDRESS);
        MainActivity main = startMain(new Intent());
        View payments = page(main, 2);

        assertEquals("0.1000000", text(payments, R.id.lblUnpaidValue));
        assertEquals("ETH", text(payments, R.id.lblHeaderCurrencyCode));
        ListView list = payments.findViewById(R.id.lstMain);
        // Payout rows arrive asynchronously, so the test idles until exactly one row is laid out
        // before reading it.
        idleUntil(() -> list.getChildCount() == 1);
        View payout = list.getChildAt(0);
        assertEquals("0.40000", text(payout, R.id.lblAmount));
        assertEquals("50 ➔ 90", text(payout, R.id.lblDescription));
        // Paid an hour ago, as the pool said it.
        long paidOn = EthermineApi.getCachedInstance(PermanentStorage.getInstance().getETHAccount())
                .getGeneralInfo().getPayouts()[0].getTimestamp();
        // The payout time is taken from the cached API response. It must lie one hour before now,
        // within 10000 ms to allow for the test's own running time.
        assertEquals(3600000, System.currentTimeMillis() - paidOn, 10000);
        // The expected strings are formatted from that same timestamp in the default locale and
        // time zone, so they match wherever the test runs.
        assertEquals(new SimpleDateFormat("MMM dd, y").format(paidOn), text(payout, R.id.lblDate));
        assertEquals(new SimpleDateFormat("hh:mm a").format(paidOn), text(payout, R.id.lblTime));

        // 100 MH/s at 1e-13 coin per H/s and minute, 2000 USD and 0.05 BTC a coin.
        assertEquals("0.00001", text(payments, R.id.lblZec1));
        // 1e8 H/s times 1e-13 gives 1e-5 coin a minute, shown as 0.00001. At 2000 USD that is 0.02
        // a minute, 1.2 an hour (x60), 28.8 a day (x24), 201.6 a week (x7) and 864 for 30 days.
        assertEquals("0.02", text(payments, R.id.lblUsd1));
        assertEquals("1.2", text(payments, R.id.lblUsd2));
        assertEquals("28.8", text(payments, R.id.lblUsd3));
        assertEquals("201.6", text(payments, R.id.lblUsd4));
        assertEquals("864", text(payments, R.id.lblUsd5));
        assertEquals(View.VISIBLE, payments.findViewById(R.id.pnlEstimatedPayouts).getVisibility());

        // The estimates' Refresh fetches again.
        setPoolState(poolState(miner(worker("rig1", 30, 200000000)), null));
        // Doubling the hashrate to 200 MH/s makes the per-minute estimate 0.00002. The loader must
        // show right after the click, before any idling, and be gone once the new value is in.
        payments.findViewById(R.id.cmdRefresh).performClick();
        assertEquals(View.VISIBLE, payments.findViewById(R.id.lblEstimationLoader).getVisibility());
        idleUntil(() -> text(payments, R.id.lblZec1).equals("0.00002"));
        assertEquals(View.GONE, payments.findViewById(R.id.lblEstimationLoader).getVisibility());

        payments.findViewById(R.id.cmdSwitchView).performClick();
        assertEquals(View.VISIBLE, payments.findViewById(R.id.pnlCharts).getVisibility());
        assertEquals(View.GONE, payments.findViewById(R.id.pnlPayments).getVisibility());
        View rounds = payments.findViewById(R.id.lineChart);
        // The chart maps every tap to its lowest x while it has no width, so the tap waits for
        // layout.
        idleUntil(() -> rounds.getWidth() > 0);
        tap(rounds, 1f);
        assertEquals("Round Id: 7", text(payments, R.id.lblLegendTitle));
        assertEquals("■ 300", text(payments, R.id.lblLegendWork));
        assertEquals("■ 0.30000", text(payments, R.id.lblLegendAmount));
        payments.findViewById(R.id.cmdSwitchView).performClick();
        assertEquals(View.VISIBLE, payments.findViewById(R.id.pnlPayments).getVisibility());
    }

    @Test
    public void payoutTapOpensTransactionOnlyWithPaymentTrackerOn() throws Exception {
        startPool(poolState(miner(worker("rig1", 30, 100000000)), null));
        PermanentStorage.getInstance().setETHAccount(ETH_ADDRESS);
        MainActivity main = startMain(new Intent());
        ListView list = page(main, 2).findViewById(R.id.lstMain);
        idleUntil(() -> list.getChildCount() == 1);

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://etherchain.org/tx/0xfeed", browser.getDataString());

        PermanentStorage.getInstance().setSettingPaymentTrackerEnabled(false);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // getNextStartedActivity removes the intent it returns, so null means the second click
        // started nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void etcEstimatesAreNotSupported() throws Exception {
        startPool(poolState(null, miner(worker("etc1", 30, 100000000))));
        PermanentStorage.getInstance().setETCAccount(ETC_ADDRESS);
        View payments = page(startMain(new Intent()), 2);

        assertEquals("ETC", text(payments, R.id.lblHeaderCurrencyCode));
        assertEquals(View.VISIBLE, payments.findViewById(R.id.lblNotSupported).getVisibility());
        assertEquals(View.INVISIBLE, payments.findViewById(R.id.pnlEstimatedPayouts).getVisibility());
    }
}
