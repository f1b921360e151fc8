/*
 * Robolectric tests of the overview page, page 0 of MainActivity. They cover its KPI tiles and the
 * hashrate, shares and active-worker charts that the chart selector cycles through. They also
 * cover the legend filled by tapping a chart point, the error panel with retry, and how the shares
 * chart groups samples by hour. Pool data comes from the harness, and sampleMinutes is spliced
 * into its JSON text to set the spacing between samples.
 */
package in.zalrelin.android.ethermine.ui.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;

import in.zalrelin.android.ethermine.AppHarness;
import in.zalrelin.android.ethermine.R;
import in.zalrelin.android.ethermine.core.PermanentStorage;
import in.zalrelin.android.ethermine.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class OverviewTest extends AppHarness {

    /**
     * Reads the value label inside one KPI tile.
     */
    private static String kpi(View overview, int kpi) {
        return text(overview.findViewById(kpi), R.id.lblValue);
    }

    @Test
    public void showsKpisChartsAndTappedPoint() throws Exception {
        // rig1 has samples of 100, 120 and 140 Mh/s, and rig2 has 50 then two zeros, with its last
        // share 7200 seconds ago. The totals of 150, 120 and 140 give a current value of 140.00
        // and an average of 410 / 3 = 136.67.
        startPool(poolState(miner(worker("rig1", 30, 100000000, 120000000, 140000000),
                worker("rig2", 7200, 50000000, 0, 0)), null));
        PermanentStorage.getInstance().setETHAccount(ETH_ADDRESS);
        View overview = page(startMain(new Intent()), 0);

        assertEquals("140.00", kpi(overview, R.id.kpiCurrent));
        assertEquals("Mh/s", text(overview.findViewById(R.id.kpiCurrent), R.id.lblUnit));
        assertEquals("136.67", kpi(overview, R.id.kpiAverage));
        // Tile counts are zero-padded to three digits on each side of the slash.
        assertEquals("001 / 001", kpi(overview, R.id.kpiWorkers));
        assertEquals("060 / 006", kpi(overview, R.id.kpiShares));

        LineChart line = overview.findViewById(R.id.lineChart);
        BarChart bars = overview.findViewById(R.id.barChart);
        assertEquals(View.VISIBLE, line.getVisibility());
        assertEquals(2, line.getData().getDataSets().size());
        // Tapping a point fills the legend with the current and average values, plus a title such
        // as a three-letter month, day, year and 12-hour time.
        tap(line, 1f);
        assertEquals("■ 140.00 Mh/s", text(overview, R.id.lblLegendCurrent));
        assertEquals("■ 136.67 Mh/s", text(overview, R.id.lblLegendAverage));
        assertTrue(text(overview, R.id.lblLegendTitle).matches("\\w{3} \\d{2} \\d{4} \\d{2}:\\d{2} (AM|PM)"));

        // The selector cycles from hashrate to shares to active workers and back to hashrate,
        // swapping which of the line and bar charts is visible.
        overview.findViewById(R.id.cmdChartSelector).performClick();
        assertEquals("Shares\nHistory", text(overview, R.id.lblActiveChart));
        assertEquals(View.VISIBLE, bars.getVisibility());
        assertEquals(View.GONE, line.getVisibility());
        overview.findViewById(R.id.cmdChartSelector).performClick();
        assertEquals("A/W\nHistory", text(overview, R.id.lblActiveChart));
        assertEquals(View.VISIBLE, line.getVisibility());
        // Both workers had a nonzero hashrate in the first sample, so the active-worker line
        // starts at 2. At x = 1, rig2 reads zero and the legend shows 1.
        assertEquals(2f, line.getData().getDataSets().get(0).getEntries().get(0).getY(), 0);
        tap(line, 1f);
        assertEquals("■  AW: 1", text(overview, R.id.lblLegendCurrent));
        overview.findViewById(R.id.cmdChartSelector).performClick();
        assertEquals("H/R\nHistory", text(overview, R.id.lblActiveChart));

        // Each tap on the legend toggles the unofficial API notice.
        overview.findViewById(R.id.pnlLegend).performClick();
        assertEquals(View.VISIBLE, overview.findViewById(R.id.pnlUnofficialApi).getVisibility());
        overview.findViewById(R.id.pnlLegend).performClick();
        assertEquals(View.GONE, overview.findViewById(R.id.pnlUnofficialApi).getVisibility());
    }

    @Test
    public void failedFetchShowsErrorAndRetryFetchesAgain() throws Exception {
        // With no miner data the fetch fails and the error panel shows. After new pool data is
        // set, retry fetches again and the chart replaces the panel.
        startPool(poolState(null, null));
        PermanentStorage.getInstance().setETHAccount(ETH_ADDRESS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View overview = page(main, 0);
        idleUntil(() -> overview.findViewById(R.id.pnlError).getVisibility() == View.VISIBLE);
        assertEquals("Failed to fetch API response. Please try after sometime.", text(overview, R.id.lblErrorMessage));

        setPoolState(poolState(miner(worker("rig1", 30, 100000000)), null));
        overview.findViewById(R.id.cmdRetry).performClick();
        idleUntil(() -> overview.findViewById(R.id.lineChart).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, overview.findViewById(R.id.pnlError).getVisibility());
    }

    @Test
    public void chartSelectorOnAPageWithNoAccountSkipsTheChart() throws Exception {
        startPool(poolState(miner(worker("rig1", 30, 100000000)), null));
        PermanentStorage.getInstance().setETHAccount(ETH_ADDRESS);
        // The fragment is built without any account and added straight to the activity's content
        // view. Switching charts then changes the label but leaves the bar chart hidden.
        OverviewFragment overview = new OverviewFragment();
        startMain(new Intent()).getSupportFragmentManager().beginTransaction().add(android.R.id.content, overview).commitNow();
        overview.getView().findViewById(R.id.cmdChartSelector).performClick();
        assertEquals("Shares\nHistory", text(overview.getView(), R.id.lblActiveChart));
        assertEquals(View.GONE, overview.getView().findViewById(R.id.barChart).getVisibility());
    }

    /**
     * Collects the first stacked value of each bar, the one the legend labels V.
     */
    private static float[] valid(BarChart bars) {
        float[] valid = new float[bars.getData().getDataSets().get(0).getEntries().size()];
        for (int i = 0; i < valid.length; i++) valid[i] = bars.getData().getDataSets().get(0).getEntries().get(i).getYVals()[0];
        return valid;
    }

    @Test
    public void sharesChartSumsSamplesPerHourAndFillsGaps() throws Exception {
        // Samples two hours apart leave every other hour empty.
        startPool(poolState(miner(worker("rig1", 30, 1, 1, 1)).replace("{\"workers\"", "{\"sampleMinutes\": 120, \"workers\""), null));
        // The SHARES homepage makes page 0 open directly on the bar chart.
        PermanentStorage.getInstance().setSettingDefaultHomepage("SHARES");
        PermanentStorage.getInstance().setETHAccount(ETH_ADDRESS);
        MainActivity main = startMain(new Intent());
        BarChart bars = page(main, 0).findViewById(R.id.barChart);
        // Three samples at hours 0, 2 and 4 fill five hourly bars. Each sample adds 10, and the
        // gap hours stay at 0.
        assertArrayEquals(new float[] {10, 0, 10, 0, 10}, valid(bars), 0);
        tap(bars, 0.3f);
        assertEquals("■  V: 0", text(page(main, 0), R.id.lblLegendCurrent));

        // Seven samples 20 minutes apart span three hours, the middle one whole.
        setPoolState(poolState(miner(worker("rig1", 30, 1, 1, 1, 1, 1, 1, 1)).replace("{\"workers\"", "{\"sampleMinutes\": 20, \"workers\""), null));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        // The refresh is done once the bars regroup into three hours.
        idleUntil(() -> valid(bars).length == 3);
        float[] valid = valid(bars);
        // The middle hour holds three whole samples, giving 30. All seven samples sum to 70,
        // however the two edge hours split the other four.
        assertEquals(30, valid[1], 0);
        assertEquals(70, valid[0] + valid[1] + valid[2], 0);
    }
}
