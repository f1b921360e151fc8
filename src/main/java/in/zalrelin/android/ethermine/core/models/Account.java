/*
 * Models one mining account (id, currency type and wallet address) and converts it to and from a
 * JSON string, so it can be stored as text and read back through the String constructor. The
 * currency code and display name come from the type, and every type other than ETHEREUM is treated
 * as Ethereum Classic.
 */
package in.zalrelin.android.ethermine.core.models;

import in.zalrelin.android.commons.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Account {

    private String mAddress;
    private Type mType;
    private long mId;

    public Account(long id, Type type, String address) {
        mAddress = address;
        mType = type;
        mId = id;
    }

    /**
     * Reads the format written by toString. An unknown type name makes Type.valueOf throw
     * IllegalArgumentException, and a missing key throws JSONException.
     */
    public Account(String jsonString) throws JSONException {
        JSONObject jo = new JSONObject(jsonString);
        mType = Type.valueOf(jo.getString("type"));
        mAddress = jo.getString("address");
        mId = jo.getLong("id");
    }

    public String getAddress() {
        return mAddress;
    }

    public Type getType() {
        return mType;
    }

    public long getId() {
        return mId;
    }

    public String getCurrencyCode() {
        return mType == Type.ETHEREUM ? "ETH" : "ETC";
    }

    public String getDisplayName() {
        return mType == Type.ETHEREUM ? "Ethereum" : "Ethereum Classic";
    }

    @Override
    public String toString() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("id", mId);
            jo.put("type", mType);
            jo.put("address", mAddress);
            return jo.toString();
        } catch (Exception e) {
            Logger.e("AccountModel", "Failed to create JSON", e);
        }
        // Reached only when building the JSON fails. It returns the default Object text, which the
        // String constructor cannot parse back.
        return super.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Two accounts are equal when their addresses match, regardless of id or type.
        return obj instanceof Account && ((Account) obj).getAddress().equals(mAddress);
    }

    public enum Type {
        ETHEREUM, ETHEREUM_CLASSIC;
    }
}
