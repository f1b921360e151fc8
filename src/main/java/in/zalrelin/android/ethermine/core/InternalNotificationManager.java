/*
 * Keeps a capped notification archive as one JSON array string in the app's private
 * "notifications" preferences. add writes the given items first, then fills the remaining room
 * with what getAll reads back, so new items sit ahead of stored ones. At most 128 entries are kept
 * and the last stored ones drop off. getAll skips entries that fail to parse, and clear empties
 * the file.
 */
package in.zalrelin.android.ethermine.core;

import android.content.Context;
import android.content.SharedPreferences;

import in.zalrelin.android.ethermine.core.models.InternalNotification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class InternalNotificationManager {

    private static final String SHARED_PREFERENCES_FILE_NAME = "notifications";
    private static final String SHARED_PREFERENCES_KEY = "archive";
    private static final int MAX_COUNT = 128;

    public static void add(Context context, Collection<InternalNotification> lstInternalNotification) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        JSONArray jsonArray = new JSONArray();

        int count = 0;
        for (InternalNotification internalNotification : lstInternalNotification) {
            // The post-increment counts an item before the check, so at most 128 are written. With
            // 200 items, count ends at 129 and the stored archive is never read. An item whose
            // toJson throws still uses up a slot.
            if (count++ >= MAX_COUNT) {
                break;
            }
            try {
                jsonArray.put(internalNotification.toJson());
            } catch (JSONException e) {
                // Ignore
            }
        }

        // With 3 new items count is 3, which leaves room for up to 125 stored entries after them.
        if (count < MAX_COUNT) {
            InternalNotification[] internalNotifications = InternalNotificationManager.getAll(context);
            for (InternalNotification internalNotification : internalNotifications) {
                if (count++ >= MAX_COUNT) {
                    break;
                }
                try {
                    jsonArray.put(internalNotification.toJson());
                } catch (JSONException e) {
                    // Ignore
                }
            }
        }

        // The whole array replaces the previous value in one write, and apply saves it
        // asynchronously.
        sharedPreferences.edit().putString(SHARED_PREFERENCES_KEY, jsonArray.toString()).apply();
    }

    /**
     * Wraps the single item so it goes through the same capping and merging path.
     */
    public static void add(Context context, InternalNotification internalNotification) {
        List<InternalNotification> lst = new ArrayList<>();
        lst.add(internalNotification);
        add(context, lst);
    }

    public static InternalNotification[] getAll(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        JSONArray jsonArray = new JSONArray();
        try {
            // If the value is missing or not a valid JSON array, the empty array built above
            // remains and getAll returns an empty result.
            jsonArray = new JSONArray(sharedPreferences.getString(SHARED_PREFERENCES_KEY, null));
        } catch (Exception e) {
            // Ignore.
        }

        List<InternalNotification> lstInternalNotifications = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Entries whose object cannot be read are skipped, so the result may be shorter
                // than the stored array.
                lstInternalNotifications.add(new InternalNotification(jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                // Ignore.
            }
        }
        return lstInternalNotifications.toArray(new InternalNotification[lstInternalNotifications.size()]);
    }

    public static void clear(Context context) {
        // Clears every key in the notifications file, which here holds only the archive.
        context.getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
