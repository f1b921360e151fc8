/*
 * Shows a mining account's payouts as a list and its recent rounds as a two-line chart, along with
 * estimated earnings over several periods. The fragment is its own ListAdapter over mPayouts and
 * its own chart selection listener over mRounds. Both arrays start empty and are replaced together
 * when onGeneralInfoRequestComplete delivers a GeneralInfo for the current account. That callback
 * notifies the registered DataSetObserver so the ListView re-reads the payouts, then fills the
 * estimate table and rebuilds the chart. resetUserInterface returns all of this to the zeroed
 * state, and the refresh and retry buttons show the loader before asking the API for new general
 * info.
 */
package in.zalrelin.android.ethermine.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import in.zalrelin.android.ethermine.R;
import in.zalrelin.android.ethermine.core.PermanentStorage;
import in.zalrelin.android.ethermine.core.models.Account;
import in.zalrelin.android.ethermine.core.models.GeneralInfo;
import in.zalrelin.android.ethermine.core.models.Payout;
import in.zalrelin.android.ethermine.core.models.Round;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Because the fragment is its own adapter, getCount, getItem and getView read mPayouts directly.
 * Assigning a new payouts array must therefore be followed by mObserver.onChanged, or the ListView
 * keeps showing stale rows.
 */
public class PaymentsFragment extends BaseFragment implements ListAdapter, AdapterView.OnItemClickListener, OnChartValueSelectedListener {

    // ============================================================================================
    // PRIVATE CLASS MEMBERS
    // ============================================================================================
    private View mRootView;
    private TextView lblErrorMessage, lblLegendWork, lblLegendTitle, lblLegendAmount;
    private View pnlCharts, pnlNoData, pnlLegend, lblEstimationNotSupported, pnlError, pnlEstimatedPayouts, pnlPayments, pnlUnpaidBalance, prgEstimationLoader;
    private TextView lblUnpaidValue, lblEstimatedPayouts, lblHeaderCurrencyCode;
    private ListView mListView;
    private ImageView cmdSwitchView;
    private DataSetObserver mObserver;
    private LineChart mChart;
    /**
     * Both arrays start empty rather than null, so getCount, isEmpty and updateChart work before
     * any data has arrived.
     */
    private Round[] mRounds = new Round[0];
    private Payout[] mPayouts = new Payout[0];
    /**
     * Resolved once in onCreateView and reused for the chart's info paint, the work line and the
     * switch icon tint while the chart panel is shown.
     */
    private int mAccentColor;

    // ====================================================================================================================

    // ============================================================================================
    // METHODS
    // ============================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_payments, container, false);
        //Structural
        lblUnpaidValue = (TextView) mRootView.findViewById(R.id.lblUnpaidValue);
        cmdSwitchView = (ImageView) mRootView.findViewById(R.id.cmdSwitchView);
        mListView = (ListView) mRootView.findViewById(R.id.lstMain);
        mChart = (LineChart) mRootView.findViewById(R.id.lineChart);
        pnlPayments = mRootView.findViewById(R.id.pnlPayments);
        pnlCharts = mRootView.findViewById(R.id.pnlCharts);
        pnlNoData = mRootView.findViewById(R.id.pnlNoData);
        pnlLegend = mRootView.findViewById(R.id.pnlLegend);
        pnlUnpaidBalance = mRootView.findViewById(R.id.pnlUnpaidBalance);
        lblLegendWork = (TextView) mRootView.findViewById(R.id.lblLegendWork);
        lblLegendTitle = (TextView) mRootView.findViewById(R.id.lblLegendTitle);
        lblLegendAmount = (TextView) mRootView.findViewById(R.id.lblLegendAmount);
        lblEstimatedPayouts = (TextView) mRootView.findViewById(R.id.lblEstimatedPayouts);
        lblHeaderCurrencyCode = (TextView) mRootView.findViewById(R.id.lblHeaderCurrencyCode);
        pnlEstimatedPayouts = mRootView.findViewById(R.id.pnlEstimatedPayouts);
        prgEstimationLoader = mRootView.findViewById(R.id.lblEstimationLoader);
        lblEstimationNotSupported = mRootView.findViewById(R.id.lblNotSupported);
        lblErrorMessage = (TextView) mRootView.findViewById(R.id.lblErrorMessage);
        pnlError = mRootView.findViewById(R.id.pnlError);

        // Runs before any data exists, so the estimate area starts as the loader, or as the
        // not-supported label for Ethereum Classic accounts.
        refreshEstimatedPayouts();

