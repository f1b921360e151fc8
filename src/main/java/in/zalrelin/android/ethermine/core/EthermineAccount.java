package in.zalrelin.android.ethermine.core;

import android.os.AsyncTask;
import android.support.v4.os.AsyncTaskCompat;

import in.zalrelin.android.commons.log.Logger;
import in.zalrelin.android.ethermine.core.models.Hashrate;
import in.zalrelin.android.ethermine.core.models.HashrateHistory;
import in.zalrelin.android.ethermine.core.models.Homepage;
import in.zalrelin.android.ethermine.core.models.Payout;
import in.zalrelin.android.ethermine.core.models.Round;
import in.zalrelin.android.ethermine.core.models.Worker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one miner's fetched data. There are two separate instances, a session one and a service
 * one, each with its own data and listeners. Fetch results are stored in onPostExecute, which runs
 * on the main thread.
 */
public class EthermineAccount {

    /** Ether earned per minute */
    private double mEthPerMin;

    /** USD earned per minute */
    private double mUsdPerMin;

    /** BTC earned per minute */
    private double mBtcPerMin;

    /** Balance due to the miner account */
    private double mUnpaidBalance;

    /** Etherminer Homepage Data */
    private Homepage mHomepage;

    /** Worker data for worker list */
    private Worker[] mWorkers;

    /** Array of payout objects */
    private Payout[] mPayouts;

    /** Miner address in hex format without 0x */
    private String mAddress;

    /** Array of round objects */
    private Round[] mRounds;

    /** Average hashrate of all workers */
    private Hashrate mAverageHashrate;

    /** Hash rate of all workers */
    private Hashrate mCurrentHashrate;

    /** Number of offline workers */
    private int mOfflineWorkersCount;

    /** Number of online workers */
    private int mOnlineWorkersCount;

    /** Invalid shares */
    private int mInvalidSharesCount;

    /** Valid shares */
    private int mValidSharesCount;

    /** Whether homepage is loading or not. */
    private boolean mIsHomepageLoaderBusy;

    /** Whether general info is loading or not. */
    private boolean mIsGeneralInfoLoaderBusy;

    /** Last successful fetch of homepage data in milli seconds */
    private long mHomepageLastFetchTime;

    /** Last successful general info fetch response in milli seconds */
    private long mGeneralInfoLastFetchTime;

    /** Event listeners for account, general info and homepage callbacks */
    private Set<EventListener> mEventListeners;

    /** Event listeners for worker hash rate history */
    private Set<HashrateHistoryEventListener> mHHEventListeners;

    /** Private account instance used with session */
    private static EthermineAccount mInstance;

    /** Private account instance used with service */
    private static EthermineAccount mServiceInstance;

    private static final String TAG = "Account";

    // PREVENT INITIALIZATION
    private EthermineAccount() {
        // Reset first so the getters never return null arrays or hashrates. mHomepage stays null
        // until the first homepage load.
        resetData();
        mEventListeners = new HashSet<>();
        mHHEventListeners = new HashSet<>();
    }

    /**
     * Gets the single instance of EthermineAccount using session
     *
     * @return single instance of EthermineAccount
     */
    public static EthermineAccount getInstance() {
        // Reads the stored address, so PermanentStorage must be initialized first; the
        // Application's onCreate does this.
        if(mInstance == null) {
            mInstance = new EthermineAccount();
            mInstance.mAddress = PermanentStorage.getInstance().getSettingAddress();
        }
        return mInstance;
    }

    /**
     * Gets the single instance of EthermineAccount using service
     *
     * @return single instance of EthermineAccount
     */
    public static EthermineAccount getServiceInstance() {
        // A separate instance that starts with the same stored address. Only setAddress on the
        // session instance keeps the two in step.
        if(mServiceInstance == null) {
            mServiceInstance = new EthermineAccount();
            mServiceInstance.mAddress = PermanentStorage.getInstance().getSettingAddress();
        }
        return mServiceInstance;
    }

    // EVENT HANDLERS
    public void unregisterHHEventListener(HashrateHistoryEventListener listener) {
        // Do not register or unregister from inside a callback. The set is being iterated then,
        // and HashSet iteration may fail with ConcurrentModificationException.
        mHHEventListeners.remove(listener);
    }
    public void registerHHEventListener(HashrateHistoryEventListener listener) {
        // Adding the same listener twice has no effect. Listeners are held until they are
        // unregistered.
        mHHEventListeners.add(listener);
    }

