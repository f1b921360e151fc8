/*
 * Robolectric tests of the entry screens. A launcher start without accounts goes to InitActivity,
 * and the login form stores a trimmed address and starts MainActivity with an intent that is then
 * followed. The about screen shows the app name and version.
 */
package in.zalrelin.android.ethermine.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import in.zalrelin.android.ethermine.AppHarness;
import in.zalrelin.android.ethermine.R;
import in.zalrelin.android.ethermine.core.PermanentStorage;
import in.zalrelin.android.ethermine.core.models.Account;
import in.zalrelin.android.ethermine.ui.fragments.Pages;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends AppHarness {

    /**
     * Uses the package manager's launch intent, so MainActivity starts the way the home screen
     * icon would start it.
     */
    static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("in.zalrelin.android.ethermine");
    }

    @Test
    public void launcherStartWithoutAccountOpensLogin() {
        Activity main = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();

        // With no account stored, MainActivity starts InitActivity and finishes itself.
        assertEquals(InitActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void loginStoresTrimmedAddressAndOpensItsPages() {
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        ((EditText) init.findViewById(R.id.txtEthereum)).setText("  0xabc123 ");
        init.findViewById(R.id.cmdOk).performClick();

        Account eth = PermanentStorage.getInstance().getETHAccount();
        assertEquals("abc123", eth.getAddress());
        assertNull(PermanentStorage.getInstance().getETCAccount());
        // The login analytics event is the first line logged under the FirebaseAnalytics tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("event login"));
        Intent next = shadowOf(init).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(init.isFinishing());

        // MainActivity is built from the very intent that InitActivity started, and each of its
        // three pages must be bound to the new Ethereum account.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        for (int page = 0; page < 3; page++) assertEquals(eth, Pages.accountOf(pager, page));
    }

    @Test
    public void loginWithBothFieldsEmptyShowsErrorAndStays() {
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        assertEquals(View.GONE, init.findViewById(R.id.lblError).getVisibility());
        ((EditText) init.findViewById(R.id.txtEthereumClassic)).setText("   ");
        init.findViewById(R.id.cmdOk).performClick();

        assertEquals(View.VISIBLE, init.findViewById(R.id.lblError).getVisibility());
        assertNull(shadowOf(init).getNextStartedActivity());
        assertTrue(!init.isFinishing());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertEquals("Ethermine Monitor", ((TextView) about.findViewById(R.id.lblName)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.lblVersion)).getText().toString());
    }
}
