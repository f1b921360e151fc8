package in.zalrelin.android.ethermine.core;

import android.content.Context;
import android.content.SharedPreferences;

import in.zalrelin.android.commons.log.Logger;
import in.zalrelin.android.ethermine.core.models.Account;

/**
 * Process-wide settings store backed by one SharedPreferences file. Writes use apply(), so getters
 * see a new value at once while the disk write happens later.
 */
public class PermanentStorage {

    private static final String TAG = "Storage";

    private static final String FILE_NAME = "permanent_storage";

    private static PermanentStorage mInstance;

    private SharedPreferences mSharedPreferences;

    private PermanentStorage(Context context) {
        mSharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Only the first call creates the instance. Later calls, and the contexts passed to them, are
     * ignored.
     */
    public static void initialize(Context context) {
        Logger.d(TAG, "Initialize");
        if (mInstance != null) {
            Logger.d(TAG, "Initialize [SKIP-ALREADY-INITIALIZED]");
        } else {
            mInstance = new PermanentStorage(context);
            Logger.d(TAG, "Initialize [OK]");
        }
    }

    /**
     * Null until initialize has been called.
     */
    public static PermanentStorage getInstance() {
        return mInstance;
    }
    
    /*============================================================================================*\
     * Permanent Storage Settings
    \*============================================================================================*/

    public boolean getConfigIsPremium() {
        return mSharedPreferences.getBoolean("Config/IsPremium", false);
    }

    /**
     * Set if the user has purchased Premium or not.
     */
    public void setConfigIsPremium(boolean isPremium) {
        mSharedPreferences.edit().putBoolean("Config/IsPremium", isPremium).apply();
    }

    /**
     * Retrieve the ETH Account stored in the Shared Preferences.
     */
    public Account getETHAccount() {
        Account account = null;
        try {
            // A missing key and a stored value that Account cannot parse both give null.
            account = new Account(mSharedPreferences.getString("Config/ETHAccount", null));
        } catch (Exception e) {
            // Ignore
        }
        return account;
    }

    /**
     * Set an ETH Account and return the same.
     *
     * @return An Account instance.
     */
    public Account setETHAccount(String address) {
        Account account;
        // A null or blank address removes the stored account and returns null.
        if (address == null || address.trim().equals("")) {
            mSharedPreferences.edit().remove("Config/ETHAccount").apply();
            account = null;
        } else {
            address = address.trim();
            // A leading "0x" is removed after trimming, so " 0xab12 " is stored as "ab12".
            if (address.startsWith("0x")) {
                address = address.substring(2);
            }
            // ETH accounts always get id 1. getETHAccount reads back the toString form written
            // here.
            account = new Account(1L, Account.Type.ETHEREUM, address);
            mSharedPreferences.edit().putString("Config/ETHAccount", account.toString()).apply();
        }
        return account;
    }

    /**
     * Retrieve the ETC Account stored in the Shared Preferences.
     */
    public Account getETCAccount() {
        Account account = null;
        try {
            account = new Account(mSharedPreferences.getString("Config/ETCAccount", null));
        } catch (Exception e) {
            // Ignore
        }
        return account;
    }

    /**
     * Set an ETC Account and return the same.
     *
     * @return An Account instance.
     */
    public Account setETCAccount(String address) {
        Account account;
        if (address == null || address.trim().equals("")) {
            mSharedPreferences.edit().remove("Config/ETCAccount").apply();
            account = null;
        } else {
            address = address.trim();
            if (address.startsWith("0x")) {
                address = address.substring(2);
            }
            // ETC accounts always get id 2.
            account = new Account(2L, Account.Type.ETHEREUM_CLASSIC, address);
            mSharedPreferences.edit().putString("Config/ETCAccount", account.toString()).apply();
        }
        return account;
    }

    /**
     * @return true if at-least one of the ETH or ETC accounts are configured, otherwise false.
     */
    public boolean hasAtleastOneAccount() {
        return getETHAccount() != null || getETCAccount() != null;
    }

    /**
     * @return true if both ETH and ETC accounts are configured, otherwise false.
     */
    public boolean hasMultipleAccounts() {
        // True only when both are set.
        return getETHAccount() != null && getETCAccount() != null;
    }

    /**
     * @return true if auto payment tracking is enabled. Otherwise false.
     */
    public boolean getSettingPaymentTrackerEnabled() {
        // On by default. Both worker notification settings below also default to on.
        return mSharedPreferences.getBoolean("Setting/PaymentTrackerEnabled", true);
    }

    /**
     * Set whether auto payment tracking is enabled
     */
    public void setSettingPaymentTrackerEnabled(boolean paymentTrackerEnabled) {
        mSharedPreferences.edit().putBoolean("Setting/PaymentTrackerEnabled", paymentTrackerEnabled).apply();
    }
    
    /**
     * @return true if notifications are to be sent if a worker is offline. Otherwise false.
     */
    public boolean getSettingNotifWorkerOffline() {
        return mSharedPreferences.getBoolean("Setting/NotifWorkerOffline", true);
    }
    
    /**
     * Set whether notifications are to be sent if a worker is offline.
     */
    public void setSettingNotifWorkerOffline(boolean notifWorkerOffline) {
        mSharedPreferences.edit().putBoolean("Setting/NotifWorkerOffline", notifWorkerOffline).apply();
    }
    
    /**
     * @return true if notifications are to be sent if a worker comes online. otherwise false.
     */
    public boolean getSettingNotifWorkerOnline() {
        return mSharedPreferences.getBoolean("Setting/NotifWorkerOnline", true);
    }
    
    /**
     * Set whether notifications are to be sent if a worker comes online.
     */
    public void setSettingNotifWorkerOnline(boolean notifWorkerOnline) {
        mSharedPreferences.edit().putBoolean("Setting/NotifWorkerOnline", notifWorkerOnline).apply();
    }

    /**
     * @return the background monitoring interval (in minutes).
     */
    public int getSettingBackgroundMonitoringInterval() {
        // Reads the key that setSettingBackgroundCheckInterval writes; the default is 10.
        return mSharedPreferences.getInt("Setting/BackgroundMonitoringInterval", 10);
    }

    /**
     * Set background monitoring interval (in minutes). This is the duration to check status of miners in background.
     */
    public void setSettingBackgroundCheckInterval(int checkInterval) {
        // Writes the same key that getSettingBackgroundMonitoringInterval reads, despite the
        // different method name.
        mSharedPreferences.edit().putInt("Setting/BackgroundMonitoringInterval", checkInterval).apply();
    }
    
    /**
     * @return The offline detection delay in seconds
     */
    public long getSettingOfflineDetectionDelay() {
        // Defaults to 60 seconds. EthermineApi passes this value to GeneralInfo when parsing.
        return mSharedPreferences.getLong("Setting/OfflineDetectionDelay", 60L);
    }
    
    /**
     * Set offline detection delay (in seconds)
     */
    public void setSettingOfflineDetectionDelay(long offlineDetectionDelay) {
        mSharedPreferences.edit().putLong("Setting/OfflineDetectionDelay", offlineDetectionDelay).apply();
    }

    /**
     * @return The default home page
     */
    public String getSettingDefaultHomepage() {
        return mSharedPreferences.getString("Setting/DefaultHomepage", "HASHRATE");
    }
    
    /**
     * Set default homepage
     */
    public void setSettingDefaultHomepage(String defaultHomepage) {
        mSharedPreferences.edit().putString("Setting/DefaultHomepage", defaultHomepage).apply();
    }

    /**
     * @return The default payments page
     */
    public String getSettingDefaultPaymentsPage() {
        return mSharedPreferences.getString("Setting/DefaultPaymentsPage", "PAYMENTS");
    }

    /**
     * Set default payments page
     */
    public void setSettingDefaultPaymentsPage(String defaultPaymentsPage) {
        mSharedPreferences.edit().putString("Setting/DefaultPaymentsPage", defaultPaymentsPage).apply();
    }

    /**
     * @return The stored address, or null if none is set.
     */
    public String getSettingAddress() {
        return mSharedPreferences.getString("Setting/Address", null);
    }
    
    /**
     * Set the stored address
     */
    public void setSettingAddress(String address) {
        if (address == null) {
            mSharedPreferences.edit().remove("Setting/Address").apply();
        }
        mSharedPreferences.edit().putString("Setting/Address", address).apply();
    }
}
