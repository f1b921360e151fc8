package in.zalrelin.android.ethermine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import in.zalrelin.android.ethermine.core.Analytics;
import in.zalrelin.android.ethermine.core.EthermineApi;
import in.zalrelin.android.ethermine.core.PermanentStorage;
import in.zalrelin.android.ethermine.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import pool.PoolServer;

/**
 * Base of the app's tests. Robolectric keeps the app's static singletons from one test to the
 * next, so each test clears them and starts the Application again, as a new process would. Native
 * graphics measure text as a device does, so the layouts get their real sizes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppHarness {

    /** The addresses of the miners in the pool states below. */
    protected static final String ETH_ADDRESS = "e7e7e7";
    protected static final String ETC_ADDRESS = "c1c1c1";

    private HttpServer mPool;
    private File mPoolState;

    @Before
    public void startApp() throws Exception {
        setStatic(PermanentStorage.class, "mInstance", null);
        setStatic(Analytics.class, "mFirebase", null);
        Field cache = EthermineApi.class.getDeclaredField("OBJECT_CACHE");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        RuntimeEnvironment.getApplication().onCreate();
    }

    @After
    public void stopPool() {
        if (mPool != null) mPool.stop(0);
    }

    /** Starts the pool stand-in on the given state and points the app at it. */
    protected void startPool(String state) throws Exception {
        mPoolState = File.createTempFile("pool", ".json");
        mPoolState.deleteOnExit();
        setPoolState(state);
        mPool = PoolServer.start(mPoolState, 0);
        pointAppAt(mPool);
    }

    /** The stand-in reads its state on each request, so this changes what the next fetch sees. */
    protected void setPoolState(String state) throws Exception {
        Files.write(mPoolState.toPath(), state.getBytes(StandardCharsets.UTF_8));
    }

    /** A pool state with the given miner under each coin; null leaves a coin without miners. */
    protected static String poolState(String ethMiner, String etcMiner) {
        return "{\"eth\": " + coin(ETH_ADDRESS, ethMiner, 2000, 1e-13) + ", \"etc\": " + coin(ETC_ADDRESS, etcMiner, 20, 4e-12) + "}";
    }

    private static String coin(String address, String miner, double usd, double reward) {
        return "{\"prices\": {\"usd\": " + usd + ", \"btc\": 0.05}, \"rewardPerHashMinute\": " + reward
                + ", \"miners\": {" + (miner == null ? "" : "\"" + address + "\": " + miner) + "}}";
    }

    /** A miner with these workers, rounds 7 (0.3) and 6 (0.2), and payout 3 of 0.4, an hour ago. */
    protected static String miner(String... workers) {
        return "{\"workers\": {" + String.join(", ", workers) + "}, \"rounds\": ["
                + "{\"id\": 7, \"block\": 100, \"work\": 300, \"amount\": 0.3, \"processed\": 1}, "
                + "{\"id\": 6, \"block\": 90, \"work\": 100, \"amount\": 0.2, \"processed\": 1}], \"payouts\": ["
                + "{\"id\": 3, \"start\": 50, \"end\": 90, \"amount\": 0.4, \"txHash\": \"0xfeed\", \"paidSecondsAgo\": 3600}]}";
    }

    /** A worker with its last share that long ago and a sample of 10 valid, 1 invalid shares per hashrate. */
    protected static String worker(String name, long lastShareSecondsAgo, long... hashrates) {
        StringBuilder samples = new StringBuilder();
        for (long hashrate : hashrates) samples.append(samples.length() == 0 ? "" : ", ").append("[" + hashrate + ", 10, 1]");
        return "\"" + name + "\": {\"lastShareSecondsAgo\": " + lastShareSecondsAgo + ", \"samples\": [" + samples + "]}";
    }

    protected static void pointAppAt(HttpServer pool) {
        String base = "http://127.0.0.1:" + pool.getAddress().getPort();
        System.setProperty("ethermine.eth.url", base + "/eth");
        System.setProperty("ethermine.etc.url", base + "/etc");
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts MainActivity and runs it until its pages show their account's first results. */
    protected static MainActivity startMain(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idleUntil(() -> !text(page(main, 2), R.id.lblHeaderCurrencyCode).equals("XXX")
                && page(main, 0).findViewById(R.id.prgChartLoader).getVisibility() == View.GONE);
        return main;
    }

    /** The view of MainActivity's page: 0 overview, 1 workers, 2 payments. */
    protected static View page(MainActivity main, int position) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    /** A tap at that fraction of the view's width, half way down. */
    protected static void tap(View view, float fractionOfWidth) {
        float x = view.getWidth() * fractionOfWidth, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds: fetches finish on their own threads. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Advancing the looper's clock lets the pending frames lay out changed views.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }
}
