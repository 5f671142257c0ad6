/*
 * Tests ExceptionStats through Robolectric's Android file system and preferences. Records flow
 * through background work into the stats JSON file, which the helpers read back. Reports go to a
 * local HttpServer whose URL is put in the report-url system property. Since recording and sending
 * run asynchronously, tests wait either by polling a count with awaitCount or by queuing a marker
 * on the NETWORK executor with drain.
 */
package cn.jiguang.commons.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jiguang.commons.config.ConfigManager;
import cn.jiguang.commons.core.ReportTimer;
import cn.jiguang.commons.executor.TaskExecutor;
import cn.jiguang.commons.model.ReportConfig;
import cn.jiguang.commons.net.ReportSender;
import cn.jiguang.commons.util.ContextProvider;
import cn.jiguang.commons.util.FileUtils;
import cn.jiguang.commons.util.ListUtils;

/**
 * ExceptionStats is a process-wide singleton whose cache outlives each test, so every test
 * records keys of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class ExceptionStatsTest {

    private ExceptionStats stats;

    /**
     * Null unless the test calls startServer; tearDown stops it so its port is freed.
     */
    private HttpServer server;

    /**
     * Filled from the server's handler thread with each request body; tests take from it with a
     * timeout.
     */
    private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        ContextProvider.setContext(RuntimeEnvironment.getApplication());
        // Set again before every test because ConfigManager is a singleton and one test removes
        // this config.
        ConfigManager.getInstance().setConfig(3101, new ReportConfig(60_000));
        stats = ExceptionStats.getInstance();
        // updateSwitch reads the config, so it must follow setConfig; the switch test shows
        // nothing is recorded while it saw no config.
        stats.updateSwitch();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void recordsEventsAsCountsByTypeAndKey() throws Exception {
        stats.recordEvent("rec", "4");
        stats.recordEvent("rec", "4");
        stats.recordType11("rec");
        stats.recordMapped(1500, 3);
        stats.recordMapped(9999, 5);
        // Only the last record is awaited, which assumes earlier records are written before it.
        // recordMapped(1500, 3) is counted as type 6, key 3, and the last assert checks
        // recordMapped(9999, 5) added nothing under type 6.
        awaitCount("6", "3", 1);

        assertEquals(2, count("4", "rec"));
        assertEquals(1, count("11", "rec"));
        assertEquals(0, count("6", "5"));
    }

    @Test
    public void emptyKeyOrTypeIsIgnored() throws Exception {
        stats.recordEvent("", "20");
        stats.recordEvent("empty", "");
        stats.recordType20("");
        stats.recordType20("after-empty");
        // A valid record after the empty ones gives a point by which any ignored record would also
        // have been written.
        awaitCount("20", "after-empty", 1);

        assertEquals(0, count("20", ""));
        assertNull(entry(""));
    }

    @Test
    public void threadFlagTurnsTypes8And9Into16And15() throws Exception {
        stats.setThreadFlag(true);
        stats.recordType8("flag");
        stats.recordType9("flag");
        stats.clearThreadFlag();
        stats.recordType8("flag");
        stats.recordType9("flag");
        // Once the last record shows, the flagged 8 and 9 sit under 16 and 15, and type 8 holds
        // only the one unflagged record.
        awaitCount("9", "flag", 1);

        assertEquals(1, count("16", "flag"));
        assertEquals(1, count("15", "flag"));
        assertEquals(1, count("8", "flag"));
    }

    @Test
    public void switchStopsRecordingWhileConfigIsAbsent() throws Exception {
        // With 3101 removed, updateSwitch turns recording off; the record made then must not
        // appear even after the switch is back on.
        ConfigManager.getInstance().setConfig(3101, null);
        stats.updateSwitch();
        stats.recordType17("off");
        ConfigManager.getInstance().setConfig(3101, new ReportConfig(60_000));
        stats.updateSwitch();
        stats.recordType17("on");
        awaitCount("17", "on", 1);

        assertEquals(0, count("17", "off"));
    }

    @Test
    public void reportSendsCountsThenIsNotDueAgain() throws Exception {
        startServer();
        stats.recordType10("sent");
        stats.recordType10("sent");
        awaitCount("10", "sent", 2);

        stats.reportIfNeeded();
        // The type's result joins each key and its count with an underscore, here sent_2.
        assertTrue(resultOf(receiveSlices(), "10").contains("sent_2"));
        // The checks below rely on the report task finishing on the NETWORK executor, after it
        // updates the report time and deletes both files.
        drain(TaskExecutor.TaskType.NETWORK);
        assertTrue(ReportTimer.getLastReportTime("JEXS") > 0);
        assertFalse(file(ExceptionStats.getTempStatsFile()).exists());
        assertFalse(file(ExceptionStats.getStatsFilePath()).exists());

        // Still within the one-minute interval from setUp, so this call must send nothing.
        stats.reportIfNeeded();
        drain(TaskExecutor.TaskType.NETWORK);
        assertNull(received.poll());

        stats.recordType10("later");
        awaitCount("10", "later", 1);
        // The new file starts from empty counts, so the reported key is gone.
        assertEquals(0, count("10", "sent"));
    }

    @Test
    public void reportCutsLargeDataIntoNumberedSlices() throws Exception {
        startServer();
        // 1800 records over three types give data too large for one slice, so the report must come
        // in at least three.
        for (String type : new String[] {"14", "18", "19"}) {
            for (int i = 0; i < 600; i++) {
                stats.recordEvent("slice" + i, type);
            }
        }
        awaitCount("19", "slice599", 1);

        stats.reportIfNeeded();
        List<JSONObject> slices = receiveSlices();
        assertTrue(slices.size() >= 3);
        for (JSONObject slice : slices) {
            JSONArray data = slice.getJSONArray("data");
            // A slice may exceed MAX_SLICE_BYTES only when it holds one entry, the same rule
            // partition keeps; character length equals byte length for these ASCII keys.
            assertTrue(data.length() == 1 || data.toString().length() <= ListUtils.MAX_SLICE_BYTES);
        }
    }

    @Test
    public void reportFailureKeepsTempFileAndReportStaysDue() throws Exception {
        int closedPort;
        // Port 0 gets a free port; closing the socket leaves nothing listening there, so the POST
        // is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty(ReportSender.URL_PROPERTY, "http://127.0.0.1:" + closedPort + "/report");
        stats.recordType7("down");
        awaitCount("7", "down", 1);

        stats.reportIfNeeded();
        drain(TaskExecutor.TaskType.NETWORK);

        // After the failed send the temp file remains and no report time is stored, so the report
        // stays due.
        assertTrue(file(ExceptionStats.getTempStatsFile()).exists());
        assertEquals(0, ReportTimer.getLastReportTime("JEXS"));
    }

    @Test
    public void reportWithoutStatsFileSendsNothing() throws Exception {
        startServer();
        stats.reportIfNeeded();
        drain(TaskExecutor.TaskType.NETWORK);

        assertNull(received.poll());
        assertFalse(file(ExceptionStats.getTempStatsFile()).exists());
        assertEquals(0, ReportTimer.getLastReportTime("JEXS"));
    }

    private void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back below for the URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/report", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                received.add(new JSONObject(body));
            } catch (Exception e) {
                // A body that is not JSON throws inside the handler, so no 200 is sent for it.
                throw new RuntimeException(e);
            }
            // Length -1 means the answer has no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // ReportSender reads the property on each send, so setting it here points reports at this
        // test's server.
        System.setProperty(ReportSender.URL_PROPERTY,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/report");
    }

    /**
     * The payloads of one whole report, checking that they come numbered 1..n of n.
     */
    private List<JSONObject> receiveSlices() throws Exception {
        List<JSONObject> slices = new ArrayList<>();
        JSONObject payload;
        do {
            // Each poll waits up to ten seconds, so a missing slice fails instead of hanging;
            // slice_index must equal the list size, and the loop ends at slice_count, e.g. index 3
            // of count 3.
            JSONObject body = received.poll(10, TimeUnit.SECONDS);
            assertNotNull(body);
            assertEquals("exception_stats", body.getString("type"));
            payload = body.getJSONObject("payload");
            slices.add(payload);
            assertEquals(slices.size(), payload.getInt("slice_index"));
        } while (payload.getInt("slice_index") < payload.getInt("slice_count"));
        return slices;
    }

    private static void drain(TaskExecutor.TaskType type) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // NETWORK has one thread, so the marker runs only after every task queued there before it.
        TaskExecutor.getInstance().execute(done::countDown, type);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    /**
     * The entry of the given exception type in a data array, or null.
     */
    private static JSONObject typeEntry(JSONArray data, String type) throws Exception {
        for (int i = 0; i < data.length(); i++) {
            if (type.equals(data.getJSONObject(i).getString("exception_type"))) {
                return data.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * An empty string when no slice has the type, so a contains check simply fails.
     */
    private static String resultOf(List<JSONObject> slices, String type) throws Exception {
        for (JSONObject slice : slices) {
            JSONObject entry = typeEntry(slice.getJSONArray("data"), type);
            if (entry != null) {
                return entry.getString("result");
            }
        }
        return "";
    }

    private static JSONObject entry(String type) throws Exception {
        // The stats file holds a data array of entries, each with an exception_type and a stats
        // object mapping keys to counts.
        JSONObject json = FileUtils.readJson(ExceptionStats.getStatsFilePath());
        JSONObject entry = json == null ? null : typeEntry(json.getJSONArray("data"), type);
        return entry == null ? null : entry.getJSONObject("stats");
    }

    private static int count(String type, String key) throws Exception {
        JSONObject entry = entry(type);
        // 0 covers a missing file, type or key alike, e.g. count("6", "5") is 0 whether or not
        // type 6 exists.
        return entry == null ? 0 : entry.optInt(key, 0);
    }

    private static void awaitCount(String type, String key, int expected) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        // Polls every 20 ms until the count equals expected exactly, failing with type/key after
        // ten seconds; an overshoot also waits out the deadline.
        while (count(type, key) != expected) {
            assertTrue(type + "/" + key + " never reached " + expected, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