    public void unregisterEventListener(EventListener listener) {
        mEventListeners.remove(listener);
    }
    public void registerEventListener(EventListener listener) {
        mEventListeners.add(listener);
    }

    // GETTERS / SETTERS
    /**
     * Gets the total current hashrate over all workers
     *
     * @return total current hashrate over all workers
     */
    public Hashrate getCurrentHashrate() {
        return mCurrentHashrate;
    }

    /**
     * Gets the total average hashrate over all workers
     *
     * @return total average hashrate over all workers
     */
    public Hashrate getAverageHashrate() {
        return mAverageHashrate;
    }

    /**
     * Gets the due balance for the miner account
     *
     * @return balance unpaid balance
     */
    public double getUnpaidBalance() {
        return mUnpaidBalance;
    }

    /**
     * Fetch the homepage data
     *
     * @return Homepage data
     */
    public Homepage getHomepage() {
        return mHomepage;
    }

    /**
     * Ether earned per minute
     *
     * @return double Ether per minute
     */
    public double getEthPerMin() {
        return mEthPerMin;
    }

    /**
     * US Dollars earned per minute
     *
     * @return double US Dollars per minute
     */
    public double getUsdPerMin() {
        return mUsdPerMin;
    }

    /**
     * Bitcoin earned per minute
     *
     * @return double Bitcoin per minute
     */
    public double getBtcPerMin() {
        return mBtcPerMin;
    }

    /**
     * A list of workers and their data
     *
     * @return An array of workers
     */
    public Worker[] getWorkers() {
        return mWorkers;
    }

    /**
     * A list of previous payouts sent
     *
     * @return A list of payouts
     */
    public Payout[] getPayouts() {
        return mPayouts;
    }

    /**
     * Gets the address of the miner account
     *
     * @return Address of the account, Eth Format without 0x
     */
    public String getAddress() {
        return mAddress;
    }

    /**
     * A list of rounds
     *
     * @return Array of rounds
     */
    public Round[] getRounds() {
        return mRounds;
    }

    /**
     * An integer of offline workers
     *
     * @return An integer of offline workers
     */
    public int getOfflineWorkersCount() {
        return mOfflineWorkersCount;
    }

    /**
     * An integer of online workers
     *
     * @return An integer of online workers
     */
    public int getOnlineWorkersCount() {
        return mOnlineWorkersCount;
    }

    /**
     * Number of invalid shares
     *
     * @return number of invalid shares
     */
    public int getInvalidSharesCount() {
        return mInvalidSharesCount;
    }

    /**
     * Number of valid shares
     *
     * @return number of valid shares
     */
    public int getValidSharesCount() {
        return mValidSharesCount;
    }

    /**
     * Homepage loading or not
     *
     * @return boolean depending on loader status
     */
    public boolean isHomepageLoaderBusy() {
        return mIsHomepageLoaderBusy;
    }

    /**
     * Last successful fetch of homepage in milliseconds
     *
     * @return last successful fetch of homepage api in milliseconds
     */
    public long getHomepageLastFetchTime() {
        return mHomepageLastFetchTime;
    }

    /**
     * Gets whether homepage data has fetched successfully at least once
     *
     * @return True if homepage was loaded successfully at least once, false otherwise
     */
    public boolean isHomepageLoaded() {
        // Zero means never fetched. setAddress does not clear the fetch times, so this stays true
        // after the address changes.
        return mHomepageLastFetchTime != 0;
    }

    /**
     * Last successful fetch of general info in milliseconds
     *
     * @return last successful fetch of general info api in milliseconds
     */
    public long getGeneralInfoLastFetchTime() {
        return mGeneralInfoLastFetchTime;
    }

    /**
     * Gets whether general info data has fetched successfully at least once
     *
     * @return True if general info was loaded successfully at least once, false otherwise
     */
    public boolean isGeneralInfoLoaded() {
        return mGeneralInfoLastFetchTime != 0;
    }

