/*
 * Shows mining summary figures and one of three history charts for the account set through
 * BaseFragment. onCreateView binds the views, picks the starting chart from the stored
 * default-homepage setting, styles both charts and zeroes the figures. API callbacks then drive
 * the display: the general-info result fills the four figures, and the homepage result goes to
 * updateActiveChart. updateActiveChart shows a spinner, an error panel or the chart matching
 * mActiveChart, then resets the legend. The selector button cycles mActiveChart and redraws, and
 * tapping a chart point rewrites the legend with that point's values and time; callbacks for any
 * account other than getAccount() are ignored.
 */
package in.zalrelin.android.ethermine.ui.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import in.zalrelin.android.ethermine.R;
import in.zalrelin.android.ethermine.core.PermanentStorage;
import in.zalrelin.android.ethermine.core.models.Account;
import in.zalrelin.android.ethermine.core.models.GeneralInfo;
import in.zalrelin.android.ethermine.core.models.Hashrate;
import in.zalrelin.android.ethermine.core.models.Homepage;
import in.zalrelin.android.ethermine.ui.views.PrimaryKpi;
import in.zalrelin.android.ethermine.ui.views.SecondaryKpi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OverviewFragment extends BaseFragment
    implements OnChartValueSelectedListener {

    /**
     * 3,600,000 ms; the step between consecutive bars of the shares chart, whose keys are hour
     * starts.
     */
    private static final long HOUR_MILLIS = 60 * 60 * 1000;

    /**
     * These stay null until onCreateView runs, yet BaseFragment.setAccount calls
     * resetUserInterface, which is why that method checks kpiCurrent first.
     */
    private PrimaryKpi kpiCurrent;
    private PrimaryKpi kpiAverage ;
    private SecondaryKpi kpiShares;
    private SecondaryKpi kpiWorkers;

    /**
     * The line chart serves both the hashrate and the active-worker history; the bar chart serves
     * only shares. At most one of them is made visible at a time.
     */
    private LineChart mLineChart;
    private BarChart mBarChart;

    private View prgChartLoader;
    private View pnlError;
    private View pnlUnofficialApi;

    private TextView lblActiveChart;
    private TextView lblLegendTitle;
    private TextView lblErrorMessage;
    private TextView lblLegendCurrent;
    private TextView lblLegendAverage;

    /**
     * Holds one of the three CHART_ constants below; it selects the renderer, the legend texts and
     * how onValueSelected casts an entry's data.
     */
    private int mActiveChart = CHART_HR_HISTORY;
    /**
     * Resolved in onCreateView and used for the chart info paint, the current-hashrate line and
     * the worker line.
     */
    private int mAccentColor;
    private static final int CHART_HR_HISTORY = 0;
    private static final int CHART_SHARES_HISTORY = 1;
    private static final int CHART_AW_HISTORY = 2;

    public OverviewFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_overview, container, false);

        kpiCurrent = rootView.findViewById(R.id.kpiCurrent);
        kpiAverage = rootView.findViewById(R.id.kpiAverage);
        kpiShares = rootView.findViewById(R.id.kpiShares);
        kpiWorkers = rootView.findViewById(R.id.kpiWorkers);
        mLineChart = rootView.findViewById(R.id.lineChart);
        mBarChart = rootView.findViewById(R.id.barChart);
        prgChartLoader = rootView.findViewById(R.id.prgChartLoader);
        pnlError = rootView.findViewById(R.id.pnlError);
        pnlUnofficialApi = rootView.findViewById(R.id.pnlUnofficialApi);
        lblActiveChart = rootView.findViewById(R.id.lblActiveChart);
        lblLegendTitle = rootView.findViewById(R.id.lblLegendTitle);
        lblErrorMessage = rootView.findViewById(R.id.lblErrorMessage);
        lblLegendCurrent = rootView.findViewById(R.id.lblLegendCurrent);
        lblLegendAverage = rootView.findViewById(R.id.lblLegendAverage);

        rootView.findViewById(R.id.cmdChartSelector).setOnClickListener(mChartSelectorClickListener);
        rootView.findViewById(R.id.cmdRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-requests the homepage, then redraws with no error. If the request leaves the
                // loader busy, only the spinner shows until onHomepageRequestComplete draws the
                // result.
                if (getApi() != null) {
                    getApi().requestHomepage(false);
                    updateActiveChart();
                }
            }
        });
        pnlUnofficialApi.findViewById(R.id.cmdOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pnlUnofficialApi.setVisibility(View.GONE);
            }
        });

        // Tapping the legend toggles the unofficial-API notice; the notice's own OK button only
        // hides it.
        rootView.findViewById(R.id.pnlLegend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pnlUnofficialApi.getVisibility() == View.VISIBLE)
                    pnlUnofficialApi.setVisibility(View.GONE);
                else
                    pnlUnofficialApi.setVisibility(View.VISIBLE);
            }
        });

        // An unrecognised stored value falls to default, which keeps the hashrate chart and leaves
        // the label as inflated from the layout.
        switch (PermanentStorage.getInstance().getSettingDefaultHomepage()) {
            case "HASHRATE":
                mActiveChart = CHART_HR_HISTORY;
                lblActiveChart.setText("H/R\nHistory");
                break;
            case "WORKERS":
                mActiveChart = CHART_AW_HISTORY;
                lblActiveChart.setText("A/W\nHistory");
                break;
            case "SHARES":
                mActiveChart = CHART_SHARES_HISTORY;
                lblActiveChart.setText("Shares\nHistory");
                break;
            default:
                break;
        }

        // getActivity() is attached while onCreateView runs, so the colour lookup has a context
        // here.
        mAccentColor = ContextCompat.getColor(getActivity(), R.color.colorAccent);

        // Both charts get the same styling. Labels, grid lines, legend and description are all
        // off, and zero viewport offsets let the plot fill the whole view; the info paint colours
        // the no-data text.
        mLineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        mLineChart.getPaint(Chart.PAINT_INFO).setColor(mAccentColor);
        mLineChart.setOnChartValueSelectedListener(this);
        mLineChart.getAxisLeft().setDrawGridLines(false);
        mLineChart.getAxisLeft().setDrawAxisLine(false);
        mLineChart.getAxisRight().setDrawLabels(false);
        mLineChart.getXAxis().setDrawGridLines(false);
        mLineChart.getAxisLeft().setDrawLabels(false);
        mLineChart.setViewPortOffsets(0, 0, 0, 0);
        mLineChart.getXAxis().setDrawLabels(false);
        mLineChart.getLegend().setEnabled(false);
        mLineChart.setDrawGridBackground(false);
        mLineChart.getDescription().setText("");

        mBarChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        mBarChart.getPaint(Chart.PAINT_INFO).setColor(mAccentColor);
        mBarChart.setOnChartValueSelectedListener(this);
        mBarChart.getAxisLeft().setDrawGridLines(false);
        mBarChart.getAxisLeft().setDrawAxisLine(false);
        mBarChart.getAxisRight().setDrawLabels(false);
        mBarChart.getXAxis().setDrawGridLines(false);
        mBarChart.getAxisLeft().setDrawLabels(false);
        mBarChart.setViewPortOffsets(0, 0, 0, 0);
        mBarChart.getXAxis().setDrawLabels(false);
        mBarChart.getLegend().setEnabled(false);
        mBarChart.setDrawGridBackground(false);
        mBarChart.getDescription().setText("");

        // Called after the views are bound; earlier calls made from setAccount did nothing because
        // kpiCurrent was still null.
        resetUserInterface();

        return rootView;
    }

    @Override
    public void resetUserInterface() {
        if (kpiCurrent != null) {
            kpiCurrent.setUnit("kH/s");
            kpiCurrent.setValue(0.0);

            kpiAverage.setUnit("kH/s");
            kpiAverage.setValue(0.0);

            // The placeholder mirrors the three-digit, zero-padded "a / b" format written by
            // onGeneralInfoRequestComplete.
            kpiShares.setValue("000 / 000");
            kpiWorkers.setValue("000 / 000");
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onGeneralInfoRequestComplete(Account account, GeneralInfo data, Exception ex) {
        // Only a successful result for the current account is applied; on an error the figures
        // keep their previous values.
        if (ex == null && account.equals(getAccount())) {
            kpiCurrent.setUnit(data.getCurrentHashrate().getUnit());
            kpiAverage.setUnit(data.getAverageHashrate().getUnit());
            kpiCurrent.setValue(data.getCurrentHashrate().getHashrate());
            kpiAverage.setValue(data.getAverageHashrate().getHashrate());
            // "%3d" pads to three characters with spaces, and replace turns those into zeros. For
            // example, 7 becomes "  7" and then "007", while 1234 stays "1234".
            kpiWorkers.setValue(
                String.format("%3d", data.getOnlineWorkersCount()).replace(' ', '0') + " / " +
                String.format("%3d", data.getOfflineWorkersCount()).replace(' ', '0'));
            // Valid shares come first and invalid second, matching the V/I order of the shares
            // legend.
            kpiShares.setValue(
                String.format("%3d", data.getValidSharesCount()).replace(' ', '0') + " / " +
                String.format("%3d", data.getInvalidSharesCount()).replace(' ', '0'));
        }
    }

    @Override
    public void onHomepageRequestComplete(Account account, Homepage homepageData, Exception ex) {
        // Unlike the general-info callback, the exception is passed on so updateActiveChart can
        // show the error panel.
        if (account.equals(getAccount()))
            updateActiveChart(ex);
    }

    /**
     * Used for user-driven redraws, where there is no error to report.
     */
    private void updateActiveChart() {
        updateActiveChart(null);
    }

    private void updateActiveChart(Exception ex) {

        // Everything is hidden first, so at most the spinner, the error panel or the single chart
        // a renderer turns on ends up visible.
        pnlError.setVisibility(View.GONE);
        mBarChart.setVisibility(View.GONE);
        mLineChart.setVisibility(View.GONE);

        // While the loader is busy, only the spinner shows; the completion callback calls this
        // again to draw the result. With no API yet the renderers below draw nothing.
        if (getApi() != null && getApi().isHomepageLoaderBusy()) {
            prgChartLoader.setVisibility(View.VISIBLE);
        } else {
            prgChartLoader.setVisibility(View.GONE);
            if (ex != null) {
                pnlError.setVisibility(View.VISIBLE);
                // The panel shows the exception's own message; cmdRetry in the same panel requests
                // again.
                lblErrorMessage.setText(ex.getMessage());
            } else {
                switch (mActiveChart) {
                    case CHART_HR_HISTORY:
                        renderHRChart();
                        break;
                    case CHART_AW_HISTORY:
                        renderAWChart();
                        break;
                    case CHART_SHARES_HISTORY:
                        renderSharesChart();
                        break;
                }
                // Restores the static legend for the active chart; the renderers have already
                // cleared any highlight with highlightValue(null).
                onNothingSelected();
            }
        }
    }

    private void renderHRChart() {
        if (getApi() == null) return;

        // With no cached homepage, the method returns early and the line chart stays hidden, since
        // updateActiveChart hid it.
        Homepage homepageData = getApi().getHomepage();
        if (homepageData == null) return;

        Homepage.HashrateChartEntry[] entries = homepageData.getHashrateChartData();
        List<Entry> currentEntries = new ArrayList<>();
        List<Entry> averageEntries = new ArrayList<>();

        // Both series share the entry time as x, and each point carries the source entry as data
        // so onValueSelected can show the current and average values together.
        for (Homepage.HashrateChartEntry e : entries) {
            currentEntries.add(new Entry(e.Time, e.Current, e));
            averageEntries.add(new Entry(e.Time, e.Average, e));
        }

        LineDataSet currentDataSet = new LineDataSet(currentEntries, "Current");
        currentDataSet.setColor(mAccentColor);
        currentDataSet.setDrawCircles(false);
        currentDataSet.setDrawValues(false);
        currentDataSet.setLineWidth(2f);

        LineDataSet averageDataSet = new LineDataSet(averageEntries, "Average");
        averageDataSet.setColor(Color.parseColor("#aaaaaa"));
        averageDataSet.setDrawCircles(false);
        averageDataSet.setDrawValues(false);
        averageDataSet.setLineWidth(2f);

        LineData lineData = new LineData();
        lineData.addDataSet(currentDataSet);
        lineData.addDataSet(averageDataSet);

        // getEntryCount sums over both sets, so an empty history clears the data and leaves the
        // chart hidden. Otherwise fitScreen drops any zoom kept from an earlier render before the
        // new data is set, and the stale selection is cleared.
        if (lineData.getEntryCount() == 0) {
            mLineChart.setData(null);
        } else {
            mLineChart.fitScreen();
            mLineChart.setData(lineData);
            mLineChart.highlightValue(null);
            mLineChart.setVisibility(View.VISIBLE);
            mLineChart.animateX(1000);
        }
    }

    /**
     * Same flow as renderHRChart, but with a single active-worker series on the shared line chart.
     */
    private void renderAWChart() {
        if (getApi() == null) return;

        Homepage homepageData = getApi().getHomepage();
        if (homepageData == null) return;

        Homepage.WorkersChartEntry[] entries = homepageData.getWorkersChartData();
        List<Entry> workerEntries = new ArrayList<>();

        for (Homepage.WorkersChartEntry e : entries) {
            workerEntries.add(new Entry(e.Time, e.ActiveWorkers, e));
        }

        LineDataSet workersDataSet = new LineDataSet(workerEntries, "Active Workers");
        workersDataSet.setColor(mAccentColor);
        workersDataSet.setDrawCircles(false);
        workersDataSet.setDrawValues(false);
        workersDataSet.setLineWidth(2f);

        LineData lineData = new LineData();
        lineData.addDataSet(workersDataSet);

        if (lineData.getEntryCount() == 0) {
            mLineChart.setData(null);
        } else {
            mLineChart.fitScreen();
            mLineChart.setData(lineData);
            mLineChart.highlightValue(null);
            mLineChart.setVisibility(View.VISIBLE);
            mLineChart.animateX(1000);
        }
    }

    private void renderSharesChart() {
        if (getApi() == null) return;

        Homepage homepageData = getApi().getHomepage();
        // Unlike the line renderers, this one also clears the bar data when there is no homepage.
        if (homepageData == null) {
            mBarChart.setData(null);
            return;
        }

        // Starting min at Long.MAX_VALUE and max at 0 means the first sample sets both. With no
        // samples the fill loop never runs, because MAX_VALUE > 0, so no bars are made.
        long keyTime, minKeyTime = Long.MAX_VALUE, maxKeyTime = 0L;
        Calendar calendar = Calendar.getInstance();
        Homepage.SharesChartEntry[] entries = homepageData.getSharesChartData();
        Map<Long, CompositeSharesChartEntry> groupedEntries = new LinkedHashMap<>();

        for (Homepage.SharesChartEntry e : entries) {
            // Truncates the sample time to the start of its hour in the device time zone; for
            // example 10:47:12.500 becomes 10:00:00.000. All samples in that hour are then summed
            // into one composite entry.
            calendar.setTimeInMillis(e.Time);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            keyTime = calendar.getTimeInMillis();
            if (keyTime < minKeyTime) minKeyTime = keyTime;
            if (keyTime > maxKeyTime) maxKeyTime = keyTime;

            if (!groupedEntries.containsKey(keyTime)) {
                groupedEntries.put(keyTime, new CompositeSharesChartEntry());
            }

            groupedEntries.get(keyTime).add(e);
        }

        // Walks every hour from the first to the last, so hours with no samples still get a zero
        // bar. X values are sequential indexes from 1, not times; samples in the 10:00 and 13:00
        // hours give four bars at x 1 to 4, with 11:00 and 12:00 empty.
        int index = 1;
        List<BarEntry> barEntries = new ArrayList<>();
        while (minKeyTime <= maxKeyTime) {
            CompositeSharesChartEntry e = groupedEntries.get(minKeyTime);
            if (e == null) e = new CompositeSharesChartEntry();
            // Set here, even on newly made empty entries, because add never records the hour; the
            // legend reads this value.
            e.timestamp = minKeyTime;
            // Each bar is stacked, with valid shares at the bottom and invalid shares on top.
            barEntries.add(new BarEntry(index++, new float[] { e.validTotal, e.invalidTotal }, e));
            minKeyTime += HOUR_MILLIS;
        }

        BarDataSet dataSet = new BarDataSet(barEntries, "Data");
        // The colours are applied by stack position: the first to valid shares, the second (grey)
        // to invalid shares.
        dataSet.setColors(new int[]{
            Color.parseColor("#1a6497"),
            Color.parseColor("#aaaaaa")
        });
        dataSet.setDrawValues(false);

        BarData barData = new BarData();
        barData.addDataSet(dataSet);

        if (barData.getEntryCount() == 0) {
            mBarChart.setData(null);
        } else {
            mBarChart.fitScreen();
            mBarChart.setData(barData);
            mBarChart.highlightValue(null);
            mBarChart.setVisibility(View.VISIBLE);
            // animateY makes the bars grow upward, whereas the line charts sweep in along X.
            mBarChart.animateY(1000);
        }
    }

    /**
     * Cycles hashrate, then shares, then active workers, then back to hashrate. updateActiveChart
     * redraws from the cached homepage without a new request.
     */
    private View.OnClickListener mChartSelectorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (mActiveChart) {
                case CHART_HR_HISTORY:
                    lblActiveChart.setText("Shares\nHistory");
                    mActiveChart = CHART_SHARES_HISTORY;
                    break;
                case CHART_SHARES_HISTORY:
                    lblActiveChart.setText("A/W\nHistory");
                    mActiveChart = CHART_AW_HISTORY;
                    break;
                case CHART_AW_HISTORY:
                    lblActiveChart.setText("H/R\nHistory");
                    mActiveChart = CHART_HR_HISTORY;
                    break;
            }
            updateActiveChart();
        }
    };

    @SuppressLint({ "SetTextI18n", "SimpleDateFormat", "DefaultLocale" })
    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // Stays 0 if mActiveChart matches no case, in which case the title shows the epoch start.
        long timestamp = 0L;
        switch (mActiveChart) {
            case CHART_HR_HISTORY:
                // The cast relies on the renderer for the active chart having stored a
                // HashrateChartEntry as each point's data.
                Homepage.HashrateChartEntry hrEntry = (Homepage.HashrateChartEntry) e.getData();
                lblLegendAverage.setText(String.format("\u25a0 %s", new Hashrate(hrEntry.Average)));
                lblLegendCurrent.setText(String.format("\u25a0 %s", new Hashrate(hrEntry.Current)));
                timestamp = hrEntry.Time;
                break;
            case CHART_SHARES_HISTORY:
                // Bar entries carry the hourly composite, so the legend shows the hour's summed
                // valid and invalid counts and its truncated start time.
                CompositeSharesChartEntry sharesEntry = (CompositeSharesChartEntry) e.getData();
                lblLegendCurrent.setText(String.format("\u25a0  V: %d", sharesEntry.validTotal));
                lblLegendAverage.setText(String.format("\u25a0  I: %d", sharesEntry.invalidTotal));
                timestamp = sharesEntry.timestamp;
                break;
            case CHART_AW_HISTORY:
                Homepage.WorkersChartEntry workersEntry = (Homepage.WorkersChartEntry) e.getData();
                lblLegendCurrent.setText(String.format("\u25a0  AW: %s", workersEntry.ActiveWorkers));
                timestamp = workersEntry.Time;
                break;
        }
        // The format shows the abbreviated month, day, year and a 12-hour time with AM/PM, using
        // the default locale and time zone.
        lblLegendTitle.setText(new SimpleDateFormat("MMM dd y hh:mm a").format(timestamp));
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onNothingSelected() {
        // The worker chart has a single series, so the second legend label is hidden there and
        // shown for the other two charts.
        lblLegendAverage.setVisibility(mActiveChart == CHART_AW_HISTORY ? View.GONE : View.VISIBLE);
        switch (mActiveChart) {
            case CHART_HR_HISTORY:
                lblLegendAverage.setText("\u25a0  Average");
                lblLegendCurrent.setText("\u25a0  Current");
                lblLegendTitle.setText("Hashrate History");
                break;
            case CHART_SHARES_HISTORY:
                lblLegendAverage.setText("\u25a0  Invalid");
                lblLegendCurrent.setText("\u25a0  Valid");
                lblLegendTitle.setText("Shares History");
                break;
            case CHART_AW_HISTORY:
                lblLegendCurrent.setText("\u25a0  Active Workers");
                lblLegendTitle.setText("Active Workers History");
                break;
        }
    }

    /**
     * Aggregates all share samples that fall into one hour. Besides the totals, it tracks
     * per-sample minima and maxima and keeps the samples themselves. Minima start at
     * Integer.MAX_VALUE so the first sample replaces them; an entry made for an empty hour keeps
     * that value and zero totals.
     */
    private class CompositeSharesChartEntry {
        long timestamp = 0L;
        int validTotal = 0;
        int invalidTotal = 0;
        int validMinValue = Integer.MAX_VALUE;
        int validMaxValue = 0;
        int invalidMinValue = Integer.MAX_VALUE;
        int invalidMaxValue = 0;
        List<Homepage.SharesChartEntry> Entries = new ArrayList<>();

        /**
         * For example, samples (valid 3, invalid 0) and (valid 5, invalid 1) give totals of 8 and
         * 1, valid min/max of 3/5 and invalid min/max of 0/1.
         */
        public void add(Homepage.SharesChartEntry entry) {
            Entries.add(entry);
            validTotal += entry.Valid;
            invalidTotal += entry.Invalid;
            if (entry.Valid < validMinValue) validMinValue = entry.Valid;
            if (entry.Valid > validMaxValue) validMaxValue = entry.Valid;
            if (entry.Invalid < invalidMinValue) invalidMinValue = entry.Invalid;
            if (entry.Invalid > invalidMaxValue) invalidMaxValue = entry.Invalid;
        }
    }

}
