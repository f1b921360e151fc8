/*
 * Builds one round record from a JSONObject. It reads id, work, block and processed as given and
 * scales the amount to whole coins.
 */
package in.zalrelin.android.ethermine.core.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Round {

    private long mId;
    private long mWork;
    private long mBlock;
    private int mProcessed;
    private double mAmount;

    public Round(JSONObject jo) throws JSONException {
        mId = jo.getLong("id");
        mWork = jo.getLong("work");
        mBlock = jo.getLong("block");
        // A missing key here, or in any of the other fields, throws a JSONException.
        mProcessed = jo.getInt("processed");
        // Same 10^-18 scaling as Payout.
        mAmount = jo.getDouble("amount") / GeneralInfo.AMOUNT_MULTIPLIER;
    }

    public long getId() {
        return mId;
    }

    public long getWork() {
        return mWork;
    }

    public long getBlock() {
        return mBlock;
    }

    public double getAmount() {
        return mAmount;
    }

    public int getProcessed() {
        return mProcessed;
    }

    @Override
    public String toString() {
        return "" + mId;
    }
}
