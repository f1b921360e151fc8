package in.zalrelin.android.ethermine.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import in.zalrelin.android.ethermine.AppHarness;
import in.zalrelin.android.ethermine.core.models.Account;
import in.zalrelin.android.ethermine.core.models.GeneralInfo;
import in.zalrelin.android.ethermine.core.models.Homepage;

import org.junit.Test;

public class EthermineApiTest extends AppHarness {

    private final List<String> mResults = new ArrayList<>();
    private final EthermineApi.EventListener mListener = new EthermineApi.EventListener() {
        @Override
        public void onGeneralInfoRequestComplete(Account account, GeneralInfo info, Exception e) {
            mResults.add(e != null ? e.getMessage() : info.getCurrentHashrate().toString());
        }

        @Override
        public void onHomepageRequestComplete(Account account, Homepage homepage, Exception e) {
        }
    };

    private EthermineApi api() throws Exception {
        startPool(poolState(miner(worker("rig1", 30, 100000000)), null));
        EthermineApi api = EthermineApi.getCachedInstance(new Account(1, Account.Type.ETHEREUM, ETH_ADDRESS));
        api.registerEventListener(mListener);
        api.requestGeneralInfo(false);
        idleUntil(() -> mResults.size() == 1);
        setPoolState(poolState(miner(worker("rig1", 30, 200000000)), null));
        return api;
    }

    @Test
    public void oneAddressOnBothCoinsFetchesFromEachCoinsPool() throws Exception {
        startPool(poolState(miner(worker("rig1", 30, 100000000)), miner(worker("etc1", 30, 300000000))).replace(ETC_ADDRESS, ETH_ADDRESS));
        EthermineApi.getCachedInstance(new Account(1, Account.Type.ETHEREUM, ETH_ADDRESS));
        EthermineApi etc = EthermineApi.getCachedInstance(new Account(2, Account.Type.ETHEREUM_CLASSIC, ETH_ADDRESS));
        etc.registerEventListener(mListener);
        etc.requestGeneralInfo(false);
        idleUntil(() -> mResults.size() == 1);
        assertEquals("300.00 Mh/s", mResults.get(0));
    }

    private static Field field(String name) throws Exception {
        Field field = EthermineApi.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void reusesGeneralInfoForTenMinutesUnlessForced() throws Exception {
        EthermineApi api = api();

        api.requestGeneralInfo(false);
        assertEquals(List.of("100.00 Mh/s", "100.00 Mh/s"), mResults);
        api.requestGeneralInfo(true);
        idleUntil(() -> mResults.size() == 3);
        assertEquals("200.00 Mh/s", mResults.get(2));

        setPoolState(poolState(miner(worker("rig1", 30, 300000000)), null));
        Field fetched = field("mGeneralInfoLastFetchTime");
        fetched.setLong(api, fetched.getLong(api) - 600000);
        api.requestGeneralInfo(false);
        idleUntil(() -> mResults.size() == 4);
        assertEquals("300.00 Mh/s", mResults.get(3));
    }

    @Test
    public void dropsTheResultOfATaskThatIsNoLongerActive() throws Exception {
        EthermineApi api = api();
        Field active = field("mActiveGeneralInfoLoader");

        api.requestGeneralInfo(true);
        AsyncTask<?, ?, ?> stale = (AsyncTask<?, ?, ?>) active.get(api);
        stale.get();
        active.set(api, null);
        api.requestGeneralInfo(true);
        ((AsyncTask<?, ?, ?>) active.get(api)).get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("100.00 Mh/s", "200.00 Mh/s"), mResults);
        assertNull(active.get(api));
    }
}