    /**
     * Sets the address and notifies registered listeners about the address change
     *
     * @param address Miner address, a leading 0x is removed
     */
    public void setAddress(String address) {
        // Normalizes the address: " 0xAB12 " becomes "AB12". Only a lowercase "0x" is stripped. A
        // blank address becomes null, and a null address makes reloads do nothing.
        if(address != null) {
            address = address.trim();
            if (address.startsWith("0x")) address = address.substring(2);
            if (address.equals("")) address = null;
        }
        mAddress = address;
        // Only the session instance writes the address to storage.
        if (this != mServiceInstance) PermanentStorage.getInstance().setSettingAddress(address);
        // resetData leaves mHomepage alone, so it is cleared separately on the next line.
        resetData();
        mHomepage = null;
        // Fetches still running for the previous address are dropped when they finish, so the
        // new address can be loaded at once.
        mIsGeneralInfoLoaderBusy = false;
        mIsHomepageLoaderBusy = false;
        // Listeners run after the data is cleared, so they read empty values. A failing listener
        // is logged and the rest are still called.
        for(EventListener listener: mEventListeners) {
            try {
                listener.onAccountModified();
            } catch (Exception e) {
                Logger.w("Unhandled exception in EventListener", listener, e);
            }
        }
        // Mirrors the change to the service instance. The recursion stops there because in that
        // call this is the service instance. A change made on the service instance does not reach
        // the session instance.
        if (mServiceInstance != null && this != mServiceInstance)
            mServiceInstance.setAddress(address);
    }

    /**
     * Fetch general information about the miner. Event listeners will be notified upon completion.
     */
    public void reloadGeneralInfo() {
        // With no address there is no fetch and no callback. The busy flag drops overlapping
        // requests and is cleared after the listeners have run, or when the address changes.
        if(mAddress != null && !mIsGeneralInfoLoaderBusy) {
            mIsGeneralInfoLoaderBusy = true;
            // executeParallel uses the thread pool, so general info and homepage fetches run at
            // the same time rather than one after the other.
            AsyncTaskCompat.executeParallel(new FetchGeneralInfoTask());
        }
    }

    /**
     * Fetch homepage information about the miner. Event listeners will be notified upon completion.
     */
    public void reloadHomepage() {
        if(mAddress != null && !mIsHomepageLoaderBusy) {
            mIsHomepageLoaderBusy = true;
            AsyncTaskCompat.executeParallel(new FetchHomepageTask());
        }
    }

    /**
     * Fetches a workers hash rate history. Event listeners will be notified upon completion.
     *
     * @param worker Worker to be updated w/ new hash rate history
     */
    public void requestHashrateHistory(Worker worker) {
        // There is no busy flag or address check here, so every call starts its own request.
        // Callbacks pass back the worker so results can be told apart. The worker must not be
        // null.
        AsyncTaskCompat.executeParallel(new FetchHashrateHistory(worker));
    }

    // PRIVATE PROCESSORS
    /**
     * Resets hashrates, lists, balances and counters to zero or empty
     */
    private void resetData() {
        // Fetch times and mHomepage are left unchanged.
        mCurrentHashrate = new Hashrate(0.0);
        mAverageHashrate = new Hashrate(0.0);
        mWorkers = new Worker[0];
        mPayouts = new Payout[0];
        mRounds = new Round[0];
        mUnpaidBalance = 0;
        mEthPerMin = 0;
        mUsdPerMin = 0;
        mBtcPerMin = 0;
        mOnlineWorkersCount = 0;
        mOfflineWorkersCount = 0;
        mInvalidSharesCount = 0;
        mValidSharesCount = 0;
    }

