/*
 * Shows the settings screen and keeps each row in step with values held in PermanentStorage. Rows
 * are wrapped by CustomPreference, which turns a click on the row or its switch into a call to
 * handlePreferenceClick. Switch rows write their state straight to storage, while other rows open
 * a popup. Popups are panels shown over a shared overlay: each popup installs its own click
 * listener on the overlay, and a click on the overlay, direct or through performClick, hides
 * whichever popup set it. Radio-list popups are wrapped by CustomListPreference and report picks
 * to handleListPrefSelected, which stores the value and refreshes that row's description.
 */
package in.zalrelin.android.ethermine.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import in.zalrelin.android.ethermine.R;
import in.zalrelin.android.ethermine.core.Analytics;
import in.zalrelin.android.ethermine.core.PermanentStorage;
import in.zalrelin.android.ethermine.core.background.BootCompletedReceiver;
import in.zalrelin.android.ethermine.core.models.Account;

@SuppressLint("DefaultLocale")
public class SettingsActivity extends AppCompatActivity {
    // Preference elements
    private CustomPreference prefEthereumAccount;
    private CustomPreference prefEthereumClassicAccount;
    private CustomPreference prefBackgroundCheckInterval;
    private CustomListPreference prefLstBackgroundCheckInterval;
    private CustomPreference prefNotifyOnline;
    private CustomPreference prefNotifyOffline;
    private CustomPreference prefOfflineDetectionCriteria;
    private CustomPreference prefDefaultHomepage;
    private CustomListPreference prefLstDefaultHomepage;
    private CustomPreference prefDefaultPaymentsPage;
    private CustomListPreference prefLstDefaultPaymentsPage;
    private CustomPreference prefPaymentDetails;
    private CustomPreference prefRemoveAds;
    private CustomPreference prefRateThisApp;
    private CustomPreference prefGetInTouch;
    private CustomPreference prefAbout;

    /**
     * Full-screen panel behind every popup. Its click listener is replaced each time a popup
     * opens, so a click on it closes only the most recently opened popup.
     */
    private ViewGroup mOverlayPanel;

    // Misc
    private PermanentStorage mStorage = PermanentStorage.getInstance();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        performInitialSetup();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    private void performInitialSetup() {
        // Collect view elements
        mOverlayPanel = (ViewGroup) findViewById(R.id.pnlOverlay);
        // The list preferences are built before the update calls below, because those calls select
        // radio buttons through them.
        prefLstDefaultHomepage = new CustomListPreference(R.id.poHomepage);
        prefLstDefaultPaymentsPage = new CustomListPreference(R.id.poPayments);
        prefLstBackgroundCheckInterval = new CustomListPreference(R.id.poRefreshInterval);
        prefAbout = new CustomPreference(R.id.prefAbout);
        prefRemoveAds = new CustomPreference(R.id.prefRemoveAds);
        prefGetInTouch = new CustomPreference(R.id.prefGetInTouch);
        prefRateThisApp = new CustomPreference(R.id.prefRateThisApp);
        prefNotifyOnline = new CustomPreference(R.id.prefNotifyOnline);
        prefNotifyOffline = new CustomPreference(R.id.prefNotifyOffline);
        prefPaymentDetails = new CustomPreference(R.id.prefPaymentDetails);
        prefEthereumAccount = new CustomPreference(R.id.prefEthereumAccount);
        prefDefaultHomepage = new CustomPreference(R.id.prefDefaultHomepage);
        prefDefaultPaymentsPage = new CustomPreference(R.id.prefDefaultPaymentsPage);
        prefEthereumClassicAccount = new CustomPreference(R.id.prefEthereumClassicAccount);
        prefBackgroundCheckInterval = new CustomPreference(R.id.prefBackgroundCheckInterval);
        prefOfflineDetectionCriteria = new CustomPreference(R.id.prefOfflineDetectionCriteria);

        // Setup values for views
        updatePrefEthereumAccount();
        updatePrefDefaultHomepage();
        updatePrefDefaultPaymentsPage();
        updatePrefEthereumClassicAccount();
        updatePrefBackgroundCheckInterval();
        updatePrefOfflineDetectionCriteria();

        // setChecked changes the Switch without a click, so loading these states does not reach
        // handlePreferenceClick.
        prefNotifyOnline.setChecked(mStorage.getSettingNotifWorkerOnline());
        prefNotifyOffline.setChecked(mStorage.getSettingNotifWorkerOffline());
        prefPaymentDetails.setChecked(mStorage.getSettingPaymentTrackerEnabled());
        // The row is hidden for premium users, so its click case can only be reached otherwise.
        findViewById(R.id.prefRemoveAds).setVisibility(mStorage.getConfigIsPremium() ? View.GONE : View.VISIBLE);
    }