        //Inner Bindings
        // Retry and Refresh both show the loader and fetch the general info again.
        View.OnClickListener refreshListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loader state is set before the request, so a later successful reply reaches
                // updateEstimatedPayouts, which hides the loader again.
                refreshEstimatedPayouts();
                getApi().requestGeneralInfo(true);
            }
        };
        pnlError.findViewById(R.id.cmdRetry).setOnClickListener(refreshListener);
        pnlEstimatedPayouts.findViewById(R.id.cmdRefresh).setOnClickListener(refreshListener);

        mListView.setOnItemClickListener(this);
        // Setting the adapter lets the ListView register its DataSetObserver through
        // registerDataSetObserver, which fills mObserver.
        mListView.setAdapter(this);

        cmdSwitchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchActiveView();
            }
        });
        // Needs an attached activity, since getActivity supplies the context for the colour
        // lookup.
        mAccentColor = ContextCompat.getColor(getActivity(), R.color.colorAccent);

        //Chart
        mChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        // The info paint draws the chart's no-data text, which appears when updateChart sets null
        // data.
        mChart.getPaint(LineChart.PAINT_INFO).setColor(mAccentColor);
        mChart.setOnChartValueSelectedListener(this);
        mChart.getAxisLeft().setDrawGridLines(false);
        mChart.getAxisLeft().setDrawAxisLine(false);
        mChart.getAxisRight().setDrawLabels(false);
        mChart.getXAxis().setDrawGridLines(false);
        mChart.getAxisLeft().setDrawLabels(false);
        // All axis labels are hidden, so zero offsets let both lines span the whole chart area.
        mChart.setViewPortOffsets(0f, 0f, 0f, 0f);
        mChart.getXAxis().setDrawLabels(false);
        mChart.getLegend().setEnabled(false);
        mChart.setDrawGridBackground(false);
        // An empty description keeps the chart from drawing its default description text.
        mChart.getDescription().setText("");

        // mRootView is already set here, so the guard in resetUserInterface passes and labels,
        // estimates and chart start zeroed.
        resetUserInterface();

        // switchActiveView toggles away from whichever panel is visible, so one call flips from
        // the layout's initial panel to the charts. Any other stored value keeps the initial
        // panel.
        String defaultPage = PermanentStorage.getInstance().getSettingDefaultPaymentsPage();
        if (defaultPage.equals("CHARTS")) {
            switchActiveView();
        }

        return mRootView;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void resetUserInterface() {
        // The method can be called before onCreateView has inflated the views; in that case
        // nothing is touched.
        if (mRootView != null) {
            mRounds = new Round[0];
            mPayouts = new Payout[0];

            lblUnpaidValue.setText("0.0000000");
            lblHeaderCurrencyCode.setText("XXX");
            // Null info makes every estimate format as 0.
            updateEstimatedPayouts(null);
            // With mRounds empty, updateChart sets null chart data and skips the animation.
            updateChart();
        }
    }

    // =========== LISTENERS ===========

    @SuppressLint("DefaultLocale")
    @Override
    public void onGeneralInfoRequestComplete(Account account, GeneralInfo info, Exception e) {
        // Failed requests and replies for an account other than the current one are ignored, for
        // example a late reply that arrives after the account changed.
        if (e != null || !account.equals(getAccount())) return;

        lblUnpaidValue.setText(String.format("%.7f", info.getUnpaidBalance()));
        lblHeaderCurrencyCode.setText(getAccount().getCurrencyCode());
        mPayouts = info.getPayouts();
        // mObserver is null until the ListView has attached this adapter.
        if (mObserver != null) mObserver.onChanged();
        // The no-data panel replaces the list exactly when there are no payouts.
        if (mPayouts.length == 0) {
            pnlNoData.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else {
            pnlNoData.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }

        // Must be assigned before updateChart, which reads mRounds.
        mRounds = info.getRounds();

        updateEstimatedPayouts(info);
        updateChart();
    }

    //=====================================================================

    private void switchActiveView() {
        // Chart visibility decides the direction: leaving the chart restores the list and the
        // unpaid balance, while entering it hides them and shows the legend.
        if (pnlCharts.getVisibility() == View.VISIBLE) {
            pnlCharts.setVisibility(View.GONE);
            pnlLegend.setVisibility(View.GONE);
            pnlPayments.setVisibility(View.VISIBLE);
            pnlUnpaidBalance.setVisibility(View.VISIBLE);
            cmdSwitchView.setColorFilter(Color.parseColor("#66ffffff"));
        } else {
            pnlPayments.setVisibility(View.GONE);
            pnlCharts.setVisibility(View.VISIBLE);
            pnlLegend.setVisibility(View.VISIBLE);
            pnlUnpaidBalance.setVisibility(View.GONE);
            cmdSwitchView.setColorFilter(mAccentColor);
            // The chart is re-animated every time it becomes visible, not only when new data
            // arrives.
            mChart.animateX(1000);
        }
    }

    private void refreshEstimatedPayouts() {
        // Both branches leave the estimate panel INVISIBLE, so it keeps its layout space. Ethereum
        // Classic accounts get the not-supported label instead of the loader.
        if (getAccount() != null && getAccount().getType() == Account.Type.ETHEREUM_CLASSIC) {
            pnlError.setVisibility(View.GONE);
            prgEstimationLoader.setVisibility(View.GONE);
            pnlEstimatedPayouts.setVisibility(View.INVISIBLE);
            lblEstimationNotSupported.setVisibility(View.VISIBLE);
        } else {
            pnlError.setVisibility(View.GONE);
            prgEstimationLoader.setVisibility(View.VISIBLE);
            pnlEstimatedPayouts.setVisibility(View.INVISIBLE);
            lblEstimationNotSupported.setVisibility(View.GONE);
        }
    }

    @SuppressLint("DefaultLocale")
    private void updateEstimatedPayouts(GeneralInfo info) {
        // A null info, as passed from resetUserInterface, yields zero rates.
        double ethPerMin = info == null ? 0d : info.getEthPerMin();
        double usdPerMin = info == null ? 0d : info.getUsdPerMin();
        double btcPerMin = info == null ? 0d : info.getBtcPerMin();

        final View pnl = mRootView.findViewById(R.id.pnlEstimatedPayouts);
        // df8 keeps at most five fraction digits and df4 at most two. CEILING rounds up, so
        // 0.000012 becomes 0.00002 and 0.123 becomes 0.13.
        DecimalFormat df8 = new DecimalFormat("#.#####");
        DecimalFormat df4 = new DecimalFormat("#.##");
        df8.setRoundingMode(RoundingMode.CEILING);
        // Each row scales the per-minute rate: ×60 per hour, ×1440 per day, ×10080 per week and
        // ×43200 per 30 days. For example, 0.00001 per minute gives 0.0144 per day.
        df4.setRoundingMode(RoundingMode.CEILING);

        ((TextView) pnl.findViewById(R.id.lblZec1)).setText(df8.format(ethPerMin));
        ((TextView) pnl.findViewById(R.id.lblUsd1)).setText(df4.format(usdPerMin));
        ((TextView) pnl.findViewById(R.id.lblBtc1)).setText(df8.format(btcPerMin));
        ((TextView) pnl.findViewById(R.id.lblZec2)).setText(df8.format(ethPerMin * 60));
        ((TextView) pnl.findViewById(R.id.lblUsd2)).setText(df4.format(usdPerMin * 60));
        ((TextView) pnl.findViewById(R.id.lblBtc2)).setText(df8.format(btcPerMin * 60));
        ((TextView) pnl.findViewById(R.id.lblZec3)).setText(df8.format(ethPerMin * 60 * 24));
        ((TextView) pnl.findViewById(R.id.lblUsd3)).setText(df4.format(usdPerMin * 60 * 24));
        ((TextView) pnl.findViewById(R.id.lblBtc3)).setText(df8.format(btcPerMin * 60 * 24));
        ((TextView) pnl.findViewById(R.id.lblZec4)).setText(df8.format(ethPerMin * 60 * 24 * 7));
        ((TextView) pnl.findViewById(R.id.lblUsd4)).setText(df4.format(usdPerMin * 60 * 24 * 7));
        ((TextView) pnl.findViewById(R.id.lblBtc4)).setText(df8.format(btcPerMin * 60 * 24 * 7));
        ((TextView) pnl.findViewById(R.id.lblZec5)).setText(df8.format(ethPerMin * 60 * 24 * 30));
        ((TextView) pnl.findViewById(R.id.lblUsd5)).setText(df4.format(usdPerMin * 60 * 24 * 30));
        ((TextView) pnl.findViewById(R.id.lblBtc5)).setText(df8.format(btcPerMin * 60 * 24 * 30));

        // The account type is checked again, so a successful reply for an Ethereum Classic account
        // still shows the not-supported label instead of the filled table.
        if (getAccount() != null && getAccount().getType() == Account.Type.ETHEREUM_CLASSIC) {
            lblEstimationNotSupported.setVisibility(View.VISIBLE);
            pnlEstimatedPayouts.setVisibility(View.INVISIBLE);
        } else {
            lblEstimationNotSupported.setVisibility(View.GONE);
            pnlEstimatedPayouts.setVisibility(View.VISIBLE);
        }

        // Once values are written, the loader and the error panel are both hidden, including after
        // a reset.
        prgEstimationLoader.setVisibility(View.GONE);
        pnlError.setVisibility(View.GONE);
    }

    private void updateChart() {
        List<Entry> workEntries = new ArrayList<>(mRounds.length);
        List<Entry> amountEntries = new ArrayList<>(mRounds.length);

        // Each series is divided by its own maximum. With works of 50 and 200, the y values become
        // 0.3 and 1.05, because the work line is raised by 0.05 above its ratio.
        long maxWork = 0;
        double maxAmount = 0;
        for (Round r : mRounds) {
            if (r.getWork() > maxWork)
                maxWork = r.getWork();
            if (r.getAmount() > maxAmount)
                maxAmount = r.getAmount();
        }

        // Walks the array backwards, so the last element gets x=1 and the first gets x=length.
        // With three rounds, index 2 maps to x=1 and index 0 to x=3.
        for (int i = mRounds.length - 1; i >= 0; i--) {
            Round r = mRounds[i];
            int x = mRounds.length - i;
            // The Round is attached as entry data so that onValueSelected can read it back from
            // either line.
            workEntries.add(new Entry(x, 0.05f + (float) r.getWork() / maxWork, r));
            amountEntries.add(new Entry(x, (float) (r.getAmount() / maxAmount), r));
        }

        LineDataSet workDataSet = new LineDataSet(workEntries, "Work");
        workDataSet.setColor(mAccentColor);
        workDataSet.setDrawCircles(false);
        workDataSet.setDrawValues(false);
        workDataSet.setLineWidth(2f);

        LineDataSet amountDataSet = new LineDataSet(amountEntries, "Amount");
        amountDataSet.setColor(Color.parseColor("#aaaaaa"));
        amountDataSet.setDrawCircles(false);
        amountDataSet.setDrawValues(false);
        amountDataSet.setLineWidth(2f);

        LineData lineData = new LineData();
        lineData.addDataSet(workDataSet);
        lineData.addDataSet(amountDataSet);
        // With no rounds both data sets are empty. Null data shows the chart's no-data text, and
        // the return skips the animation.
        if (lineData.getEntryCount() == 0) {
            mChart.setData(null);
            return;
        }

        // Resets any zoom or pan before the new data replaces the old.
        mChart.fitScreen();
        mChart.setData(lineData);
        mChart.animateX(2000);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Only one observer is held; a later registration replaces the earlier one.
        mObserver = observer;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Clears the stored observer whatever argument is passed.
        mObserver = null;
    }

    // =========== ListAdapter ===========
    @Override
    public Object getItem(int position) {
        // Position must lie in 0..getCount()-1; it is read straight from mPayouts.
        return mPayouts[position];
    }

    @Override
    public boolean isEmpty() {
        return mPayouts.length == 0;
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
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, which matches hasStableIds returning false.
        return 0;
    }

    @Override
    public int getCount() {
        return mPayouts.length;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // A recycled row is reused as is. All four labels are overwritten below, so no text from a
        // previous payout remains.
        if (convertView != null) {
            view = convertView;
        } else {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_payment, parent, false);
        }

        Payout p = mPayouts[position];
        DateFormat timeFormat = new SimpleDateFormat("hh:mm a");
        // The row shows the amount to five decimals, a 12-hour time, the date, and the payout's
        // start and end values joined by an arrow.
        DateFormat dateFormat = new SimpleDateFormat("MMM dd, y");

        ((TextView) view.findViewById(R.id.lblAmount)).setText(String.format("%.5f", p.getAmount()));
        ((TextView) view.findViewById(R.id.lblTime)).setText(timeFormat.format(p.getTimestamp()));
        ((TextView) view.findViewById(R.id.lblDescription)).setText(String.format("%d ➔ %d", p.getStart(), p.getEnd()));
        ((TextView) view.findViewById(R.id.lblDate)).setText(dateFormat.format(p.getTimestamp()));

        return view;
    }

    //=====================================================================

    // =========== On Item Click ===========
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping a row does nothing unless the payment tracker setting is on. Ethereum accounts
        // use one transaction explorer base, every other account type uses the other, and the
        // payout's transaction hash is appended to it.
        boolean enabled = PermanentStorage.getInstance().getSettingPaymentTrackerEnabled();
        if (enabled) {
            String base = getAccount().getType() == Account.Type.ETHEREUM ? "https://etherchain.org/tx/" : "http://gastracker.io/tx/";
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(base + mPayouts[position].getTransactionHash())));
        }
    }

    //=====================================================================

    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // The entry's data is the Round attached in updateChart, so both lines give the same round
        // id, work and amount.
        Round r = (Round) e.getData();
        lblLegendTitle.setText("Round Id: " + r.getId());
        lblLegendWork.setText(String.format("■ %d", r.getWork()));
        lblLegendAmount.setText(String.format("■ %.5f", r.getAmount()));
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onNothingSelected() {
        // Clearing the selection restores the static legend labels that onValueSelected overwrote.
        lblLegendWork.setText("■  Work");
        lblLegendAmount.setText("■  Amount");
        lblLegendTitle.setText("Last 100 Rounds");
    }
}
