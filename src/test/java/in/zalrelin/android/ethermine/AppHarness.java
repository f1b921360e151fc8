package in.zalrelin.android.ethermine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import in.zalrelin.android.ethermine.core.Analytics;
import in.zalrelin.android.ethermine.core.EthermineApi;
import in.zalrelin.android.ethermine.core.PermanentStorage;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the app's tests. Robolectric keeps the app's static singletons from one test to the
 * next, so each test clears them and starts the Application again, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    @Before
    public void startApp() throws Exception {
        setStatic(PermanentStorage.class, "mInstance", null);
        setStatic(Analytics.class, "mFirebase", null);
        Field cache = EthermineApi.class.getDeclaredField("OBJECT_CACHE");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        RuntimeEnvironment.getApplication().onCreate();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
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
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }
}
