/*
 * Runs the whole flow once for a person to read: it sets the context and config 3101, records
 * events of several kinds, prints the stats file, asks for a report and prints the stored last
 * report time. Fixed sleeps stand in for the polling the tests use, so its output shows state
 * without asserting anything.
 */
package cn.jiguang.commons.stats;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jiguang.commons.config.ConfigManager;
import cn.jiguang.commons.core.ReportTimer;
import cn.jiguang.commons.model.ReportConfig;
import cn.jiguang.commons.util.ContextProvider;

/**
 * The caller's part, run on Robolectric as the Android host (see README.md):
 * records a few exception events, then reports them to the server that jiguang.report.url names.
 */
@RunWith(RobolectricTestRunner.class)
public class ExceptionStatsExample {

    @Test
    public void recordAndReport() throws Exception {
        ContextProvider.setContext(RuntimeEnvironment.getApplication());
        // Interval of one hour; updateSwitch reads this config, and ExceptionStatsTest shows
        // nothing is recorded while it is absent.
        ConfigManager.getInstance().setConfig(3101, new ReportConfig(60 * 60 * 1000));
        ExceptionStats stats = ExceptionStats.getInstance();
        stats.updateSwitch();

        stats.recordEvent("1001", "4");
        stats.recordType11("1002");
        stats.recordType11("1002");
        stats.recordMapped(1500, 3);
        // The flag is set and cleared around two records on this thread; ExceptionStatsTest shows
        // records made between those calls counted as types 16 and 15 instead of 8 and 9.
        Thread flagged = new Thread(() -> {
            stats.setThreadFlag(true);
            stats.recordType8("1003");
            stats.recordType9("1003");
            stats.clearThreadFlag();
        });
        flagged.start();
        flagged.join();

        // Recording completes in the background, so this fixed wait gives it time before the file
        // is read; the file may not exist yet if it is too short.
        Thread.sleep(500);
        File statsFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), ExceptionStats.getStatsFilePath());
        System.out.println("stats file: " + new String(Files.readAllBytes(statsFile.toPath()), StandardCharsets.UTF_8));

        // The report completes in the background; the sleep gives it time, and the printed time
        // stays 0 if the send failed or nothing was sent.
        stats.reportIfNeeded();
        Thread.sleep(1000);
        System.out.println("last report time: " + ReportTimer.getLastReportTime("JEXS"));
    }
}
