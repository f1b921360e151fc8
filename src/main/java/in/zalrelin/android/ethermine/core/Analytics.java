package in.zalrelin.android.ethermine.core;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import in.zalrelin.android.commons.log.Logger;

/**
 * Class handling Firebase Analytics and event reporting
 */
public class Analytics {

    private static final String TAG = "Analytics";

    // FIREBASE ANALYTICS INSTANCE
    private static FirebaseAnalytics mFirebase;

    /**
     * Initializes Firebase analytics module. Should only be called once at startup.
     *
     * @param context Context
     */
    public static void initialize(Context context) {
        // Repeated calls do nothing, so the context from the first call is the one kept.
        if(mFirebase == null) {
            mFirebase = FirebaseAnalytics.getInstance(context);
            Logger.d(TAG, "Analytics Initialized");
        }
    }

    // PUBLIC REPORTING METHODS
    /**
     * Report refresh home button click
     */
    public static void reportHomeRefreshClick() {
        logEvent("kb_clk_refresh_home");
    }

    /**
     * Report contact menu item click
     */
    public static void reportContactClick() {
        logEvent("kb_clk_contact");
    }

    /**
     * Report login
     */
    public static void reportLogin() {
        logEvent("login");
    }

    /**
     * Report config (setting) changes
     */
    public static void reportConfigChange(String config, String val) {
        // The "key" and "val" names become the reported parameter names, so renaming them changes
        // how the data is grouped.
        Bundle b = new Bundle();
        b.putString("key", config);
        b.putString("val", val);
        logEvent("kb_config_change", b);
    }

    /**
     * Report 'buy premium' click
     * @param source Location where the button is clicked
     */
    public static void reportBuyPremiumClick(String source) {
        Bundle b = new Bundle();
        b.putString("source", source);
        logEvent("kb_clk_buy_premium", b);
    }

    /**
     * Report when the rating prompt is confirmed
     * @param source Source of the rating click
     */
    public static void reportRatingClick(String source) {
        Bundle b = new Bundle();
        b.putString("source", source);
        logEvent("kb_clk_rating", b);
    }

    /**
     * Report current activity/screen.
     * @param currentActivity Active activity
     * @param screenName (Optional) Activity/Screen name
     */
    public static void reportScreen(Activity currentActivity, CharSequence screenName) {
        // A null name stays null and is passed on as the optional screen name.
        reportScreen(currentActivity, screenName == null ? null : screenName.toString());
    }

    /**
     * Report current activity/screen.
     * @param currentActivity Active activity
     * @param screenName (Optional) Activity/Screen name
     */
    public static void reportScreen(Activity currentActivity, String screenName) {
        // Screen reports made before initialize() are dropped with a debug log and do not throw.
        if(mFirebase == null) {
            Logger.d(TAG, "SKIP [NOT_INITIALIZED]");
        } else if(currentActivity == null) {
            Logger.d(TAG, "SKIP [NULL_ACTIVITY]");
        } else {
            // The null third argument leaves the screen class to its default.
            mFirebase.setCurrentScreen(currentActivity, screenName, null);
        }
    }

    // PRIVATE REPORTING METHODS
    /**
     * A single event without parameters
     * @param event Event name
     */
    private static void logEvent(String event) {
        logEvent(event, null);
    }

    /**
     * A single event with a Bundle of parameters.
     * @param event Event name
     * @param params Bundle of event parameters
     */
    private static void logEvent(String event, Bundle params) {
        // Events sent before initialize() are dropped in the same way, so early reports are lost
        // and nothing fails.
        if(mFirebase == null) {
            Logger.d(TAG, "SKIP [NOT_INITIALIZED]");
        } else if(event == null || event.isEmpty()) {
            Logger.d(TAG, "SKIP [NULL_OR_EMPTY_EVENT]");
        } else {
            // Params may be null for events that have no parameters.
            mFirebase.logEvent(event, params);
        }
    }

}
