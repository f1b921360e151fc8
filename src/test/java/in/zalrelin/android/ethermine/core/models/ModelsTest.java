package in.zalrelin.android.ethermine.core.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;

public class ModelsTest {

    private static JSONObject worker(String name, long secondsAgo, String hashrate) throws Exception {
        return new JSONObject().put("worker", name).put("hashrate", hashrate).put("validShares", 10)
                .put("invalidShares", 1).put("staleShares", 0)
                .put("workerLastSubmitTime", System.currentTimeMillis() / 1000 - secondsAgo);
    }

    @Test
    public void hashrateReadsItsUnitAndShowsTheLargestBelowIt() {
        assertEquals(12.5e6, new Hashrate("12.5 MH/s").getOriginalValue(), 0.1);
        assertEquals(1.5e12, new Hashrate("1.5TH/s").getOriginalValue(), 1);
        assertEquals(2e9, new Hashrate("2 GH/s").getOriginalValue(), 0.1);
        assertEquals(3000, new Hashrate("3 kH/s").getOriginalValue(), 0);
        assertEquals(42, new Hashrate("42 H/s").getOriginalValue(), 0);
        assertEquals(0, new Hashrate("n/a").getOriginalValue(), 0);

        assertEquals("12.50 Mh/s", new Hashrate(12.5e6).toString());
        assertEquals("1.50 Th/s", new Hashrate(1.5e12).toString());
        assertEquals("2.00 Gh/s", new Hashrate(2e9).toString());
        assertEquals("1.50 Kh/s", new Hashrate(1500).toString());
        assertEquals("1000.00 h/s", new Hashrate(1000).toString());
    }

    @Test
    public void workerIsOnlineWithARecentShareAndSomeHashrate() throws Exception {
        assertTrue(new Worker(worker("a", 60, "10 MH/s"), 600000).isOnline());
        assertFalse(new Worker(worker("a", 700, "10 MH/s"), 600000).isOnline());
        assertFalse(new Worker(worker("a", 60, "0 H/s"), 600000).isOnline());
    }

    @Test
    public void generalInfoTotalsWorkersNewestFirstAndScalesAmounts() throws Exception {
        JSONObject jo = new JSONObject().put("hashRate", "30 MH/s").put("avgHashrate", 25e6).put("unpaid", 5e17)
                .put("ethPerMin", 1e-5).put("usdPerMin", 0.02).put("btcPerMin", 5e-7)
                .put("workers", new JSONObject()
                        .put("old", worker("old", 1200, "10 MH/s"))
                        .put("new", worker("new", 30, "20 MH/s"))
                        .put("mid", worker("mid", 300, "0 H/s")))
                .put("payouts", new org.json.JSONArray().put(new JSONObject().put("id", 3).put("start", 50).put("end", 90)
                        .put("amount", 4e17).put("txHash", "0xfeed").put("paidOn", "2026-12-01T10:00:00.000Z")))
                .put("rounds", new org.json.JSONArray().put(new JSONObject().put("id", 7).put("block", 100)
                        .put("work", 300).put("amount", 3e17).put("processed", 1)));

        // A 10 minute offline delay: "old" last shared 20 minutes ago, "mid" has no hashrate.
        GeneralInfo info = new GeneralInfo(jo, 10);

        assertEquals("30.00 Mh/s", info.getCurrentHashrate().toString());
        assertEquals("25.00 Mh/s", info.getAverageHashrate().toString());
        assertEquals(0.5, info.getUnpaidBalance(), 1e-12);
        assertEquals(1, info.getOnlineWorkersCount());
        assertEquals(2, info.getOfflineWorkersCount());
        assertEquals(30, info.getValidSharesCount());
        assertEquals(3, info.getInvalidSharesCount());
        String[] order = new String[3];
        for (int i = 0; i < 3; i++) order[i] = info.getWorkers()[i].getId();
        assertArrayEquals(new String[] {"new", "mid", "old"}, order);
        assertEquals(0.4, info.getPayouts()[0].getAmount(), 1e-12);
        assertEquals(new DateTime("2026-12-01T10:00:00.000Z").getMillis(), info.getPayouts()[0].getTimestamp());
        assertEquals(0.3, info.getRounds()[0].getAmount(), 1e-12);
    }

    @Test
    public void homepageReadsTheNewScriptAndTheThreeLegacyOnes() throws Exception {
        Homepage page = new Homepage("<html><script>var other = 1;</script><script>var minerChartData = "
                + "[{\"time\": 1000, \"currentHashrate\": 30, \"averageHashrate\": 25, \"activeWorkers\": 2,"
                + " \"validShares\": 9, \"invalidShares\": 1}];</script></html>", false);
        assertEquals(1000, page.getHashrateChartData()[0].Time);
        assertEquals(25, page.getHashrateChartData()[0].Average, 0);
        assertEquals(2, page.getWorkersChartData()[0].ActiveWorkers);
        assertEquals(1, page.getSharesChartData()[0].Invalid);

        Homepage legacy = new Homepage("<script>var hashrateChartData = [{\"time\": \"2026-12-01 10:20\", \"HR_M_SHORT\": 30,"
                + " \"HR_M_LONG\": 25}, {\"time\": \"2026-12-01 10:30\"}];</script>"
                + "<script>var workersChartData = [{\"time\": \"2026-12-01 10:20\", \"A_W\": 2}];</script>"
                + "<script>var sharesChartData = [{\"time\": \"2026-12-01 10:20\", \"SH_V_M\": 9, \"SH_I_M\": 1}];</script>", true);
        long time = new DateTime(2026, 12, 1, 10, 20).getMillis();
        assertEquals(2, legacy.getHashrateChartData().length);
        assertEquals(time, legacy.getHashrateChartData()[0].Time);
        assertEquals(30, legacy.getHashrateChartData()[0].Current, 0);
        assertEquals(0, legacy.getHashrateChartData()[1].Current, 0);
        assertEquals(2, legacy.getWorkersChartData()[0].ActiveWorkers);
        assertEquals(9, legacy.getSharesChartData()[0].Valid);

        // The new page's script is not read as legacy data, nor the other way round.
        assertEquals(0, new Homepage("<script>var minerChartData = [{}];</script>", true).getHashrateChartData().length);
        assertEquals(0, new Homepage("<script>var sharesChartData = [{}];</script>", false).getSharesChartData().length);
    }
}
