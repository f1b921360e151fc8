package in.zalrelin.android.ethermine;

import android.app.Application;

import in.zalrelin.android.commons.log.Logger;
import in.zalrelin.android.ethermine.core.Analytics;
import in.zalrelin.android.ethermine.core.PermanentStorage;

public class EthermineMonitor extends Application {
    /**
     * Sets the log tag and initializes the analytics and storage modules.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the modules start so their own log lines already use this base tag.
        Logger.setBaseTag("EMINER");
        Analytics.initialize(this);
        PermanentStorage.initialize(this);
    }
}
