/*
 * Shows a worker's hashrate history as a two-line chart, loaded asynchronously. setWorker resets
 * the view to its loading state and asks the account's cached EthermineApi instance for the
 * history, passing itself as listener. onHashrateHistoryUpdated then shows either the error panel,
 * whose retry button repeats setWorker, or the chart with a current and an average series.
 * Selecting a point puts that sample's values and time into the legend labels and title, and
 * clearing the selection restores the default texts that reset also writes. Because the view can
 * be rebound to another worker, responses are matched by worker id.
 */
package in.zalrelin.android.ethermine.ui.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import in.zalrelin.android.ethermine.R;
import in.zalrelin.android.ethermine.core.EthermineApi;
import in.zalrelin.android.ethermine.core.models.Account;
import in.zalrelin.android.ethermine.core.models.Hashrate;
import in.zalrelin.android.ethermine.core.models.HashrateHistory;
import in.zalrelin.android.ethermine.core.models.Worker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class WorkerDetailsView extends FrameLayout implements OnChartValueSelectedListener,
        EthermineApi.HashrateHistoryEventListener {

    private View loader, pnlError;
    private TextView lblErrorMessage, lblTitle, lblLegendCurrent, lblLegendAverage;
    private LineChart mLineChart;
    /**
     * The worker and account of the latest setWorker call, reused by the retry button and to
     * filter responses.
     */
    private Worker mWorker;
    private Account mAccount;

    private int mAccentColor;

    public WorkerDetailsView(@NonNull Context context) {
        super(context);
        performInitialSetup();
    }

    public WorkerDetailsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        performInitialSetup();
    }

    public WorkerDetailsView(@NonNull Context context, @Nullable AttributeSet attrs,
                             @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        performInitialSetup();
    }

    @TargetApi(21)
    public WorkerDetailsView(@NonNull Context context, @Nullable AttributeSet attrs,
                             @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        performInitialSetup();
    }

    @SuppressLint("SetTextI18n")
    public void reset() {
        // Returns the view to its loading state: old chart data cleared, chart and error panel
        // hidden, spinner shown, and default legend and title texts restored.
        mLineChart.setData(null);
        pnlError.setVisibility(GONE);
        loader.setVisibility(VISIBLE);
        mLineChart.setVisibility(GONE);
        lblLegendCurrent.setText("■  Current");
        lblLegendAverage.setText("■  Average");
        lblTitle.setText("Hashrate History");
    }

    public void setWorker(Account account, Worker worker) {
        reset();
        mWorker = worker;
        mAccount = account;
        // The reset comes before the request, so stale data is not shown while the new history
        // loads.
        EthermineApi.getCachedInstance(mAccount).requestHashrateHistory(mWorker, this);
    }

    private void performInitialSetup() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_worker_details, this, true);
        loader = findViewById(R.id.loader);
        pnlError = findViewById(R.id.pnlError);
        lblTitle = findViewById(R.id.lblTitle);
        mLineChart = findViewById(R.id.lineChart);
        lblErrorMessage = findViewById(R.id.lblErrorMessage);
        lblLegendCurrent = findViewById(R.id.lblLegendCurrent);
        lblLegendAverage = findViewById(R.id.lblLegendAverage);

        findViewById(R.id.cmdRetry).setOnClickListener(new OnClickListener() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void onClick(View v) {
                // Retry repeats the whole load for the same account and worker, including the
                // reset to the loading state.
                setWorker(mAccount, mWorker);
            }
        });

        setupChart();

        reset();
    }

    private void setupChart() {
        // Read once here because onHashrateHistoryUpdated colors the current series with it.
        mAccentColor = ContextCompat.getColor(getContext(), R.color.colorAccent);
        mLineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        mLineChart.getAxisLeft().setDrawGridLines(false);
        mLineChart.getAxisRight().setDrawGridLines(false);
        mLineChart.getXAxis().setDrawGridLines(false);

        mLineChart.getAxisLeft().setDrawAxisLine(false);

        mLineChart.getAxisLeft().setDrawLabels(false);
        mLineChart.getAxisRight().setDrawLabels(false);
        mLineChart.getXAxis().setDrawLabels(false);

        // Zero offsets, with all labels, grid lines and the built-in legend turned off, let the
        // plot fill the whole view; the legend TextViews take the chart legend's place.
        mLineChart.setViewPortOffsets(0, 0, 0, 0);

        mLineChart.setDrawGridBackground(false);

        mLineChart.getLegend().setEnabled(false);
        mLineChart.getDescription().setText("");

        // Taps on the chart go to onValueSelected and onNothingSelected below.
        mLineChart.setOnChartValueSelectedListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressLint({"SetTextI18n", "SimpleDateFormat"})
    public void onValueSelected(Entry e, Highlight h) {
        // Every chart entry carries its HashrateHistory.Entry as data, so the selected point's raw
        // current and average values and its time can be read back here.
        HashrateHistory.Entry entry = (HashrateHistory.Entry) e.getData();
        lblLegendCurrent.setText("■  C: " + new Hashrate(entry.Current));
        lblLegendAverage.setText("■  A: " + new Hashrate(entry.Average));

        lblTitle.setText(new SimpleDateFormat("MMM dd y hh:mm a").format(entry.Time));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressLint("SetTextI18n")
    public void onNothingSelected() {
        lblLegendCurrent.setText("■  Current");
        lblLegendAverage.setText("■  Average");
        lblTitle.setText("Hashrate History");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onHashrateHistoryUpdated(Account account, Worker worker,
                                         HashrateHistory history, Exception error) {
        // Responses for a different worker id are ignored, since a recycled view may have been
        // rebound after the request was sent.
        if (!worker.getId().equals(mWorker.getId())) return;
        // On failure the spinner gives way to the error panel with the exception's message, and
        // the chart stays hidden from the reset.
        if (error != null) {
            loader.setVisibility(GONE);
            pnlError.setVisibility(VISIBLE);
            lblErrorMessage.setText(error.getMessage());
        } else {
            // Both series share one x index per sample, so a history of three samples yields x =
            // 0, 1, 2 in each set, and selecting one x lines up both values.
            int i = 0;
            List<Entry> values = new ArrayList<>(), values2 = new ArrayList<>();
            for (HashrateHistory.Entry e : history.getEntries()) {
                values.add(new Entry(i, e.Current, e));
                values2.add(new Entry(i++, e.Average, e));
            }

            LineDataSet set1 = new LineDataSet(values, "Current");
            set1.setColor(mAccentColor);
            set1.setDrawCircles(false);
            set1.setDrawValues(false);
            set1.setDrawFilled(false);
            set1.setFillColor(mAccentColor);
            set1.setLineWidth(2f);

            LineDataSet set2 = new LineDataSet(values2, "Average");
            set2.setColor(Color.parseColor("#aaaaaa"));
            set2.setDrawCircles(false);
            set2.setDrawValues(false);
            set2.setLineWidth(2f);

            LineData data = new LineData();
            data.addDataSet(set1);
            data.addDataSet(set2);

            loader.setVisibility(GONE);
            mLineChart.setVisibility(VISIBLE);
            // With no samples the chart is cleared rather than given empty sets. Otherwise the
            // zoom is reset, the data is set, any old highlight is dropped, and the lines animate
            // in over one second.
            if (data.getEntryCount() == 0) {
                mLineChart.setData(null);
            } else {
                mLineChart.fitScreen();
                mLineChart.setData(data);
                mLineChart.highlightValue(null);
                mLineChart.animateX(1000);
            }
        }
    }
}
