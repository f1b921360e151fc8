/*
 * Drives the workers page, pager index 1, against one miner whose three workers differ in
 * last-share age and hashrate. The first test checks the rows, the search box, the filter and the
 * expandable history chart. The second makes alpha's history fetch fail by serving a pool without
 * alpha, then restores it and retries. Workers are counted by their lblWorkerName labels, so
 * expanded detail rows are skipped.
 */
package in.zalrelin.android.ethermine.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;

import java.util.ArrayList;
import java.util.List;

import in.zalrelin.android.ethermine.AppHarness;
import in.zalrelin.android.ethermine.R;
import in.zalrelin.android.ethermine.core.PermanentStorage;

import org.junit.Test;

public class WorkersTest extends AppHarness {

    /**
     * The number after each name is read as seconds since the last share, as beta's 600 and its
     * "10 mins ago" label show. Gamma's 7200 and zero hashrate make it the row drawn in the error
     * colour.
     */
    private static final String[] WORKERS = {
            worker("alpha", 30, 90000000, 100000000), worker("beta", 600, 80000000), worker("gamma", 7200, 0)};

    private static List<String> names(ExpandableListView list) {
        List<String> names = new ArrayList<>();
        // Only rows currently laid out are counted, so waiting for three names also waits for
        // layout.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.lblWorkerName);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    private static void expand(ExpandableListView list, int group) {
        // The flat position is used directly as a child index, which holds only while the list is
        // unscrolled.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        list.performItemClick(list.getChildAt(position), position, 0);
    }

    /** Opens the workers page of a miner with WORKERS, once its rows are laid out. */
    private View openWorkers() throws Exception {
        startPool(poolState(miner(WORKERS), null));
        PermanentStorage.getInstance().setETHAccount(ETH_ADDRESS);
        View workers = page(startMain(new Intent()), 1);
        idleUntil(() -> names(workers.findViewById(R.id.lstMain)).size() == 3);
        return workers;
    }

    @Test
    public void listsFiltersAndExpandsWorkers() throws Exception {
        View workers = openWorkers();
        ExpandableListView list = workers.findViewById(R.id.lstMain);

        assertEquals(List.of("alpha", "beta", "gamma"), names(list));
        View beta = list.getChildAt(1);
        assertEquals("10 mins ago", text(beta, R.id.lblLastShare));
        assertEquals("Hashrate: 80.00 Mh/s", text(beta, R.id.lblHashrate));
        assertEquals("Valid/Invalid: 10/1", text(beta, R.id.lblShares));
        int error = workers.getResources().getColor(R.color.colorError);
        assertEquals(error, ((TextView) list.getChildAt(2).findViewById(R.id.lblWorkerName)).getCurrentTextColor());
        assertFalse(error == ((TextView) beta.findViewById(R.id.lblWorkerName)).getCurrentTextColor());

        ((EditText) workers.findViewById(R.id.txtSearch)).setText("PH");
        idleUntil(() -> names(list).equals(List.of("alpha")));
        View filter = workers.findViewById(R.id.cmdFilter);
        // Each click moves the filter on: gamma alone, then alpha and beta, then all three. Gamma,
        // which "PH" doesn't match, shows first, so the filter result does not keep the search.
        filter.performClick();
        idleUntil(() -> names(list).equals(List.of("gamma")));
        filter.performClick();
        idleUntil(() -> names(list).equals(List.of("alpha", "beta")));
        filter.performClick();
        idleUntil(() -> names(list).size() == 3);

        expand(list, 0);
        idleUntil(() -> list.findViewById(R.id.workerDetailsView) != null
                && list.findViewById(R.id.workerDetailsView).findViewById(R.id.lineChart).getVisibility() == View.VISIBLE);
        LineChart history = list.findViewById(R.id.workerDetailsView).findViewById(R.id.lineChart);
        // Alpha was built with two hashrates and its chart has two points; the tap must select the
        // one at 100.00 Mh/s.
        assertEquals(2, history.getData().getDataSets().get(0).getEntries().size());
        tap(history, 1f);
        assertEquals("■  C: 100.00 Mh/s", text(list.findViewById(R.id.workerDetailsView), R.id.lblLegendCurrent));
        expand(list, 1);
        // Opening group 1 closes group 0, so only one worker's details are open.
        assertTrue(list.isGroupExpanded(1));
        assertFalse(list.isGroupExpanded(0));
    }

    @Test
    public void failedHistoryShowsErrorAndRetryLoadsIt() throws Exception {
        View workers = openWorkers();
        ExpandableListView list = workers.findViewById(R.id.lstMain);

        // The list still holds alpha from the first load, so expanding group 0 asks for a history
        // the new state no longer serves.
        setPoolState(poolState(miner(WORKERS[1], WORKERS[2]), null));
        expand(list, 0);
        idleUntil(() -> list.findViewById(R.id.workerDetailsView) != null
                && list.findViewById(R.id.workerDetailsView).findViewById(R.id.pnlError).getVisibility() == View.VISIBLE);
        View details = list.findViewById(R.id.workerDetailsView);
        assertEquals("Failed to fetch API response. Please try after sometime.", text(details, R.id.lblErrorMessage));

        setPoolState(poolState(miner(WORKERS), null));
        details.findViewById(R.id.cmdRetry).performClick();
        idleUntil(() -> details.findViewById(R.id.lineChart).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, details.findViewById(R.id.pnlError).getVisibility());
    }
}
