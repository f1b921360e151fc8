package in.zalrelin.android.ethermine.core.models;

import android.annotation.SuppressLint;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class Payout {

    private long mId;
    private int mEnd, mStart;
    private double mAmount;
    private String mTransactionHash;
    private long mTimestamp;

    public Payout(JSONObject jo) throws JSONException {
        mId = jo.getLong("id");
        mEnd = jo.getInt("end");
        mStart = jo.getInt("start");
        mTransactionHash = jo.getString("txHash");
        // Amount arrives in units of 10^-18. Casting one operand to double keeps 10^9 × 10^9 from
        // overflowing int. Example: 500000000000000000 gives 0.5.
        mAmount = 1. * jo.getDouble("amount") / (1000000000 * (double) 1000000000);
        mTimestamp = DateTime.parse(jo.getString("paidOn")).getMillis();
    }

    public long getId() {
        return mId;
    }

    public int getEnd() {
        return mEnd;
    }

    public int getStart() {
        return mStart;
    }

    public double getAmount() {
        return mAmount;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getTransactionHash() {
        return mTransactionHash;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        // Eight decimals, then the id. The decimal separator follows the device locale.
        return String.format("%.8f ZEC (%d)", mAmount, mId);
    }
}
