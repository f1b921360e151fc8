/*
 * Parses a pool web page's HTML and pulls hashrate, worker-count and share chart series out of the
 * JSON arrays assigned to variables in its inline scripts. The constructor walks every script data
 * node and sends a matching one to an extractor. In the legacy format, three separate variables
 * each fill one array. In the new format, one combined variable fills all three arrays together.
 * The arrays start empty, so the getters return empty arrays rather than null when no script
 * matches. A later matching script replaces whatever an earlier one produced.
 */
package in.zalrelin.android.ethermine.core.models;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class Homepage {

    private HashrateChartEntry[] mHashrateChartData;
    private WorkersChartEntry[] mWorkersChartData;
    private SharesChartEntry[] mSharesChartData;
    /**
     * Used by all three legacy entry parsers; it sets no zone, so Joda reads the text in the
     * default time zone before converting to epoch milliseconds.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
    
    /**
     * Any malformed JSON in a matching script raises a JSONException out of the constructor, and
     * no partial Homepage is returned.
     */
    public Homepage(String htmlString, boolean isLegacyApi) throws Exception {

        Document doc = Jsoup.parse(htmlString);

        // set empty chart data
        mSharesChartData = new SharesChartEntry[0];
        mWorkersChartData = new WorkersChartEntry[0];
        mHashrateChartData = new HashrateChartEntry[0];

        // Matching uses startsWith on the raw script text, so a script with leading whitespace or
        // a comment before the "var" is skipped.
        for (Element script : doc.getElementsByTag("script")) {

            for (DataNode dataNode : script.dataNodes()) {

                String wholeData = dataNode.getWholeData();

                // The flag decides which variable names count; in legacy mode a "var
                // minerChartData" script is ignored, and the legacy names are ignored otherwise.
                if (isLegacyApi) {
                    if (wholeData.startsWith("var hashrateChartData")) {
                        legacyExtractHashrateChartData(wholeData);

                    } else  if (wholeData.startsWith("var sharesChartData")) {
                        legacyExtractSharesChartData(wholeData);

                    } else if (wholeData.startsWith("var workersChartData")) {
                        legacyExtractWorkersChartData(wholeData);
                    }
                } else {
                    if (wholeData.startsWith("var minerChartData")) {
                        extractDataNew(wholeData);
                    }
                }
            }
        }
    }

    public HashrateChartEntry[] getHashrateChartData() {
        return mHashrateChartData;
    }

    public WorkersChartEntry[] getWorkersChartData() {
        return mWorkersChartData;
    }

    public SharesChartEntry[] getSharesChartData() {
        return mSharesChartData;
    }

    private void extractDataNew(String dataString) throws JSONException {
        // The prefix length assumes exactly one space on each side of "=". For example, "var
        // minerChartData = [{...}]" cut at 21 characters leaves "[{...}]".
        JSONArray ja =  new JSONArray(dataString.substring("var minerChartData = ".length()));

        // All three arrays get the same length, because each JSON element yields one entry of
        // every kind.
        mSharesChartData = new SharesChartEntry[ja.length()];
        mWorkersChartData = new WorkersChartEntry[ja.length()];
        mHashrateChartData = new HashrateChartEntry[ja.length()];

        // The loop bound uses the hashrate array's length, which equals the other two since all
        // were sized from ja.
        for (int i = 0; i < mHashrateChartData.length; i++) {
            JSONObject jo = ja.getJSONObject(i);

            mSharesChartData[i] = new SharesChartEntry(jo, false);
            mWorkersChartData[i] = new WorkersChartEntry(jo, false);
            mHashrateChartData[i] = new HashrateChartEntry(jo, false);
        }
    }


    private void legacyExtractHashrateChartData(String dataString) throws JSONException {
        // As in extractDataNew, only the hashrate array is replaced here, so the other two keep
        // their earlier or empty values.
        JSONArray ja =  new JSONArray(dataString.substring("var hashrateChartData = ".length()));
        mHashrateChartData = new HashrateChartEntry[ja.length()];

        for (int i = 0; i < mHashrateChartData.length; i++) {
            mHashrateChartData[i] = new HashrateChartEntry(ja.getJSONObject(i), true);
        }
    }

    private void legacyExtractSharesChartData(String dataString) throws JSONException {
        JSONArray ja =  new JSONArray(dataString.substring("var sharesChartData = ".length()));
        mSharesChartData = new SharesChartEntry[ja.length()];

        for (int i = 0; i < mSharesChartData.length; i++) {
            mSharesChartData[i] = new SharesChartEntry(ja.getJSONObject(i), true);
        }
    }

    private void legacyExtractWorkersChartData(String dataString) throws JSONException {
        JSONArray ja =  new JSONArray(dataString.substring("var workersChartData = ".length()));
        mWorkersChartData = new WorkersChartEntry[ja.length()];

        for (int i = 0; i < mWorkersChartData.length; i++) {
            mWorkersChartData[i] = new WorkersChartEntry(ja.getJSONObject(i), true);
        }
    }

    /**
     * This is a non-static inner class, so it can only be built through a Homepage instance, which
     * the extractors do.
     */
    public final class HashrateChartEntry {

        // legacy pages give time as "yyyy-MM-dd HH:mm", the new page as a number
        public long Time;
        /**
         * Both values are read with getLong before being stored as floats, so any fractional part
         * in the JSON is dropped.
         */
        public float Current, Average;

        @SuppressWarnings("WeakerAccess")
        HashrateChartEntry(JSONObject jo, boolean isLegacyApi) throws JSONException {
            if (isLegacyApi) {
              // A missing key yields 0 rather than an exception; a present but unparsable time
              // string makes Joda throw.
              Time = jo.has("time") ? DateTime.parse(jo.getString("time"), DATE_TIME_FORMATTER).getMillis() : 0;
              Current = jo.has("HR_M_SHORT") ? jo.getLong("HR_M_SHORT") : 0;
              Average = jo.has("HR_M_LONG") ? jo.getLong("HR_M_LONG") : 0;
            } else {
              Time = jo.has("time") ? jo.getLong("time") : 0;
              Current = jo.has("currentHashrate") ? jo.getLong("currentHashrate") : 0;
              Average = jo.has("averageHashrate") ? jo.getLong("averageHashrate") : 0;
            }
        }
    }

    public final class WorkersChartEntry {

        // legacy pages give time as "yyyy-MM-dd HH:mm", the new page as a number
        public long Time;
        public int ActiveWorkers;

        @SuppressWarnings("WeakerAccess")
        WorkersChartEntry(JSONObject jo, boolean isLegacyApi) throws JSONException {
            if (isLegacyApi) {
              Time = jo.has("time") ? DateTime.parse(jo.getString("time"), DATE_TIME_FORMATTER).getMillis() : 0;
              // A missing worker count becomes 0, the same as an element reporting no active
              // workers.
              ActiveWorkers = jo.has("A_W") ? jo.getInt("A_W") : 0;
            } else {
              Time = jo.has("time") ? jo.getLong("time") : 0;
              ActiveWorkers = jo.has("activeWorkers") ? jo.getInt("activeWorkers") : 0;
            }
        }
    }

    public final class SharesChartEntry {

        // legacy pages give time as "yyyy-MM-dd HH:mm", the new page as a number
        public long Time;
        public int Valid, Invalid;

        @SuppressWarnings("WeakerAccess")
        SharesChartEntry(JSONObject jo, boolean isLegacyApi) throws JSONException {
            if (isLegacyApi) {
              Time = jo.has("time") ? DateTime.parse(jo.getString("time"), DATE_TIME_FORMATTER).getMillis() : 0;
              Valid = jo.has("SH_V_M") ? jo.getInt("SH_V_M") : 0;
              Invalid = jo.has("SH_I_M") ? jo.getInt("SH_I_M") : 0;
            } else {
              Time = jo.has("time") ? jo.getLong("time") : 0;
              // For example, {"time":5,"validShares":3} gives Time 5, Valid 3 and Invalid 0.
              Valid = jo.has("validShares") ? jo.getInt("validShares") : 0;
              Invalid = jo.has("invalidShares") ? jo.getInt("invalidShares") : 0;
            }
        }
    }

}
