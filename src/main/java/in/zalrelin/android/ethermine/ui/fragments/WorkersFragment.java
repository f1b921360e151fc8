/*
 * Shows a pool account's workers as an expandable list, and the fragment itself is the list
 * adapter: each worker is one group row with summary figures and exactly one child that hosts a
 * WorkerDetailsView. Fresh worker data arrives through onGeneralInfoRequestComplete into mWorkers.
 * updateList then builds mActiveData from it using the search text and the online/offline filter,
 * and notifies the single registered observer so the list redraws. The filter button cycles
 * through all, offline and online, and each press clears the search box. Only one group stays
 * expanded, because expanding a group collapses the previous one.
 */
package in.zalrelin.android.ethermine.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import in.zalrelin.android.commons.log.Logger;
import in.zalrelin.android.ethermine.R;
import in.zalrelin.android.ethermine.core.models.Account;
import in.zalrelin.android.ethermine.core.models.GeneralInfo;
import in.zalrelin.android.ethermine.core.models.Worker;
import in.zalrelin.android.ethermine.ui.views.WorkerDetailsView;

import java.util.ArrayList;
import java.util.List;

public class WorkersFragment extends BaseFragment implements
        ExpandableListAdapter,
        ExpandableListView.OnGroupExpandListener {
    private static final String TAG = "WorkersFragment";

    /**
     * Time units in milliseconds used by formatTimeDiff; MONTH is a fixed 30 days.
     */
    private static final long SECOND = 1000;
    private static final long MINUTE = 60000;
    private static final long HOUR = 3600000;
    private static final long DAY = 86400000;
    private static final long MONTH = 2592000000L;

    /**
     * Worker filter states; the filter button moves through them in the order all, offline,
     * online, then back to all.
     */
    private static final int FILTER_ALL = 0, FILTER_OFFLINE = 1, FILTER_ONLINE = 2;

    private View mRootView;
    private ExpandableListView mListView;
    /**
     * Full worker list from the last successful response, while mActiveData holds the filtered
     * subset that the adapter methods index by group position.
     */
    private Worker[] mWorkers = new Worker[0];
    private Worker[] mActiveData = new Worker[0];
    private int mActiveFilter;
    private String mActiveFilterText = "";
    /**
     * Only one observer is kept; registering another replaces it.
     */
    private DataSetObserver mObserver;
    private View pnlNoData, cmdClear;
    private ImageView cmdFilter;
    private int mColorTextNormal, mColorTextError;
    /**
     * Position of the last expanded group, starting at 0, so onGroupExpand knows which group to
     * collapse.
     */
    private int mPreviousGroup;

    private EditText txtSearch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mColorTextNormal = ContextCompat.getColor(getActivity(), R.color.colorText);
        mColorTextError = ContextCompat.getColor(getActivity(), R.color.colorError);

        mRootView = inflater.inflate(R.layout.fragment_workers, container, false);
        mListView = mRootView.findViewById(R.id.lstMain);
        pnlNoData = mRootView.findViewById(R.id.pnlNoData);
        cmdFilter = mRootView.findViewById(R.id.cmdFilter);
        txtSearch = mRootView.findViewById(R.id.txtSearch);
        cmdClear = mRootView.findViewById(R.id.cmdClear);
        // Clearing the text fires mSearchTextWatcher, which rebuilds the list with no text filter;
        // the keyboard is then hidden using the tapped view's window token.
        cmdClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtSearch.setText("");

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        txtSearch.addTextChangedListener(mSearchTextWatcher);

        cmdFilter.setOnClickListener(mFilterClickListener);
        mListView.setOnGroupExpandListener(this);
        // The fragment serves as its own ExpandableListAdapter, so the adapter methods below read
        // mActiveData directly.
        mListView.setAdapter(this);
        resetUserInterface();
        return mRootView;
    }

    @Override
    public void resetUserInterface() {
        // Before the view exists there is nothing to reset, and the widgets used below are still
        // null.
        if (mRootView == null) return;
        txtSearch.setText("");
        mWorkers = new Worker[0];
        // Set to online so that the click handler advances it to all: the reset ends with every
        // worker allowed, the plain "Search" hint, and an empty list until new data arrives.
        mActiveFilter = FILTER_ONLINE;
        mFilterClickListener.onClick(null);
    }

    @Override
    public void onGeneralInfoRequestComplete(Account account, GeneralInfo info, Exception error) {
        // Errors and responses for an account other than the current one are dropped, so the list
        // keeps its previous contents.
        if (error != null || !account.equals(getAccount())) return;

        mWorkers = info.getWorkers();
        updateList();
    }

    private void updateList() {
        List<Worker> temp = new ArrayList<>();
        // A worker is kept when its id contains the search text, ignoring case (empty text matches
        // every id), and its state passes the filter: online workers pass unless the filter is
        // offline, and offline ones pass unless it is online. For example, with the online filter
        // and text "rig", an offline "Rig2" is dropped and an online "rig1" is kept.
        for (Worker w : mWorkers) {
            if (w.getId().toLowerCase().contains(mActiveFilterText.toLowerCase()))
                if (w.isOnline() && mActiveFilter != FILTER_OFFLINE)
                    temp.add(w);
                else if (!w.isOnline() && mActiveFilter != FILTER_ONLINE)
                    temp.add(w);
        }
        mActiveData = temp.toArray(new Worker[temp.size()]);

        // Tells the list view to re-query the group count and views; without it the list keeps
        // showing the old rows.
        if (mObserver != null) mObserver.onChanged();

        // An empty result, whether from no data or from the filters, swaps the list for the
        // no-data panel.
        if (mActiveData.length == 0) {
            pnlNoData.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else {
            pnlNoData.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    private View.OnClickListener mFilterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each click advances to the next filter and sets the icon and search hint to match
            // it.
            switch (mActiveFilter) {
                case FILTER_ALL:
                    cmdFilter.setImageResource(R.drawable.ic_workers_offline);
                    txtSearch.setHint("Search (Offline Workers)");
                    mActiveFilter = FILTER_OFFLINE;
                    break;
                case FILTER_OFFLINE:
                    cmdFilter.setImageResource(R.drawable.ic_workers_online);
                    txtSearch.setHint("Search (Online Workers)");
                    mActiveFilter = FILTER_ONLINE;
                    break;
                case FILTER_ONLINE:
                    cmdFilter.setImageResource(R.drawable.ic_workers_all);
                    txtSearch.setHint("Search");
                    mActiveFilter = FILTER_ALL;
                    break;
            }

            // Clearing goes through the clear button so the keyboard is hidden as well; updateList
            // then applies the new filter.
            cmdClear.callOnClick();
            updateList();
        }
    };

    private TextWatcher mSearchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every edit re-filters the full worker list at once.
            mActiveFilterText = s.toString();
            updateList();
        }
    };

    /**
     * Helper to format a time difference into a readable string.
     *
     * @param timestamp the unix timestamp, in milliseconds, of the event
     * @return a string representing the time diff in format "[value] [unit]s ago"
     */
    @SuppressLint("DefaultLocale")
    private String formatTimeDiff(long timestamp) {
        // The largest unit that the elapsed time strictly exceeds is used, and integer division
        // truncates the value. For example, 7,500,000 ms is over an hour and gives "2 hrs ago",
        // while exactly 60,000 ms is not over a minute and gives "60 secs ago". A value of 0 or 1
        // gets no plural "s", and a future timestamp makes diff negative and falls to the seconds
        // case.
        long diff = System.currentTimeMillis() - timestamp, value;
        String unit;

        if (diff > MONTH) {
            value = diff / MONTH;
            unit = "month";
        } else if (diff > DAY) {
            value = diff / DAY;
            unit = "day";
        } else if (diff > HOUR) {
            value = diff / HOUR;
            unit = "hr";
        } else if (diff > MINUTE) {
            value = diff / MINUTE;
            unit = "min";
        } else {
            value = diff / SECOND;
            unit = "sec";
        }

        return String.format("%d %s%s ago", value, unit, value > 1 ? "s" : "");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mObserver = observer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mObserver = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getCombinedChildId(long groupId, long childId) {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        // Every worker group has exactly one child, the details panel.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getCombinedGroupId(long groupId) {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onGroupCollapsed(int groupPosition) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getGroupCount() {
        // One group per worker that passed the current filters.
        return mActiveData.length;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        Logger.d(TAG, "Group Expanded", groupPosition);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressLint("DefaultLocale")
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View vg;
        // A recycled row is reused when offered, so every field below must be set on each call to
        // overwrite the previous worker's values.
        if (convertView != null) vg = convertView;
        else {
            vg = LayoutInflater.from(getActivity()).inflate(
                    R.layout.list_item_worker, parent, false);
        }

        Worker w = mActiveData[groupPosition];
        // Workers with an empty id are labeled "No Name", and offline workers get the error color.
        String name = w.getId().isEmpty() ? "No Name" : w.getId();

        ((TextView) vg.findViewById(R.id.lblLastShare)).setText(
                formatTimeDiff(w.getLastSubmitTime()));
        ((TextView) vg.findViewById(R.id.lblHashrate)).setText(String.format(
                "Hashrate: %.2f %s", w.getHashrate().getHashrate(), w.getHashrate().getUnit()));
        ((TextView) vg.findViewById(R.id.lblShares)).setText(String.format(
                "Valid/Invalid: %d/%d", w.getValidShares(), w.getInvalidShares()));

        TextView lblWorkerName = vg.findViewById(R.id.lblWorkerName);
        lblWorkerName.setTextColor(w.isOnline() ? mColorTextNormal : mColorTextError);
        lblWorkerName.setText(name);

        return vg;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view;
        if (convertView != null) view = convertView;
        else {
            view = LayoutInflater.from(getActivity()).inflate(
                    R.layout.view_worker_details_wrapper, parent, false);
        }

        // Setup the details
        WorkerDetailsView wdv = view.findViewById(R.id.workerDetailsView);
        // Each time the child is bound, the details view starts a hashrate history request for
        // this worker.
        wdv.setWorker(getAccount(), mActiveData[groupPosition]);

        return view;
    }

    /**
     * Callback method to be invoked when a group in this expandable list has
     * been expanded.
     *
     * @param groupPosition The group position that was expanded
     */
    @Override
    public void onGroupExpand(int groupPosition) {
        // Collapsing the previous group keeps at most one details panel open; expanding the same
        // group again skips the collapse.
        if (groupPosition != mPreviousGroup) {
            mListView.collapseGroup(mPreviousGroup);
        }
        mPreviousGroup = groupPosition;
    }
}