    private void updatePrefEthereumAccount() {
        Account a = mStorage.getETHAccount();
        // A missing account and an account without an address both show the not-configured text.
        String s = (a == null ? null : a.getAddress());
        prefEthereumAccount.setDescription(s == null ? "Account not configured" : s);
    }

    private void updatePrefEthereumClassicAccount() {
        Account a = mStorage.getETCAccount();
        String s = (a == null ? null : a.getAddress());
        prefEthereumClassicAccount.setDescription(s == null ? "Account not configured" : s);
    }

    private void updatePrefDefaultHomepage() {
        String tag = mStorage.getSettingDefaultHomepage();

        String description = "Select";
        // Switching on a String needs a non-null tag. An unrecognised tag leaves the description
        // as "Select" but is still passed to the list for selection.
        switch (tag) {
            case "HASHRATE":
                description = "Hashrate History";
                break;

            case "WORKERS":
                description = "Workers History";
                break;

            case "SHARES":
                description = "Shares History";
                break;
        }
        prefDefaultHomepage.setDescription(description);
        prefLstDefaultHomepage.setSelected(tag);
    }

    private void updatePrefDefaultPaymentsPage() {
        String tag = mStorage.getSettingDefaultPaymentsPage();
        // Any value other than "CHARTS" is described as the payments view.
        String s = tag.equals("CHARTS") ? "Charts View" : "Payments View";
        prefDefaultPaymentsPage.setDescription(s);
        prefLstDefaultPaymentsPage.setSelected(tag);
    }

    private void updatePrefBackgroundCheckInterval() {
        int val = mStorage.getSettingBackgroundMonitoringInterval();
        // An interval of 0 reads as disabled. For example, 15 becomes "After every 15 minutes",
        // and the radio button tagged "15" is checked if one exists.
        prefBackgroundCheckInterval.setDescription(val == 0 ? "Background check disabled" :
                String.format("After every %d minutes", val));
        prefLstBackgroundCheckInterval.setSelected("" + val);
    }

    private void updatePrefOfflineDetectionCriteria() {
        long val = mStorage.getSettingOfflineDetectionDelay();
        // The delay is in minutes, so 90 is shown as "1 Hr 30 Min".
        int hr = (int) (val / 60);
        int min = (int) (val % 60);
        prefOfflineDetectionCriteria.setDescription(String.format(
                "Last share submit time > %d Hr %d Min", hr, min));
    }

