/*
 * Parses a JSON array of hashrate samples into Entry objects holding a time, a current value and
 * an average value. It supports two response layouts, chosen by isLegacyApi.
 */
package in.zalrelin.android.ethermine.core.models;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HashrateHistory {

    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
    private Entry[] mEntries;

    public HashrateHistory(String apiResponse, boolean isLegacyApi) throws JSONException {
        JSONArray ja = new JSONArray(apiResponse);
        mEntries = new Entry[ja.length()];
        for (int i = 0; i < mEntries.length; i++) {
            mEntries[i] = new Entry(ja.getJSONObject(i), isLegacyApi);
        }
    }

    public Entry[] getEntries() {
        return mEntries;
    }

    public final class Entry {

        public long Time;
        public long Current;
        public long Average;

        public Entry(JSONObject jo, boolean isLegacyApi) throws JSONException {
            if (isLegacyApi) {
                // The legacy layout gives time as "yyyy-MM-dd HH:mm" text, parsed in the default
                // time zone, and uses the HR_W_SHORT and HR_W_LONG keys. Any absent field becomes
                // 0 instead of throwing.
                Time = jo.has("time") ? DateTime.parse(jo.getString("time"), DATE_TIME_FORMATTER).getMillis() : 0;
                Current = jo.has("HR_W_SHORT") ? jo.getLong("HR_W_SHORT") : 0;
                Average = jo.has("HR_W_LONG") ? jo.getLong("HR_W_LONG") : 0;
            } else {
                // In this layout the time is stored exactly as received, with no unit conversion.
                Time = jo.has("time") ? jo.getLong("time") : 0;
                Current = jo.has("currentHashrate") ? jo.getLong("currentHashrate") : 0;
                Average = jo.has("averageHashrate") ? jo.getLong("averageHashrate") : 0;
            }
        }
    }
}
