/*
 * Holds one worker status event (online or offline) for an account and converts it to and from a
 * JSONObject. The keys written by toJson are the ones the JSON constructor reads, so a stored
 * notification can be rebuilt.
 */
package in.zalrelin.android.ethermine.core.models;

import org.json.JSONException;
import org.json.JSONObject;

public class InternalNotification {

    private String mWorkerId;
    private String mAccountName;
    private long mTimestamp;
    private Type mType;

    public InternalNotification(Type type, String workerId, String accountName, long timestamp) {
        mAccountName = accountName;
        mTimestamp = timestamp;
        mWorkerId = workerId;
        mType = type;
    }

    public InternalNotification(JSONObject jo) throws JSONException {
        mTimestamp = jo.getLong("timestamp");
        mWorkerId = jo.getString("worker_id");
        mAccountName = jo.getString("account");
        // valueOf throws IllegalArgumentException for a name that matches neither constant.
        mType = Type.valueOf(jo.getString("type"));
    }

    public Type getType() {
        return mType;
    }

    public String getWorkerId() {
        return mWorkerId;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jo = new JSONObject();

        // The enum is written as its name, which the JSON constructor turns back into the constant
        // through valueOf.
        jo.put("type", mType);
        jo.put("worker_id", mWorkerId);
        jo.put("timestamp", mTimestamp);
        jo.put("account", mAccountName);

        return jo;
    }

    @Override
    public String toString() {

        String s;

        try {
            s = toJson().toString();
        } catch (JSONException e) {
            // This falls back to the default Object text if serialisation fails.
            s = super.toString();
        }

        return s;
    }

    public enum Type {
        WORKER_ONLINE,
        WORKER_OFFLINE
    }
}