    private void showOfflineDetectionCriteriaSelector() {
        long val = mStorage.getSettingOfflineDetectionDelay();
        int hr = (int) (val / 60);
        int min = (int) (val % 60);

        // The pickers are reset from the stored delay on every open, so closing through the
        // overlay without OK leaves both storage and the next open unchanged.
        final View root = findViewById(R.id.poOfflineDetection);
        final NumberPicker npHours = (NumberPicker) root.findViewById(R.id.npHours);
        final NumberPicker npMinutes = (NumberPicker) root.findViewById(R.id.npMinutes);

        // Pickers allow up to 24 h and 59 min, so the largest pick is 1,499 minutes.
        npHours.setMinValue(0);
        npHours.setMaxValue(24);
        npMinutes.setMinValue(0);
        npMinutes.setMaxValue(59);
        npHours.setValue(hr);
        npMinutes.setValue(min);

        root.findViewById(R.id.cmdOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked values are turned back into minutes and never stored below 5. For
                // example, 0 h 3 min is saved as 5, while 1 h 0 min is saved as 60.
                long val = npHours.getValue() * 60 + npMinutes.getValue();
                mStorage.setSettingOfflineDetectionDelay(val > 5 ? val : 5);
                // Closes the popup through the overlay listener installed below, which is always
                // set before the popup becomes visible at the end of this method.
                mOverlayPanel.performClick();
                updatePrefOfflineDetectionCriteria();
                Analytics.reportConfigChange("offline_detection_criteria", "" + val);
            }
        });
        mOverlayPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                root.setVisibility(View.GONE);
                mOverlayPanel.setVisibility(View.GONE);
            }
        });

        root.setVisibility(View.VISIBLE);
        mOverlayPanel.setVisibility(View.VISIBLE);
    }

    private void showAccountPopup(final String currency) {
        // Get the currently saved account, if stored
        Account a = currency.equals("ETH") ? mStorage.getETHAccount() : mStorage.getETCAccount();
        final String prevValue = a == null ? null : a.getAddress();

        final View root = findViewById(R.id.poAccount);
        final EditText et = (EditText) root.findViewById(R.id.txtAddress);
        et.setText(prevValue == null ? "" : prevValue);

        root.findViewById(R.id.cmdOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide the keyboard first
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is dismissed using the OK button's window token before the popup is
                // removed.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // Update setting
                if (currency.equals("ETH")) mStorage.setETHAccount(et.getText().toString());
                else mStorage.setETCAccount(et.getText().toString());

                mOverlayPanel.performClick();

                // User has deleted both the accounts
                if (mStorage.getETHAccount() == null && mStorage.getETCAccount() == null) {
                    // Finishing leaves the screen; otherwise only the row for the edited currency
                    // is refreshed.
                    finish();
                } else if (currency.equals("ETH")) {
                    updatePrefEthereumAccount();
                } else {
                    updatePrefEthereumClassicAccount();
                }
            }
        });

        // Cancel only closes the popup. The field is refilled from storage on the next open, so
        // typed text is discarded.
        root.findViewById(R.id.cmdCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOverlayPanel.performClick();
            }
        });

        mOverlayPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                root.setVisibility(View.GONE);
                mOverlayPanel.setVisibility(View.GONE);
            }
        });

        root.setVisibility(View.VISIBLE);
        mOverlayPanel.setVisibility(View.VISIBLE);

    }


    private void handlePreferenceClick(CustomPreference preference, boolean isChecked) {
        // Dispatch is by the row container's id. isChecked only matters for switch rows and is
        // false for rows without a switch.
        switch (preference.getId()) {
            case R.id.prefEthereumAccount:
                showAccountPopup("ETH");
                break;

            case R.id.prefEthereumClassicAccount:
                showAccountPopup("ETC");
                break;

            case R.id.prefOfflineDetectionCriteria:
                showOfflineDetectionCriteriaSelector();
                break;

            case R.id.prefBackgroundCheckInterval:
                prefLstBackgroundCheckInterval.show();
                break;

            case R.id.prefNotifyOffline:
                mStorage.setSettingNotifWorkerOffline(isChecked);
                break;

            case R.id.prefNotifyOnline:
                mStorage.setSettingNotifWorkerOnline(isChecked);
                break;

            case R.id.prefDefaultHomepage:
                prefLstDefaultHomepage.show();
                break;

            case R.id.prefDefaultPaymentsPage:
                prefLstDefaultPaymentsPage.show();
                break;

            case R.id.prefPaymentDetails:
                mStorage.setSettingPaymentTrackerEnabled(isChecked);
                break;

            case R.id.prefRemoveAds:
                Analytics.reportBuyPremiumClick("settings");
                // The activity that receives this result gets RESULT_OK with
                // launch_premium_payment set to true, and this screen finishes.
                Intent intent = new Intent();
                intent.putExtra("launch_premium_payment", true);
                setResult(RESULT_OK, intent);
                finish();
                break;

            case R.id.prefRateThisApp:
                Analytics.reportRatingClick("settings");
                // The market: scheme needs an app that handles it. When none does, startActivity
                // throws ActivityNotFoundException and the web store page is opened instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    // Google Play might not be installed?
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/apps/details?id=" + getPackageName()
                    )));
                }
                break;

            case R.id.prefGetInTouch:
                Analytics.reportContactClick();
                String version;
                // Any failure while looking up the version leaves it null, and the subject is then
                // sent without the version suffix.
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    version = pInfo.versionName;
                } catch (Exception e) {
                    version = null;
                }

                Intent emailIntent = new Intent(
                        Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@example.com" , null));
                // The subject marks premium users and appends "(Version: ...)" directly after the
                // app name when the version is known.
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, (mStorage.getConfigIsPremium() ? "Ethermine Monitor (Premium)" : "Ethermine Monitor") + (version == null ? "" : "(Version: " + version + ")"));
                startActivity(Intent.createChooser(emailIntent, "Contact Developer"));
                break;

            case R.id.prefAbout:
                startActivity(new Intent(this, AboutActivity.class));
                break;
        }
    }

    /**
     * id is the root view id of the list popup that fired, and value is the tag of the chosen
     * radio button.
     */
    private void handleListPrefSelected(int id, String value) {
        switch (id) {
            case R.id.poRefreshInterval:
                Analytics.reportConfigChange("bg_check_interval", value);
                // The interval tag must parse as an integer, or parseInt throws
                // NumberFormatException. The value is stored before createAlarms runs, so anything
                // that reads the setting there sees the new interval.
                mStorage.setSettingBackgroundCheckInterval(Integer.parseInt(value));
                BootCompletedReceiver.createAlarms(this);
                updatePrefBackgroundCheckInterval();
                break;

            case R.id.poHomepage:
                Analytics.reportConfigChange("default_homepage", value);
                mStorage.setSettingDefaultHomepage(value);
                updatePrefDefaultHomepage();
                break;

            case R.id.poPayments:
                Analytics.reportConfigChange("default_payments_page", value);
                mStorage.setSettingDefaultPaymentsPage(value);
                updatePrefDefaultPaymentsPage();
                break;
        }
    }


    // ----------------------------------------------------------------
    // INNER CLASSES
    // ----------------------------------------------------------------
    private class CustomListPreference implements RadioGroup.OnCheckedChangeListener {
        /**
         * Wraps a popup panel holding a RadioGroup whose buttons carry their values as String
         * tags; the panel's own id tells handleListPrefSelected which setting it controls.
         */
        private View mRootView;
        private RadioGroup mRadioGroup;


        CustomListPreference(int rootViewId) {
            mRootView = findViewById(rootViewId);
            mRadioGroup = (RadioGroup) mRootView.findViewById(R.id.radioGroup);
            // The wrapper listens to its own group, so any change of the checked button, including
            // one made by setSelected, is handled as a pick.
            mRadioGroup.setOnCheckedChangeListener(this);
        }


        void show() {
            mOverlayPanel.setVisibility(View.VISIBLE);
            mRootView.setVisibility(View.VISIBLE);
            // The overlay listener is replaced on each show, so a click outside closes this list
            // even if another popup used the overlay earlier.
            mOverlayPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CustomListPreference.this.hide();
                }
            });
        }


        void hide() {
            mRootView.setVisibility(View.GONE);
            mOverlayPanel.setVisibility(View.GONE);
        }


        void setSelected(String tag) {
            int count = mRadioGroup.getChildCount();
            for (int i=0; i<count; i++) {
                // Every child of the group must have a tag. The first child whose tag equals the
                // argument is checked, and when none matches the current check is left alone.
                if (mRadioGroup.getChildAt(i).getTag().equals(tag)) {
                    // RadioGroup.check notifies the listener when the checked id changes. A change
                    // here therefore passes the current value to handleListPrefSelected, which
                    // stores it again and refreshes the row; the repeated check is then a no-op.
                    mRadioGroup.check(mRadioGroup.getChildAt(i).getId());
                    break;
                }
            }
        }


        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int id) {
            // The clicked button's tag is the value handed on, and the popup hides after each
            // pick.
            handleListPrefSelected(mRootView.getId(), (String) radioGroup.findViewById(id).getTag());
            hide();
        }
    }



    /**
     * Wraps one settings row: a container, an optional Switch with id swTitle and a description
     * label; rows without a switch leave mSwitch null.
     */
    private class CustomPreference implements View.OnClickListener {
        private ViewGroup mContainer;
        private Switch mSwitch;
        private TextView mDescription;


        CustomPreference(int containerId) {
            mContainer = (ViewGroup) findViewById(containerId);
            mSwitch = (Switch) mContainer.findViewById(R.id.swTitle);
            mDescription = (TextView) mContainer.findViewById(R.id.lblDescription);
            // Every row starts enabled, so the container and the switch both send clicks to
            // onClick.
            setEnabled(true);
        }


        public int getId() {
            return mContainer.getId();
        }


        void setChecked(boolean checked) {
            mSwitch.setChecked(checked);
        }


        void setDescription(String subtitle) {
            mDescription.setText(subtitle);
        }


        /**
         * Disabled rows are dimmed to 40% opacity and lose their click listeners, so they no
         * longer reach handlePreferenceClick.
         */
        void setEnabled(boolean enabled) {
            if (enabled) {
                mContainer.setAlpha(1.0f);
                mContainer.setOnClickListener(this);
                if (mSwitch != null) {
                    mSwitch.setOnClickListener(this);
                }

            } else {
                mContainer.setAlpha(0.4f);
                mContainer.setOnClickListener(null);
                if (mSwitch != null) {
                    mSwitch.setOnClickListener(null);
                }
            }
        }


        @Override
        public void onClick(View view) {
            // A click on the Switch has already toggled it, so only clicks elsewhere on the row
            // flip it here. Either way the handler receives the state after the toggle.
            if (mSwitch != null && view != mSwitch) {
                mSwitch.setChecked(!mSwitch.isChecked());
            }
            handlePreferenceClick(this, (mSwitch != null && mSwitch.isChecked()));
        }
    }
}
