/*
 * Fetches miner data for one account over HTTP and passes it to registered listeners.
 * requestGeneralInfo and requestHomepage start a background task only when none of that kind is
 * running. They also need force to be set or the last successful fetch to be at least ten minutes
 * old; otherwise they report the held data right away. Each task downloads its URL through
 * FetchDataTask. On completion it parses the text into mGeneralInfo or mHomepage, stamps the fetch
 * time, clears its loader field and notifies every listener. Hashrate history is fetched anew on
 * each call, is not held, and goes only to the listener passed in.
 */
package in.zalrelin.android.ethermine.core;

import android.os.AsyncTask;
import android.support.v4.os.AsyncTaskCompat;

import in.zalrelin.android.commons.log.Logger;
import in.zalrelin.android.ethermine.core.models.Account;
import in.zalrelin.android.ethermine.core.models.GeneralInfo;
import in.zalrelin.android.ethermine.core.models.HashrateHistory;
import in.zalrelin.android.ethermine.core.models.Homepage;
import in.zalrelin.android.ethermine.core.models.Worker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class EthermineApi {

    //=================================================================================================================
    // Interfaces
    //=================================================================================================================
    public interface EventListener {
        /**
         * Called for every general-info request, whether it fetched or was skipped as recent.
         * generalInfo is whatever is held, which can be null or left over from an earlier
         * successful fetch, and exception is non-null when this fetch failed.
         */
        void onGeneralInfoRequestComplete(Account account, GeneralInfo generalInfo, Exception exception);
        /**
         * Same contract as the general-info callback: homepage is the held value, kept from the
         * last success even when exception is set.
         */
        void onHomepageRequestComplete(Account account, Homepage homepage, Exception exception);
    }

    public interface HashrateHistoryEventListener {
        /**
         * hashrateHistory is null whenever exception is non-null, because a failed download or
         * parse never assigns it.
         */
        void onHashrateHistoryUpdated(Account account, Worker worker, HashrateHistory hashrateHistory, Exception exception);
    }

    //=================================================================================================================
    // Constants
    //=================================================================================================================
    private static final String TAG = "EthermineApi";

    /**
     * Keyed by account type and address. The first instance built for them is returned from then
     * on, with its listeners and held data.
     */
    private static final Map<String, EthermineApi> OBJECT_CACHE = new HashMap<String, EthermineApi>();

    /**
     * Ten minutes in milliseconds. A non-forced request made within this span of the last
     * successful fetch reports the held data instead of downloading.
     */
    private static final long API_MAX_CACHE_TIME = 600000L; // 10 min.

    //=================================================================================================================
    // Variables
    //=================================================================================================================
    private Account mAccount;
    private Homepage mHomepage;
    /**
     * Stays zero until the first successful parse, so the first non-forced request always fetches.
     */
    private long mHomepageLastFetchTime = 0;
    private GeneralInfo mGeneralInfo;
    private long mGeneralInfoLastFetchTime = 0;
    /**
     * Non-null while a general-info fetch runs. onPostExecute acts only when this still points at
     * the finishing task.
     */
    private AsyncTask mActiveGeneralInfoLoader;
    private AsyncTask mActiveHomepageLoader;
    private Set<EventListener> mEventListeners;
    private String mApiBaseUrl;

    //=================================================================================================================
    // Constructors - are private
    //=================================================================================================================
    private EthermineApi(Account account) {
        mAccount = account;
        // Ethereum accounts use the main host; every other account type uses the ETC host. The
        // system properties ethermine.eth.url and ethermine.etc.url point them elsewhere.
        mApiBaseUrl = (account.getType() == Account.Type.ETHEREUM) ? System.getProperty("ethermine.eth.url", "https://ethermine.org") : System.getProperty("ethermine.etc.url", "https://etc.ethermine.org");
        // Being a set, registering the same listener twice keeps a single entry and it is notified
        // once.
        mEventListeners = Collections.synchronizedSet(new HashSet<EventListener>());
    }

    //=================================================================================================================
    // Static Methods
    //=================================================================================================================
    public static EthermineApi getNewInstance(Account account) {
        // Unlike getCachedInstance, each call builds a separate instance with its own listeners,
        // loaders and held data.
        if (account == null) {
            return null;
        } else {
            return new EthermineApi(account);
        }
    }

    /**
     * Returns the shared instance for the account's type and address and creates it on first use.
     * A null account gives null.
     */
    public static EthermineApi getCachedInstance(Account account) {
        EthermineApi ethermineApi;
        if (account == null) {
            ethermineApi = null;
        } else {
            // Type and address are joined as strings, so separate Account objects with equal type
            // and address share one instance and see each other's fetches.
            String key = account.getType() + account.getAddress();
            ethermineApi = OBJECT_CACHE.get(key);
            if (ethermineApi == null) {
                ethermineApi = new EthermineApi(account);
                OBJECT_CACHE.put(key, ethermineApi);
            }
        }
        return ethermineApi;
    }

    //=================================================================================================================
    // Methods
    //=================================================================================================================
    public void unregisterEventListener(EventListener eventListener) {
        mEventListeners.remove(eventListener);
    }

    public void registerEventListener(EventListener eventListener) {
        mEventListeners.add(eventListener);
    }
    
    public boolean isHomepageLoaderBusy() {
        // True from the moment a homepage fetch starts until its onPostExecute clears the field.
        return mActiveHomepageLoader != null;
    }

    public GeneralInfo getGeneralInfo() {
        return mGeneralInfo;
    }

    public Homepage getHomepage() {
        return mHomepage;
    }

    public Account getAccount() {
        return mAccount;
    }
    
    //=================================================================================================================
    // Methods (those which trigger asynchronous fetching)
    //=================================================================================================================
    public void requestEverything(boolean force) {
        // General info is requested first. Each call decides on its own whether to fetch or report
        // held data.
        requestGeneralInfo(force);
        requestHomepage(force);
    }
    
    public void requestGeneralInfo(boolean force) {
        // While a fetch is running the call does nothing, not even notify; listeners hear from the
        // running task when it finishes.
        if (mActiveGeneralInfoLoader == null) {
            // With the last success at time T, a non-forced call at T+300000 ms reports held data,
            // while one at T+600000 ms fetches again because the difference is no longer below the
            // limit.
            if (!force && System.currentTimeMillis() - mGeneralInfoLastFetchTime < API_MAX_CACHE_TIME) {
                // Dont request. Recently Loaded.
                triggerGeneralInfoRequestComplete(null);
            } else {
                // Request Now.
                mActiveGeneralInfoLoader = new FetchGeneralInfoTask();
                // The parallel executor lets this download overlap homepage and hashrate downloads
                // instead of queuing behind them.
                AsyncTaskCompat.executeParallel(mActiveGeneralInfoLoader);
            }
        }
    }

    public void requestHomepage(boolean force) {
        // Same gate as requestGeneralInfo, using the homepage loader and its own timestamp, so the
        // two caches expire independently.
        if (mActiveHomepageLoader == null) {
            if (!force && System.currentTimeMillis() - mHomepageLastFetchTime < API_MAX_CACHE_TIME) {
                // Dont request. Recently Loaded.
                triggerHomepageRequestComplete(null);
            } else {
                // Request Now.
                mActiveHomepageLoader = new FetchHomepageTask();
                AsyncTaskCompat.executeParallel(mActiveHomepageLoader);
            }
        }
    }

    public void requestHashrateHistory(Worker worker, HashrateHistoryEventListener hashrateHistoryEventListener) {
        // No busy check and no cache here: each call starts a new download, and the result reaches
        // only the given listener.
        AsyncTaskCompat.executeParallel(new FetchHashrateHistory(worker, hashrateHistoryEventListener));
    }

    //=================================================================================================================
    // Private Methods
    //=================================================================================================================
    private void triggerGeneralInfoRequestComplete(Exception e) {
        // Runs on the caller's thread for a skipped request and on the main thread from
        // onPostExecute. A listener that throws is logged, and the remaining listeners still run.
        for (EventListener eventListener : mEventListeners) {
            try {
                eventListener.onGeneralInfoRequestComplete(mAccount, mGeneralInfo, e);
            } catch (Exception ex) {
                Logger.w("Unhandled exception in EventListener", eventListener, ex);
            }
        }
    }

    private void triggerHomepageRequestComplete(Exception e) {
        for (EventListener eventListener : mEventListeners) {
            try {
                eventListener.onHomepageRequestComplete(mAccount, mHomepage, e);
            } catch (Exception ex) {
                Logger.w("Unhandled exception in EventListener", eventListener, ex);
            }
        }
    }

    //=================================================================================================================
    // Private Class - used internally for fetching the data.
    //=================================================================================================================
    private class FetchDataTask extends AsyncTask<Object, Void, Object> {
        /**
         * Returns either the whole response body as a String or an Exception carrying a
         * user-facing message. Subclasses tell them apart with instanceof rather than catching.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Object result;
            // Only params[0] is used, and it must be a String holding the URL.
            if (params == null || params.length == 0 || !(params[0] instanceof String)) {
                result = new Exception("Param URL is either not provided or it's invalid");
            } else {
                Logger.d(TAG, "Trying to fetch", params[0]);

                BufferedReader bufferedReader = null;

                try {
                    URL url = new URL((String) params[0]);

                    URLConnection urlConnection = url.openConnection();
                    bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                    StringBuilder stringBuilder = new StringBuilder();
                    String inputLine;
                    while ((inputLine = bufferedReader.readLine()) != null) {
                        // readLine drops line endings and each line gets '\n' back, so the result
                        // always ends with a newline and any '\r\n' becomes '\n'.
                        stringBuilder.append(inputLine).append('\n');
                    }
                    result = stringBuilder.toString();

                } catch (MalformedURLException ex) {
                    Logger.e(TAG, ex);
                    // The original exception is only logged; listeners receive a new Exception
                    // with a fixed message and no cause.
                    result = new Exception("Malformed API URL");
                } catch (IOException ex) {
                    Logger.e(TAG, ex);
                    result = new Exception("Failed to fetch API response. Please try after sometime.");
                } catch (Exception ex) {
                    Logger.e(TAG, ex);
                    result = new Exception("Unexpected API Exception. (" + ex.getMessage() + ")");
                } finally {
                    // The reader is closed on every path once opened. A failure while closing is
                    // ignored so it cannot replace the result.
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (Exception ex) {
                        }
                    }
                }
            }

            return result;
        }
    }

    //=================================================================================================================
    // Private Class - Fetching and Parsing General Info in Background.
    //=================================================================================================================
    private class FetchGeneralInfoTask extends FetchDataTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return super.doInBackground(new Object[] {String.format(mApiBaseUrl + "/api/miner_new/%s", mAccount.getAddress())});
        }

        protected void onPostExecute(Object result) {
            // A finishing task that is no longer the active loader is dropped without touching
            // state or notifying anyone.
            if (mActiveGeneralInfoLoader == this) {
                Exception e = null;
                if (result instanceof Exception) {
                    e = (Exception) result;
                } else {
                    try {
                        // getInstance returns null until PermanentStorage.initialize has run. The
                        // resulting failure is caught below and reported as a parse failure.
                        long offlineDetectionDelay = PermanentStorage.getInstance().getSettingOfflineDetectionDelay();
                        mGeneralInfo = new GeneralInfo(new JSONObject((String) result), offlineDetectionDelay);
                        // Only a successful parse moves the timestamp, so a failed fetch keeps
                        // both the previous data and its fetch time.
                        mGeneralInfoLastFetchTime = System.currentTimeMillis();
                    } catch (Exception ex) {
                        Logger.e(TAG, "Failed to parse API Response", ex);
                        e = new Exception("Failed to parse API response");
                    }
                }
                // Cleared before notifying, so a listener that calls requestGeneralInfo from its
                // callback is not ignored as busy.
                mActiveGeneralInfoLoader = null;
                triggerGeneralInfoRequestComplete(e);
            }
        }
    }

    //=================================================================================================================
    // Private Class - Fetching and Parsing Homepage Data in Background.
    //=================================================================================================================
    private class FetchHomepageTask extends FetchDataTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return super.doInBackground(new Object[] {String.format(mApiBaseUrl + "/miners/%s", mAccount.getAddress())});
        }

        protected void onPostExecute(Object result) {
            if (mActiveHomepageLoader == this) {
                Exception e = null;
                if (result instanceof Exception) {
                    e = (Exception) result;
                } else {
                    try {
                        mHomepage = new Homepage((String) result, mAccount.getType() == Account.Type.ETHEREUM_CLASSIC);
                        // Set only after Homepage is built without throwing; on failure the
                        // earlier page and timestamp remain.
                        mHomepageLastFetchTime = System.currentTimeMillis();
                    } catch (Exception ex) {
                        Logger.e(TAG, "Failed to parse API Response", ex);
                        e = new Exception("Failed to parse API response");
                    }
                }
                // Cleared before notifying so a callback can start the next homepage request.
                mActiveHomepageLoader = null;
                triggerHomepageRequestComplete(e);
            }
        }
    }

    //=================================================================================================================
    // Private Class - Fetching and Parsing Hashrate History
    //=================================================================================================================
    private class FetchHashrateHistory extends FetchDataTask {
        private HashrateHistoryEventListener mEventListener;
        private Worker mWorker;

        public FetchHashrateHistory(Worker worker, HashrateHistoryEventListener eventListener) {
            super();
            mEventListener = eventListener;
            mWorker = worker;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return super.doInBackground(new Object[] {String.format(mApiBaseUrl + "/miners/%s/%s/hashrate", mAccount.getAddress(), mWorker.getId())});
        }

        @Override
        protected void onPostExecute(Object o) {
            // There is no loader check, so every started history task reports, including
            // overlapping ones for the same worker.
            Exception exception = null;
            HashrateHistory hashrateHistory = null;
            if (o instanceof Exception) {
                exception = (Exception) o;
            } else {
                String response = (String) o;
                try {
                    hashrateHistory = new HashrateHistory(response, mAccount.getType() == Account.Type.ETHEREUM_CLASSIC);
                } catch (Exception e) {
                    Logger.e(TAG, "Failed to parse API response", e);
                    exception = new Exception("Failed to parse API response");
                }
            }
            // With a null listener the download still runs, but its result is discarded.
            if (mEventListener != null) {
                try {
                    mEventListener.onHashrateHistoryUpdated(mAccount, mWorker, hashrateHistory, exception);
                } catch (Exception e) {
                    Logger.w(TAG, "Unhandled exception in event listener", e);
                }
            }
        }
    }
}
