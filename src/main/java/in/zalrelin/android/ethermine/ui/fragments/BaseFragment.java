package in.zalrelin.android.ethermine.ui.fragments;

import android.support.v4.app.Fragment;

import in.zalrelin.android.ethermine.core.EthermineApi;
import in.zalrelin.android.ethermine.core.models.Account;
import in.zalrelin.android.ethermine.core.models.GeneralInfo;
import in.zalrelin.android.ethermine.core.models.Homepage;

/**
 * Base class for Ethermine.org Wallet Address(Account) Data Fragments.
 * <p>
 * Not to be instantiated directly. It provides the basic plumbing for
 * displaying data retrieved from Ethermine.org, such as Account selection
 * and API class initialization and registration.
 * <p>
 * It registers itself as an EventListener and is notified when data
 * is received by the API class.
 */
public abstract class BaseFragment extends Fragment implements EthermineApi.EventListener {

    private EthermineApi mApi;
    private Account mAccount;

    public BaseFragment() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mApi != null) mApi.unregisterEventListener(this);
    }

    /**
     * Unregisters from the previous account's API first, so its events stop reaching this fragment
     * once the account changes.
     */
    public void setAccount(Account value) {
        if (mApi != null) mApi.unregisterEventListener(this);
        mAccount = value;
        // Subclasses may touch views that do not exist yet; any failure is ignored so the listener
        // for the new account is still registered.
        try { resetUserInterface(); } catch (Exception ex) { }
        // No cached API instance leaves mApi null, and no events arrive until the next setAccount
        // call.
        mApi = EthermineApi.getCachedInstance(mAccount);
        if (mApi != null) mApi.registerEventListener(this);
    }

    /**
     * Looked up again on each call rather than returning mApi, so the result can be null.
     */
    protected EthermineApi getApi() { return EthermineApi.getCachedInstance(mAccount); }
    protected Account getAccount() { return mAccount; }
    protected abstract void resetUserInterface();

    @Override
    public void onHomepageRequestComplete(Account account, Homepage homepageData, Exception ex) {
        // Intentionally left blank
    }

    @Override
    public void onGeneralInfoRequestComplete(Account account, GeneralInfo data, Exception ex) {
        // Intentionally left blank
    }

}
