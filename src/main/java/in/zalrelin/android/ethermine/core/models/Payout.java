/*
 * Builds one payout record from a JSONObject. It scales the raw amount to whole coins and turns
 * the "paidOn" time string into epoch milliseconds.
 */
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
        // Amount arrives in units of 10^-18. Example: 500000000000000000 gives 0.5.
        mAmount = jo.getDouble("amount") / GeneralInfo.AMOUNT_MULTIPLIER;
        // DateTime.parse with no formatter expects an ISO 8601 string and throws on any other
        // form.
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
        // For example, an amount of 0.5 with id 7 prints "0.50000000 ZEC (7)".
        return String.format("%.8f ZEC (%d)", mAmount, mId);
    }
}
