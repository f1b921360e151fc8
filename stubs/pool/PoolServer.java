/*
 * Stand-in for the mining pool's web server, which no machine here can reach. It serves, for each
 * coin under its own path (/eth, /etc), the three pages the app reads: the general info JSON
 * (/api/miner_new/{address}), the miner page with its chart scripts (/miners/{address}) and a
 * worker's hashrate history (/miners/{address}/{worker}/hashrate). ETC pages use the legacy form.
 * It works them out from a state file, read afresh on each request (see sample-state.json):
 *
 *   {"eth": {"prices": {"usd": .., "btc": ..}, "rewardPerHashMinute": coin per minute per H/s,
 *            "miners": {"{address}": {"sampleMinutes": 10,
 *                "workers": {"{name}": {"lastShareSecondsAgo": .., "staleShares": ..,
 *                                       "samples": [[hashrate H/s, valid shares, invalid shares], ..]}},
 *                "rounds": [{"id", "block", "work", "amount" (coin), "processed"}],
 *                "payouts": [{"id", "start", "end", "amount" (coin), "txHash", "paidSecondsAgo"}]}}},
 *    "etc": {...}}
 *
 * Samples are oldest first; the last one is now and each earlier one sampleMinutes before.
 * Start: java pool.PoolServer STATE_FILE [PORT]; the app then takes
 * -Dethermine.eth.url=http://127.0.0.1:PORT/eth -Dethermine.etc.url=http://127.0.0.1:PORT/etc
 */
