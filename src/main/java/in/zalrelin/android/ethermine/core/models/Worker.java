/*
 * Builds one worker's status from a JSONObject. It records share counts, hashrate and last submit
 * time, and decides at construction time whether the worker counts as online.
 */
package in.zalrelin.android.ethermine.core.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Worker {

    private String mId;
    private long mLastSubmitTime;
    private Hashrate mHashrate;
    private int mInvalidShares, mValidShares, mStaleShares;
    private boolean mIsOnline;

    public Worker(JSONObject jo, long offlineDetectionDelayMillis) throws JSONException {
        mId = jo.getString("worker");
        // The submit time arrives in seconds and is stored in milliseconds, so 120 becomes 120000.
        mLastSubmitTime = jo.getLong("workerLastSubmitTime") * 1000;
        mHashrate = new Hashrate(jo.getString("hashrate"));
        mInvalidShares = jo.getInt("invalidShares");
        mValidShares = jo.getInt("validShares");
        mStaleShares = jo.getInt("staleShares");
        // This is computed once against the clock at construction, so the flag does not change as
        // the object ages.
        mIsOnline = (System.currentTimeMillis() - mLastSubmitTime) < offlineDetectionDelayMillis;
    }

    public long getLastSubmitTime() {
        return mLastSubmitTime;
    }

    public int getInvalidShares() {
        return mInvalidShares;
    }

    public int getValidShares() {
        return mValidShares;
    }

    public int getStaleShares() {
        return mStaleShares;
    }

    public Hashrate getHashrate() {
        return mHashrate;
    }

    public String getId() {
        return mId;
    }

    public boolean isOnline() {
      // A worker with zero hashrate counts as offline even if it submitted recently.
      return (mHashrate.getOriginalValue() != 0) && mIsOnline;
    }

    @Override
    public String toString() {
        return "WORKER/" + mId;
    }
}
