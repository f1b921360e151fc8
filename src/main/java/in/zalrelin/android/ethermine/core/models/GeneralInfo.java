/*
 * Parses one general-info JSON response into typed fields: hashrates, unpaid balance, per-minute
 * earnings, the worker list with its share and online counts, payouts and rounds. Everything is
 * computed once in the constructor and exposed read-only through getters. Each worker is judged
 * online or offline using a delay given in minutes, and workers are ordered with the most recent
 * submission first.
 */
package in.zalrelin.android.ethermine.core.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralInfo {

    /**
     * The unpaid balance, payouts and rounds arrive in units of 10^-18 coin, so 5e17 becomes 0.5.
     */
    static final double AMOUNT_MULTIPLIER = 1000000000000000000.0;

    private Hashrate mCurrentHashrate;
    private Hashrate mAverageHashrate;
    private double mUnpaidBalance;
    private double mEthPerMin;
    private double mUsdPerMin;
    private double mBtcPerMin;
    private int mOnlineWorkersCount;
    private int mValidSharesCount;
    private int mInvalidSharesCount;
    private Worker[] mWorkers;
    private int mOfflineWorkersCount;
    private Payout[] mPayouts;
    private Round[] mRounds;

    /**
     * offlineDetectionDelay is in minutes and is passed to each Worker in milliseconds, so 10
     * becomes 600000. Any missing required key throws JSONException, and no object is built.
     */
    public GeneralInfo(JSONObject jo, long offlineDetectionDelay) throws JSONException {
        // The current rate is read as text and parsed for its unit letter, while the average is
        // read as a plain number taken as hashes per second.
        mCurrentHashrate = new Hashrate(jo.getString("hashRate"));
        mAverageHashrate = new Hashrate(jo.getDouble("avgHashrate"));
        mUnpaidBalance = jo.getDouble("unpaid") / AMOUNT_MULTIPLIER;
        mEthPerMin = jo.getDouble("ethPerMin");
        mUsdPerMin = jo.getDouble("usdPerMin");
        mBtcPerMin = jo.getDouble("btcPerMin");

        List<Worker> temp = new ArrayList<>();
        long offlineMillis = offlineDetectionDelay * 60 * 1000;

        Iterator<String> iterator;
        JSONObject wjo = jo.getJSONObject("workers");
        // Worker entries are keyed by name in a JSON object, so their order here is not defined.
        // The counters start at 0 from field defaults and add up across all workers.
        for (iterator = wjo.keys(); iterator.hasNext();) {
            Worker w = new Worker(wjo.getJSONObject(iterator.next()), offlineMillis);
            if (w.isOnline()) mOnlineWorkersCount ++;
            mValidSharesCount += w.getValidShares();
            mInvalidSharesCount += w.getInvalidShares();
            temp.add(w);
        }

        // Sorts by last submit time in descending order. With times 100 and 200, the worker at 200
        // ends up at index 0.
        Collections.sort(temp, new Comparator<Worker>() {
            @Override
            public int compare(Worker o1, Worker o2) {
                return o1.getLastSubmitTime() == o2.getLastSubmitTime() ? 0 :
                        (o1.getLastSubmitTime() < o2.getLastSubmitTime() ? 1 : -1);
            }
        });
        mWorkers = temp.toArray(new Worker[temp.size()]);

        // Every worker not counted as online is offline, so the two counts always sum to the
        // number of workers.
        mOfflineWorkersCount = mWorkers.length - mOnlineWorkersCount;

        JSONArray pa = jo.getJSONArray("payouts");
        mPayouts = new Payout[pa.length()];
        for (int i = 0; i < mPayouts.length; i ++) {
            mPayouts[i] = new Payout(pa.getJSONObject(i));
        }

        JSONArray ra = jo.getJSONArray("rounds");
        mRounds = new Round[ra.length()];
        for (int i = 0; i < mRounds.length; i ++) {
            mRounds[i] = new Round(ra.getJSONObject(i));
        }
    }

    public Hashrate getCurrentHashrate() {
        return mCurrentHashrate;
    }

    public Hashrate getAverageHashrate() {
        return mAverageHashrate;
    }

    public double getUnpaidBalance() {
        return mUnpaidBalance;
    }

    public double getEthPerMin() {
        return mEthPerMin;
    }

    public double getUsdPerMin() {
        return mUsdPerMin;
    }

    public double getBtcPerMin() {
        return mBtcPerMin;
    }

    public Worker[] getWorkers() {
        return mWorkers;
    }

    public Payout[] getPayouts() {
        return mPayouts;
    }

    public Round[] getRounds() {
        return mRounds;
    }

    public int getOfflineWorkersCount() {
        return mOfflineWorkersCount;
    }

    public int getOnlineWorkersCount() {
        return mOnlineWorkersCount;
    }

    public int getInvalidSharesCount() {
        return mInvalidSharesCount;
    }

    public int getValidSharesCount() {
        return mValidSharesCount;
    }
}