    /**
     * Parses and processes the received json response from the general info API call
     *
     * @param responseString Received API response
     * @param exception Possible exception with fetching request
     */
    private void processGeneralInfoResponse(String responseString, Exception exception) {
        // On a fetch error the previous data is kept and listeners get the error.
        if(exception == null) {
            try {
                JSONObject jo = new JSONObject(responseString);

                // Reset only after the body parses as JSON. A failure further down leaves the data
                // partly filled.
                resetData();

                // Set before the fields are read, so a later parse failure still counts as loaded.
                mGeneralInfoLastFetchTime = System.currentTimeMillis();
                // hashRate is read as a string and avgHashrate as a number, so two different
                // Hashrate constructors are used.
                mCurrentHashrate =  new Hashrate(jo.getString("hashRate"));
                mAverageHashrate = new Hashrate(jo.getDouble("avgHashrate"));
                // Divides the raw value by 1e18: 2.5e17 becomes 0.25.
                mUnpaidBalance = jo.getDouble("unpaid") / 1e18;
                mEthPerMin = jo.getDouble("ethPerMin");
                mUsdPerMin = jo.getDouble("usdPerMin");
                mBtcPerMin = jo.getDouble("btcPerMin");

                // Converts minutes to milliseconds: 10 becomes 600000. The L suffix keeps the
                // product in long.
                final long offlineMillis = PermanentStorage.getInstance().getSettingOfflineDetectionDelay() * 60000L;

                List<Worker> temp = new ArrayList<>();
                // An object keyed per worker; only the values are used. Key order does not matter
                // because the list is sorted below.
                JSONObject wjo = jo.getJSONObject("workers");
                Iterator<String> iterator = wjo.keys();
                while(iterator.hasNext()) {
                    Worker w = new Worker(wjo.getJSONObject(iterator.next()), offlineMillis);
                    if(w.isOnline()) mOnlineWorkersCount++;
                    mValidSharesCount += w.getValidShares();
                    mInvalidSharesCount += w.getInvalidShares();
                    temp.add(w);
                }

                // sort descending by last share submit milliseconds
                Collections.sort(temp, new Comparator<Worker>() {
                    @Override
                    public int compare(Worker o1, Worker o2) {
                        // Newest first. Comparing explicitly rather than subtracting keeps the
                        // result in -1..1 without overflow.
                        return o1.getLastSubmitTime() == o2.getLastSubmitTime() ? 0 : (o1.getLastSubmitTime() < o2.getLastSubmitTime() ? 1 : -1);
                    }
                });
                mWorkers = temp.toArray(new Worker[temp.size()]);

                // Derived from the online count, e.g. 5 workers with 3 online gives 2 offline.
                mOfflineWorkersCount = mWorkers.length - mOnlineWorkersCount;

                // Payouts and rounds keep the order of the response.
                JSONArray pa = jo.getJSONArray("payouts");
                mPayouts = new Payout[pa.length()];
                for(int i = 0; i < mPayouts.length; i++) mPayouts[i] = new Payout(pa.getJSONObject(i));

                JSONArray ra = jo.getJSONArray("rounds");
                mRounds = new Round[ra.length()];
                for(int i = 0; i < mRounds.length; i++) mRounds[i] = new Round(ra.getJSONObject(i));

            } catch (JSONException e) {
                // Listeners get a generic message, not the cause.
                Logger.e(TAG, "Failed to parse API response", e);
                exception = new Exception("Failed to parse API response");
            } catch (Exception e) {
                Logger.e(TAG, "Unexpected Exception", e);
                exception = new Exception("Failed to process API response");
            }
        }
        // On success the exception passed here is null.
        for(EventListener listener: mEventListeners) {
            try {
                listener.onGeneralInfoRequestComplete(exception);
            } catch (Exception e) {
                Logger.w("Unhandled exception in EventListener", listener, e);
            }
        }
        // Cleared after the callbacks, so calling reloadGeneralInfo from inside a callback is
        // ignored. The homepage task clears its flag before its callbacks.
        mIsGeneralInfoLoaderBusy = false;
    }

    // BACKGROUND TASKS
    /**
     * Generic task for async background data fetch
     * <pre>doInBackground fetches the URL given as the first parameter and returns the response body, or an Exception on failure</pre>
     */
    private class FetchDataTask extends AsyncTask {
        /**
         * Returns either the body String or an Exception and never throws. Subclasses tell the two
         * apart with instanceof.
         */
        @Override protected Object doInBackground(Object[] param) {
            if(param == null || param.length == 0 || !(param[0] instanceof String)) return new Exception("Param URL is either not provided or it's invalid");
            Logger.d(TAG, "Trying to fetch", param[0]);
            URL url;
            URLConnection con;
            BufferedReader reader = null;
            try {
                url = new URL((String) param[0]);
                con = url.openConnection();
                StringBuilder result = new StringBuilder();
                String line;
                reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                while ((line = reader.readLine()) != null) {
                    // Each line is rejoined with '\n', so the result ends with a newline and the
                    // original line endings are not kept.
                    result.append(line).append('\n');
                }
                return result.toString();
            } catch (MalformedURLException e) {
                Logger.e(TAG, e);
                return new Exception("Malformed API URL");
            } catch (IOException e) {
                Logger.e(TAG, e);
                return new Exception("Failed to fetch API response. Please try after sometime.");
            } catch (Exception e) {
                Logger.e(TAG, e);
                return new Exception("Unexpected API Exception. (" + e.getMessage() + ")");
            } finally {
                // The body is already read by this point, so close errors are ignored.
                if(reader != null) try { reader.close(); } catch (Exception ignored) { }
            }
        }
    }