package pool;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PoolServer {

    private static final double WEI = 1e18;
    private static final String[] UNITS = {"H/s", "KH/s", "MH/s", "GH/s", "TH/s"};

    private final File mStateFile;

    private PoolServer(File stateFile) {
        mStateFile = stateFile;
    }

    /** Serves the state file on 127.0.0.1; port 0 takes a free port. */
    public static HttpServer start(File stateFile, int port) throws IOException {
        final PoolServer pool = new PoolServer(stateFile);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> pool.handle(exchange));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Pool stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/eth and /etc");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        int status = 200;
        String body;
        try {
            body = answer(path, System.currentTimeMillis());
        } catch (Exception e) {
            body = e.toString();
            status = 500;
        }
        if (body == null) {
            body = "Not found";
            status = 404;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The page at the path, or null where there is none. */
    private String answer(String[] path, long now) throws IOException, JSONException {
        JSONObject coin = new JSONObject(new String(Files.readAllBytes(mStateFile.toPath()), StandardCharsets.UTF_8))
                .optJSONObject(path[0]);
        if (coin == null || path.length < 3) return null;
        boolean legacy = path[0].equals("etc");
        if (path.length == 4 && path[1].equals("api") && path[2].equals("miner_new")) {
            JSONObject miner = coin.getJSONObject("miners").optJSONObject(path[3]);
            return miner == null ? null : generalInfo(coin, miner, now).toString();
        }
        if (!path[1].equals("miners")) return null;
        JSONObject miner = coin.getJSONObject("miners").optJSONObject(path[2]);
        if (miner == null) return null;
        if (path.length == 3) return minerPage(miner, legacy, now);
        JSONObject worker = miner.getJSONObject("workers").optJSONObject(path[3]);
        if (path.length != 5 || !path[4].equals("hashrate") || worker == null) return null;
        return workerHistory(miner, worker, legacy, now).toString();
    }

    private static JSONObject generalInfo(JSONObject coin, JSONObject miner, long now) throws JSONException {
        JSONObject workers = new JSONObject();
        double current = 0;
        JSONObject state = miner.getJSONObject("workers");
        for (Iterator<String> names = state.keys(); names.hasNext(); ) {
            String name = names.next();
            JSONObject w = state.getJSONObject(name);
            JSONArray samples = w.getJSONArray("samples");
            double hashrate = samples.getJSONArray(samples.length() - 1).getDouble(0);
            current += hashrate;
            workers.put(name, new JSONObject()
                    .put("worker", name)
                    .put("hashrate", format(hashrate))
                    .put("workerLastSubmitTime", now / 1000 - w.getLong("lastShareSecondsAgo"))
                    .put("validShares", sum(samples, 1))
                    .put("invalidShares", sum(samples, 2))
                    .put("staleShares", w.optInt("staleShares")));
        }
        double[] totals = totalHashrates(miner);
        double average = 0;
        for (double total : totals) average += total / totals.length;

        double earned = 0, paid = 0;
        JSONArray rounds = new JSONArray();
        JSONArray roundState = miner.getJSONArray("rounds");
        for (int i = 0; i < roundState.length(); i++) {
            JSONObject r = roundState.getJSONObject(i);
            earned += r.getDouble("amount");
            rounds.put(new JSONObject().put("id", r.getLong("id")).put("block", r.getLong("block"))
                    .put("work", r.getLong("work")).put("processed", r.getInt("processed"))
                    .put("amount", r.getDouble("amount") * WEI));
        }
        JSONArray payouts = new JSONArray();
        JSONArray payoutState = miner.getJSONArray("payouts");
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int i = 0; i < payoutState.length(); i++) {
            JSONObject p = payoutState.getJSONObject(i);
            paid += p.getDouble("amount");
            payouts.put(new JSONObject().put("id", p.getLong("id")).put("start", p.getInt("start"))
                    .put("end", p.getInt("end")).put("txHash", p.getString("txHash"))
                    .put("amount", p.getDouble("amount") * WEI)
                    .put("paidOn", iso.format(new Date(now - p.getLong("paidSecondsAgo") * 1000))));
        }

        double coinPerMin = current * coin.getDouble("rewardPerHashMinute");
        JSONObject prices = coin.getJSONObject("prices");
        return new JSONObject()
                .put("hashRate", format(current))
                .put("avgHashrate", average)
                .put("unpaid", (earned - paid) * WEI)
                .put("ethPerMin", coinPerMin)
                .put("usdPerMin", coinPerMin * prices.getDouble("usd"))
                .put("btcPerMin", coinPerMin * prices.getDouble("btc"))
                .put("workers", workers)
                .put("payouts", payouts)
                .put("rounds", rounds);
    }

    /** The miner page: the chart data in inline scripts, one per chart in the legacy form. */
    private static String minerPage(JSONObject miner, boolean legacy, long now) throws JSONException {
        double[] totals = totalHashrates(miner);
        JSONArray chart = new JSONArray(), hashrates = new JSONArray(), workers = new JSONArray(), shares = new JSONArray();
        JSONObject state = miner.getJSONObject("workers");
        double sum = 0;
        for (int i = 0; i < totals.length; i++) {
            sum += totals[i];
            long time = sampleTime(miner, totals.length, i, now);
            int active = 0, valid = 0, invalid = 0;
            for (Iterator<String> names = state.keys(); names.hasNext(); ) {
                JSONArray sample = sampleAt(state.getJSONObject(names.next()).getJSONArray("samples"), totals.length, i);
                if (sample == null) continue;
                if (sample.getDouble(0) > 0) active++;
                valid += sample.getInt(1);
                invalid += sample.getInt(2);
            }
            if (legacy) {
                String t = legacyTime(time);
                hashrates.put(new JSONObject().put("time", t).put("HR_M_SHORT", (long) totals[i]).put("HR_M_LONG", (long) (sum / (i + 1))));
                workers.put(new JSONObject().put("time", t).put("A_W", active));
                shares.put(new JSONObject().put("time", t).put("SH_V_M", valid).put("SH_I_M", invalid));
            } else {
                chart.put(new JSONObject().put("time", time).put("currentHashrate", (long) totals[i])
                        .put("averageHashrate", (long) (sum / (i + 1))).put("activeWorkers", active)
                        .put("validShares", valid).put("invalidShares", invalid));
            }
        }
        String scripts = legacy
                ? "<script>var hashrateChartData = " + hashrates + ";</script>\n"
                + "<script>var workersChartData = " + workers + ";</script>\n"
                + "<script>var sharesChartData = " + shares + ";</script>\n"
                : "<script>var minerChartData = " + chart + ";</script>\n";
        return "<!DOCTYPE html>\n<html><head><title>Miner</title></head><body>\n" + scripts + "</body></html>\n";
    }

    private static JSONArray workerHistory(JSONObject miner, JSONObject worker, boolean legacy, long now) throws JSONException {
        JSONArray samples = worker.getJSONArray("samples");
        JSONArray history = new JSONArray();
        double sum = 0;
        for (int i = 0; i < samples.length(); i++) {
            double hashrate = samples.getJSONArray(i).getDouble(0);
            sum += hashrate;
            long time = sampleTime(miner, samples.length(), i, now);
            history.put(legacy
                    ? new JSONObject().put("time", legacyTime(time)).put("HR_W_SHORT", (long) hashrate).put("HR_W_LONG", (long) (sum / (i + 1)))
                    : new JSONObject().put("time", time).put("currentHashrate", (long) hashrate).put("averageHashrate", (long) (sum / (i + 1))));
        }
        return history;
    }

    /** The miner's hashrate at each sample time: the sum over its workers, their last samples aligned. */
    private static double[] totalHashrates(JSONObject miner) throws JSONException {
        JSONObject state = miner.getJSONObject("workers");
        int count = 0;
        for (Iterator<String> names = state.keys(); names.hasNext(); ) {
            count = Math.max(count, state.getJSONObject(names.next()).getJSONArray("samples").length());
        }
        double[] totals = new double[count];
        for (Iterator<String> names = state.keys(); names.hasNext(); ) {
            JSONArray samples = state.getJSONObject(names.next()).getJSONArray("samples");
            for (int i = 0; i < count; i++) {
                JSONArray sample = sampleAt(samples, count, i);
                if (sample != null) totals[i] += sample.getDouble(0);
            }
        }
        return totals;
    }

    /** Sample i of count, counted so that every worker's last sample is the last one. */
    private static JSONArray sampleAt(JSONArray samples, int count, int i) throws JSONException {
        int index = samples.length() - count + i;
        return index < 0 ? null : samples.getJSONArray(index);
    }

    private static long sampleTime(JSONObject miner, int count, int i, long now) {
        return now - (count - 1 - i) * miner.optLong("sampleMinutes", 10) * 60000;
    }

    private static String legacyTime(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(time));
    }

    private static int sum(JSONArray samples, int column) throws JSONException {
        int sum = 0;
        for (int i = 0; i < samples.length(); i++) sum += samples.getJSONArray(i).getInt(column);
        return sum;
    }

    private static String format(double hashrate) {
        int unit = 0;
        while (hashrate >= 1000 && unit < UNITS.length - 1) {
            hashrate /= 1000;
            unit++;
        }
        return String.format(Locale.US, "%.2f %s", hashrate, UNITS[unit]);
    }
}