    /**
     * Background Task
     * <pre>{@link FetchDataTask#doInBackground(Object[] param)} will fetch miners {url = https://ethermine.org/api/miner_new/xxminerETHADDRESSxx} general info data</pre>
     */
    private class FetchGeneralInfoTask extends FetchDataTask {
        /** The address when the task was scheduled; its result is dropped once the address changed. */
        private final String mTaskAddress = mAddress;
        @Override protected Object doInBackground(Object[] param) {
            // Ignores the given params.
            return super.doInBackground(new Object[] {String.format("https://ethermine.org/api/miner_new/%s", mTaskAddress)});
        }
        @Override protected void onPostExecute(Object response) {
            if (!mTaskAddress.equals(mAddress)) return;
            // Both outcomes go through the same processor, which runs on the main thread.
            if(response instanceof Exception) processGeneralInfoResponse(null, (Exception) response);
            else processGeneralInfoResponse((String) response, null);
        }
    }

    /**
     * Background Task
     * <pre>{@link FetchDataTask#doInBackground(Object[] param)} will fetch miners {url = https://ethermine.org/miners/xxminerETHADDRESSxx} homepage data</pre>
     */
    private class FetchHomepageTask extends FetchDataTask {
        private final String mTaskAddress = mAddress;
        @Override protected Object doInBackground(Object[] param) {
            return super.doInBackground(new Object[] {String.format("https://ethermine.org/miners/%s", mTaskAddress)});
        }
        @Override
        protected void onPostExecute(Object response) {
            if (!mTaskAddress.equals(mAddress)) return;
            Exception exception = null;
            if(response instanceof Exception) exception = (Exception) response;
            else try {
                // mHomepage is replaced only on success. On failure listeners get the previous
                // homepage together with the exception.
                mHomepage = new Homepage((String) response, true);
                mHomepageLastFetchTime = System.currentTimeMillis();
            } catch (Exception e) {
                exception = new Exception("Failed to parse API response");
            }
            // Cleared before the callbacks, so a listener can start a new reload.
            mIsHomepageLoaderBusy = false;
            for (EventListener listener : mEventListeners) {
                try {
                    listener.onHomepageRequestComplete(mHomepage, exception);
                } catch (Exception e) {
                    Logger.w("Unhandled exception in EventListener", listener, e);
                }
            }
        }
    }

    /**
     * Background Task
     * <pre>{@link FetchDataTask#doInBackground(Object[] param)} will fetch miners {url = https://ethermine.org/miners/xxminerETHADDRESSxx/xxworkerIdxx/hashrate} hash rate history data</pre>
     */
    private class FetchHashrateHistory extends FetchDataTask {
        private Worker mWorker;
        public FetchHashrateHistory(Worker worker) {
            mWorker = worker;
        }
        @Override protected Object doInBackground(Object[] param) {
            // mWorker is used on the background thread, so it must not be null.
            return  super.doInBackground(new Object[] {String.format("https://ethermine.org/miners/%s/%s/hashrate", mAddress, mWorker.getId())});
        }
        @Override
        protected void onPostExecute(Object response) {
            HashrateHistory hh = null;
            Exception exception = null;
            if(response instanceof Exception) exception = (Exception) response;
            else try {
                hh = new HashrateHistory((String) response, false);
            } catch (Exception e) {
                Logger.e(TAG, "Failed to parse API response", e);
                exception = new Exception("Failed to parse API response");
            }
            // On failure hh is null and exception is set.
            for(HashrateHistoryEventListener hhel: mHHEventListeners) {
                try {
                    hhel.onHashrateHistoryUpdated(mWorker, hh, exception);
                } catch (Exception e) {
                    Logger.w(TAG, "Unhandled exception in event listener", e);
                }
            }
        }
    }

    // LISTENER INTERFACE
    /**
     * Event listener to capture callbacks from online API responses.
     */
    public interface EventListener {

        /**
         * Callback on miner account owner address modification. Helpful for clearing overall data on address change
         */
        void onAccountModified();

        /**
         * Callback on homepage data fetch completion
         *
         * @param homepage New fetched resultant homepage data
         * @param exception (Optional) Fetch exception if failed
         */
        void onHomepageRequestComplete(Homepage homepage, Exception exception);

        /**
         * Callback on general info data fetch completion
         *
         * @param exception (Optional) Fetch exception if failed
         */
        void onGeneralInfoRequestComplete(Exception exception);

    }

    /**
     * Event listener to capture event callbacks for miner's hash rate history.
     */
    public interface HashrateHistoryEventListener {

        /**
         * Callback on hh data fetch completion
         * @param worker Worker object that was fetched
         * @param hh New fetched resultant hh data
         * @param exception (Optional) Fetch exception if failed
         */
        void onHashrateHistoryUpdated(Worker worker, HashrateHistory hh, Exception exception);

    }

}
