/*
 * Counts exception events per type and key and reports the counts. Callers go through recordEvent,
 * either directly or through the typed recordTypeN wrappers and recordMapped. Events wait in an
 * in-memory queue until a background saveTask drains them, merges them into the cached count map
 * and rewrites the whole JSON stats file. recordEvent submits a save at once or arms a 100 ms
 * deferred one, and the saveScheduled flag plus pendingTask (guarded by lock) keep saves from
 * piling up. reportIfNeeded runs reportTask when the configured interval has passed or the file
 * exceeds 512 KB; reportTask moves the file aside, encodes the counts and sends them in numbered
 * slices.
 */
package cn.jiguang.commons.stats;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.commons.util.SpHelper;
import cn.jiguang.commons.util.ListUtils;
import cn.jiguang.commons.util.ContextProvider;
import cn.jiguang.commons.util.FileUtils;
import cn.jiguang.commons.core.Constants;
import cn.jiguang.commons.core.ReportTimer;
import cn.jiguang.commons.executor.TaskExecutor;
import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.model.ReportConfig;
import cn.jiguang.commons.config.ConfigManager;
import cn.jiguang.commons.net.ReportSender;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Exception statistics.
 * <p>
 * Records exception occurrences, batches them into a local stats file
 * and reports the collected counts in slices.
 */
public class ExceptionStats {

    /**
     * Name of the live stats file. saveEvents writes it, loadCache reads it, and reportTask moves
     * it to tempStatsFile before uploading.
     */
    private static final String statsFile = Constants.Files.EXCEPTION_STATS;

    /**
     * Holds the counts being uploaded. It is deleted only after every slice has been sent without
     * an exception; otherwise it stays on disk.
     */
    private static final String tempStatsFile = Constants.Files.EXCEPTION_STATS_TEMP;

    /**
     * Per-thread Boolean set through setThreadFlag. When true, recordType8 and recordType9 record
     * types 16 and 15 instead of 8 and 9. A thread that never set it reads null, which counts as
     * false.
     */
    private static final ThreadLocal threadFlag = new ThreadLocal<>();

    /**
     * Maps action codes to exception type codes.
     */
    private static final HashMap typeCodeMap = new HashMap<>();

    static {
        // Keys are autoboxed Integer action codes, matching the autoboxed int that recordMapped
        // looks up. For example, action 1500 maps to type "6".
        typeCodeMap.put(1100, "11");
        typeCodeMap.put(1500, "6");
        typeCodeMap.put(1502, "7");
        typeCodeMap.put(1505, "9");
        typeCodeMap.put(1501, "8");
        typeCodeMap.put(1614, "14");
        typeCodeMap.put(1104, "18");
        typeCodeMap.put(1112, "19");
    }

    /**
     * Application context from ContextProvider, used here only to locate the files directory for
     * the size check.
     */
    private Context context;

    /**
     * Starts true, so events are recorded before any configuration is read. updateSwitch turns it
     * off when config 3101 is absent, which stops both recording and reporting.
     */
    private AtomicBoolean enabled = new AtomicBoolean(true);

    /**
     * Events waiting for the next batch save
     */
    private final ConcurrentLinkedQueue eventQueue = new ConcurrentLinkedQueue<>();

    /**
     * Running count of queued events, incremented after each successful offer and decremented per
     * poll. The save thresholds in recordEvent and saveTask read it instead of walking the queue,
     * and saveTask clamps it to zero if it goes negative.
     */
    private final AtomicInteger queueSize = new AtomicInteger(0);

    /**
     * Last map of exception type to (key to count) that was written or read. Null means the next
     * loadCache rereads the file. It is replaced as a whole and never edited in place.
     */
    private final AtomicReference cache = new AtomicReference<>();

    /**
     * Time of the last immediate save trigger. It starts at zero, so the very first recorded event
     * sees a huge gap and triggers a save at once.
     */
    private final AtomicLong lastTriggerTime = new AtomicLong(0);

    /**
     * Events recorded since the last immediate trigger; resetWindow clears it together with
     * lastTriggerTime.
     */
    private final AtomicInteger recentCount = new AtomicInteger(0);

    /**
     * Guards pendingTask so that arming, cancelling and clearing the deferred save do not race.
     */
    private final Object lock = new Object();

    /**
     * Deferred 100 ms save armed by scheduleSave; it is null or done when no deferred save is
     * waiting.
     */
    private volatile ScheduledFuture pendingTask;

    /**
     * True while a saveTask run is submitted or executing. triggerSave and the deferred runnable
     * set it with compareAndSet, so a second submission is refused while it holds.
     */
    private final AtomicBoolean saveScheduled = new AtomicBoolean(false);

    /**
     * Total of rejected offers, used only in the drop log message.
     */
    private final AtomicInteger droppedCount = new AtomicInteger(0);

    /**
     * Queue size at which the last queue-full warning was logged, so each milestone is logged
     * once. saveTask resets it to zero when the queue drains.
     */
    private final AtomicInteger fullTriggerSize = new AtomicInteger(0);

    /**
     * Batch save task, processes multiple events at once
     */
    private final Runnable saveTask = new Runnable() {
        @Override
        public void run() {
            // Normally already true, because both triggerSave and the deferred runnable set it
            // before submitting this task. The finally block clears it on every exit, including
            // the early return when the queue is empty, unless the run has already handed it on.
            saveScheduled.compareAndSet(false, true);
            boolean ownsFlag = true;
            try {
                ArrayList<StatsEvent> batch = new ArrayList<>();
                int processed = 0;
                // Caps one run at 5000 events; anything left over is passed on to a follow-up save
                // below rather than drained in a loop here.
                int maxBatch = 5000;
                StatsEvent event;

                while ((event = (StatsEvent) eventQueue.poll()) != null) {
                    batch.add(event);
                    queueSize.decrementAndGet();
                    processed++;

                    if (processed >= maxBatch) {
                        break;
                    }
                }

                if (!batch.isEmpty()) {
                    Logger.debug("JEXS", "queue poll count:" + batch.size());
                    saveEvents(batch);
                }

                // An empty queue resets the queue-full milestone, so a later overflow logs again
                // from 1000.
                if (eventQueue.isEmpty()) {
                    fullTriggerSize.set(0);
                    return;
                }

                // Cleared before the follow-up because triggerSave and scheduleSave both refuse to
                // act while the flag is set.
                saveScheduled.set(false);
                ownsFlag = false;
                int remaining = queueSize.get();
                if (remaining < 0) {
                    queueSize.set(0);
                    remaining = 0;
                }

                // A backlog of 500 or more is submitted immediately, and a smaller one waits for
                // the deferred save. For example, 1200 left goes out at once, while 80 left waits
                // 100 ms.
                if (remaining >= 500) {
                    triggerSave(remaining, 0, 0);
                } else {
                    scheduleSave();
                }
            } catch (Throwable e) {
                Logger.warn("JEXS", "process bundles err: " + e.getMessage());
            } finally {
                // After the hand-off the flag belongs to the follow-up save, so it is left alone.
                if (ownsFlag) {
                    saveScheduled.set(false);
                }
            }
        }
    };

    /**
     * Report task: moves the stats file to a temp file and reports its content in slices
     */
    private final Runnable reportTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Moves the live file aside so events recorded during the upload start a new stats
                // file. The cache is dropped with it, so the next save does not write the moved
                // counts back. If the copy or delete fails, nothing is reported.
                FileUtils.copy(getStatsFilePath(), getTempStatsFile());
                FileUtils.delete(getStatsFilePath());
                cache.set(null);
                Logger.debug("JEXS", "file copied to temp");
            } catch (Throwable e) {
                Logger.warn("JEXS", "file ops err: " + e.getMessage());
                return;
            }

            try {
                // Missing or unreadable temp content becomes an empty object. That ends in the
                // no-data return and leaves the temp file in place.
                JSONObject temp = FileUtils.readJson(getTempStatsFile());
                if (temp == null) {
                    temp = new JSONObject();
                }

                JSONArray data = temp.optJSONArray("data");
                if (data == null) {
                    data = new JSONArray();
                }

                if (data.length() == 0) {
                    Logger.debug("JEXS", "no data to report");
                    return;
                }

                Logger.debug("JEXS", "data types to report:" + data.length());
                // Rewrites each entry's stats object into a result string before slicing, so
                // uploaded entries carry exception_type and result.
                convertResults(data);

                // A null or empty partition ends the run without recording a report time, so a
                // report that was due by interval stays due.
                List slices = ListUtils.partition(data);
                if (slices == null || slices.isEmpty()) {
                    Logger.debug("JEXS", "partition failed");
                    return;
                }

                Logger.debug("JEXS", "report slices:" + slices.size());
                int totalSlices = slices.size();
                for (int i = 0; i < totalSlices; i++) {
                    JSONObject payload = new JSONObject();
                    JSONArray sliceData = (JSONArray) slices.get(i);

                    // Slice numbering is 1-based. For example, three slices go out as 1/3, 2/3 and
                    // 3/3, each with its own random sequence id.
                    payload.put("slice_index", i + 1);
                    payload.put("slice_count", totalSlices);
                    payload.put("data", sliceData);

                    payload.put("sequence", UUID.randomUUID().toString());
                    // If send throws, the loop stops and the catch below logs it, leaving the temp
                    // file and the report time unchanged.
                    ReportSender.getInstance().send(payload, "exception_stats");
                    Logger.debug("JEXS", "report slice " + (i + 1) + "/" + totalSlices);
                }

                // The report time is stored both under this preference key and in ReportTimer;
                // isReportDue reads the ReportTimer value.
                SpHelper.getInstance().putLong("exception_report_mills", System.currentTimeMillis());
                FileUtils.delete(getTempStatsFile());

                ReportTimer.updateReportTime("JEXS");

                Logger.debug("JEXS", "report completed");
            } catch (Throwable e) {
                Logger.warn(e, new StringBuilder("report err: "), "JEXS");
            }
        }
    };

    /**
     * Runs once, when SingletonHolder initialises its instance.
     */
    private ExceptionStats() {
        context = ContextProvider.getContext();
    }

    /**
     * Merges a batch of events into the stats file; requeues them if the write fails
     */
    private void saveEvents(List eventList) {
        if (eventList == null || eventList.isEmpty()) {
            return;
        }

        try {
            // loadCache may return the very map held in cache. Copying each inner map into
            // workingData keeps cache untouched until the write succeeds, so a failed write leaves
            // memory matching the file.
            HashMap currentData = loadCache();

            HashMap workingData = new HashMap<>();
            for (Object keyObj : currentData.keySet()) {
                String key = (String) keyObj;
                HashMap subMap = (HashMap) currentData.get(key);
                // Empty inner maps are dropped during the copy.
                if (subMap != null && !subMap.isEmpty()) {
                    workingData.put(key, new HashMap<>(subMap));
                }
            }

            int validCount = 0;
            int invalidCount = 0;

            for (Object obj : eventList) {
                StatsEvent event = (StatsEvent) obj;
                if (event == null) {
                    invalidCount++;
                    continue;
                }

                String key = event.statKey;
                String type = event.exceptionType;
                // Events with an empty key or type count as invalid. They are skipped here and are
                // not requeued on failure.
                if (TextUtils.isEmpty(type) || TextUtils.isEmpty(key)) {
                    invalidCount++;
                    continue;
                }

                validCount++;
                HashMap exceptionMap = (HashMap) workingData.get(type);
                if (exceptionMap == null) {
                    exceptionMap = new HashMap<>();
                    workingData.put(type, exceptionMap);
                }

                Integer currentValue = (Integer) exceptionMap.get(key);
                // Example: workingData {"6":{"42":2}} plus events ("42","6") and ("7","6") gives
                // {"6":{"42":3,"7":1}}.
                int newValue = (currentValue != null ? currentValue : 0) + 1;
                exceptionMap.put(key, newValue);
            }

            // A batch with no valid events leaves both the file and the cache untouched.
            if (validCount == 0) {
                return;
            }

            JSONObject jsonData = toJsonData(workingData);

            int originalEventCount = eventList.size();

            // Rewrites the whole file with all accumulated counts, not just this batch's.
            boolean success = FileUtils.writeJson(statsFile, jsonData);

            if (success) {
                // cache now points at workingData, so the next batch builds on what was just
                // written.
                cache.set(workingData);
                String logMsg = "save ok, poll:" + originalEventCount + ", valid:" + validCount;
                if (invalidCount > 0) {
                    logMsg += ", invalid:" + invalidCount;
                }
                logMsg += ", final size:" + workingData.size();
                Logger.debug("JEXS", logMsg);
            } else {
                // Valid events go back to the tail of the queue and into queueSize. saveTask then
                // finds the queue non-empty and hands off another save, so they are retried.
                int restoredCount = 0;
                for (Object obj : eventList) {
                    StatsEvent event = (StatsEvent) obj;
                    if (event != null && !TextUtils.isEmpty(event.exceptionType)
                            && !TextUtils.isEmpty(event.statKey)) {
                        if (eventQueue.offer(event)) {
                            queueSize.incrementAndGet();
                            restoredCount++;
                        }
                    }
                }

                String logMsg = "save failed, poll:" + originalEventCount + ", valid:" + validCount;
                if (invalidCount > 0) {
                    logMsg += ", invalid:" + invalidCount;
                }
                logMsg += ", requeued:" + restoredCount;
                if (restoredCount < validCount) {
                    logMsg += ", requeue failed:" + (validCount - restoredCount);
                }
                Logger.warn("JEXS", logMsg);
            }

        } catch (Throwable e) {
            Logger.warn(e, new StringBuilder("process data err: "), "JEXS");
        }
    }

    /**
     * Parse JSON data into map structure
     */
    private HashMap parseStats(JSONObject json) {
        // Expects the shape toJsonData writes, e.g.
        // {"data":[{"exception_type":"6","stats":{"42":3}}]}. Entries without a type or a stats
        // object are skipped, and a non-integer count becomes 0 through optInt.
        HashMap result = new HashMap<>();
        if (json == null) {
            return result;
        }

        try {
            JSONArray data = json.optJSONArray("data");
            if (data == null) {
                return result;
            }

            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.optJSONObject(i);
                if (item == null) {
                    continue;
                }

                String type = item.optString("exception_type");
                JSONObject stats = item.optJSONObject("stats");
                if (TextUtils.isEmpty(type) || stats == null) {
                    continue;
                }

                HashMap exceptionMap = new HashMap<>();
                Iterator keys = stats.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    int count = stats.optInt(key, 0);
                    exceptionMap.put(key, count);
                }

                // A duplicate exception_type later in the array replaces the earlier entry's map.
                result.put(type, exceptionMap);
            }
        } catch (Throwable e) {
            // On an error, the entries parsed before it are still returned.
            Logger.warn(e, new StringBuilder("extract data map err: "), "JEXS");
        }

        return result;
    }

    /**
     * Load cache from memory or file
     */
    private HashMap loadCache() {
        // Fast path that returns the cached map itself rather than a copy; saveEvents copies it
        // before changing anything.
        HashMap cached = (HashMap) cache.get();
        if (cached != null) {
            return cached;
        }

        HashMap fresh;
        try {
            JSONObject json = FileUtils.readJson(statsFile);
            // A missing file yields an empty map, so the first save starts counting from zero.
            if (json == null) {
                json = new JSONObject();
            }
            fresh = parseStats(json);
            cache.set(fresh);
        } catch (Throwable e) {
            // A read or parse failure caches an empty map, and later saves build on that map
            // instead of rereading the file.
            Logger.warn("JEXS", "get cache err: " + e.getMessage());
            fresh = new HashMap<>();
            cache.set(fresh);
        }

        return fresh;
    }

    private boolean isThreadFlagSet() {
        Boolean flag = (Boolean) threadFlag.get();
        return flag != null && flag;
    }

    /**
     * Does nothing while a deferred save is waiting or a save is submitted or running. Otherwise
     * it arms a runnable that submits saveTask after 100 ms.
     */
    private void scheduleSave() {
        synchronized (lock) {
            if (pendingTask != null && !pendingTask.isDone()) {
                return;
            }

            if (saveScheduled.get()) {
                return;
            }

            pendingTask = TaskExecutor.getInstance().schedule(new Runnable() {
                public void run() {
                    synchronized (lock) {
                        // Cleared first so that a later scheduleSave can arm a new delay.
                        pendingTask = null;
                    }
                    // If a save was submitted in the meantime, for example by triggerSave,
                    // saveTask is not submitted a second time.
                    if (saveScheduled.compareAndSet(false, true)) {
                        TaskExecutor.getInstance().execute(saveTask, TaskExecutor.TaskType.DEVICE_INFO);
                    }
                }
            }, 100, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Check if statistics file exceeds size limit
     */
    private boolean isFileTooLarge() {
        try {
            // Looks for the stats file by name in the app's files directory. A size over 512 *
            // 1024 = 524288 bytes forces a report regardless of the interval, and any error counts
            // as not too large.
            File statsFileObj = new File(context.getFilesDir(), statsFile);
            if (statsFileObj.exists() && statsFileObj.length() > 512 * 1024) {
                Logger.warn("JEXS", "data too large: " + statsFileObj.length() + " bytes, force report");
                return true;
            }
            return false;
        } catch (Throwable e) {
            Logger.warn(e, new StringBuilder("check file size err: "), "JEXS");
            return false;
        }
    }

    /**
     * Check if report interval has been exceeded
     */
    private boolean isReportDue() {
        try {
            // Without config 3101, a report is never due by time.
            ReportConfig config = ConfigManager.getInstance().getConfig(3101);
            if (config == null) {
                return false;
            }

            long lastReportTime = ReportTimer.getLastReportTime("JEXS");
            // Math.abs also counts a clock moved backwards as elapsed time; for example, a last
            // time of 10000 and a current time of 4000 gives 6000.
            long timeSinceLastReport = Math.abs(System.currentTimeMillis() - lastReportTime);
            return timeSinceLastReport >= config.getReportInterval();
        } catch (Exception e) {
            Logger.warn(e, new StringBuilder("check report interval err: "), "JEXS");
            return false;
        }
    }

    /**
     * Like the other recordTypeN wrappers, String.valueOf turns a null key into "null", which
     * passes recordEvent's empty check.
     */
    public void recordType11(Object key) {
        recordEvent(String.valueOf(key), "11");
    }

    public void recordType8(Object key) {
        // Records type 16 instead of 8 on a thread whose flag is set.
        recordEvent(String.valueOf(key), isThreadFlagSet() ? "16" : "8");
    }

    /**
     * Report statistics if conditions are met
     */
    public void reportIfNeeded() {
        if (!enabled.get()) {
            Logger.debug("JEXS", "stats disabled, skip report");
            return;
        }

        boolean reportDue = isReportDue();
        // Both checks always run, so an oversized file is logged even when the interval alone
        // would trigger the report.
        boolean fileTooLarge = isFileTooLarge();

        if (!reportDue && !fileTooLarge) {
            return;
        }

        Logger.debug("JEXS", "start report");
        // The upload runs on the network executor, so reportIfNeeded returns without waiting for
        // it.
        TaskExecutor.getInstance().execute(reportTask, TaskExecutor.TaskType.NETWORK);
    }

    /**
     * Update exception stats switch configuration
     */
    public void updateSwitch() {
        try {
            ReportConfig config = ConfigManager.getInstance().getConfig(3101);
            // Enabled exactly when config 3101 exists; if the lookup throws, the previous value
            // stays.
            enabled.set(config != null);
        } catch (Throwable e) {
            Logger.warn(e, new StringBuilder("update switch err: "), "JEXS");
        }
    }

    public void recordType4(Object key) {
        recordEvent(String.valueOf(key), "4");
    }

    public void recordType9(Object key) {
        // Records type 15 instead of 9 on a thread whose flag is set.
        recordEvent(String.valueOf(key), isThreadFlagSet() ? "15" : "9");
    }

    public void recordType15(Object key) {
        recordEvent(String.valueOf(key), "15");
    }

    public void clearThreadFlag() {
        // Returns this thread to the unset state, which reads as false.
        threadFlag.remove();
    }


    /**
     * Immutable key and type pair carried through the queue; saveEvents treats an empty field as
     * invalid.
     */
    public static class StatsEvent {
        final String statKey;
        final String exceptionType;

        public StatsEvent(String statKey, String exceptionType) {
            this.statKey = statKey;
            this.exceptionType = exceptionType;
        }
    }

    /**
     * The instance is created when SingletonHolder is first initialised, which happens on the
     * first call here.
     */
    public static ExceptionStats getInstance() {
        return SingletonHolder.getInstance();
    }

    public void recordType16(Object key) {
        recordEvent(String.valueOf(key), "16");
    }

    public void recordType20(Object key) {
        recordEvent(String.valueOf(key), "20");
    }

    public void recordType10(Object key) {
        recordEvent(String.valueOf(key), "10");
    }

    public void recordType7(Object key) {
        recordEvent(String.valueOf(key), "7");
    }

    public void recordType6(Object key) {
        recordEvent(String.valueOf(key), "6");
    }

    public void recordType14(Object key) {
        recordEvent(String.valueOf(key), "14");
    }

    public void recordType17(Object key) {
        recordEvent(String.valueOf(key), "17");
    }

    public void recordType19(Object key) {
        recordEvent(String.valueOf(key), "19");
    }

    /**
     * Convert stats map to encoded string format: key_count&key_count
     */
    private String encodeStats(JSONObject statsMap) {
        // A null or empty map encodes to an empty string.
        if (statsMap == null || statsMap.length() == 0) {
            return "";
        }

        StringBuilder encoded = new StringBuilder();
        try {
            boolean first = true;
            Iterator keys = statsMap.keys();
            // Example: {"42":3,"7":1} becomes "42_3&7_1", with pairs in the order the JSON object
            // iterates its keys.
            while (keys.hasNext()) {
                String key = (String) keys.next();
                if (!first) {
                    encoded.append("&");
                }
                first = false;
                // A non-integer count is written as 0.
                int value = statsMap.optInt(key, 0);
                encoded.append(key).append("_").append(value);
            }
            return encoded.toString();
        } catch (Throwable e) {
            Logger.warn(e, new StringBuilder("convert stats err: "), "JEXS");
            return "";
        }
    }

    /**
     * Declared abstract so it cannot be instantiated; it only holds the single instance.
     */
    public abstract static class SingletonHolder {
        private static final ExceptionStats instance = new ExceptionStats();

        public static ExceptionStats getInstance() {
            return instance;
        }
    }

    public void recordType18(Object key) {
        recordEvent(String.valueOf(key), "18");
    }

    /**
     * Validates and enqueues one event, then decides how soon to save it: immediately for a large
     * backlog, many recent events or a long gap, otherwise after the 100 ms deferral.
     */
    public void recordEvent(String key, String exceptionType) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(exceptionType)) {
            return;
        }

        try {
            if (!enabled.get()) {
                Logger.debug("JEXS", "stats disabled");
                return;
            }

            StatsEvent event = new StatsEvent(key, exceptionType);

            // A rejected offer only counts the drop and logs the total; nothing is saved or
            // scheduled for it.
            if (!eventQueue.offer(event)) {
                int dropped = droppedCount.incrementAndGet();
                Logger.warn("JEXS", "queue offer failed, dropped:" + dropped);
                return;
            }
            int size = queueSize.incrementAndGet();

            long currentTime = System.currentTimeMillis();
            long previousTime = lastTriggerTime.get();
            // Gap since the last immediate trigger, measured before this event's own trigger
            // resets the window.
            long timeDiff = currentTime - previousTime;

            int count = recentCount.incrementAndGet();

            if (size >= 1000) {
                int lastSize = fullTriggerSize.get();
                // Logs at 1000 and at each multiple of 5000 (5000, 10000, …) once per milestone
                // value. The compareAndSet lets only one concurrent caller log the same milestone,
                // while the save below is triggered for every event at 1000 or more.
                if (size == 1000 || (size % 5000 == 0 && size != lastSize)) {
                    if (fullTriggerSize.compareAndSet(lastSize, size)) {
                        Logger.warn("JEXS", "queue full, size: " + size + ", trigger save");
                    }
                }
                triggerSave(size, count, timeDiff);
                resetWindow(currentTime);
                return;
            }

            // Save right away once enough events or time have piled up; otherwise defer briefly
            if (size >= 5 || count >= 30 || timeDiff >= 1000) {
                triggerSave(size, count, timeDiff);
                resetWindow(currentTime);
                return;
            }

            // Otherwise the save waits up to 100 ms, so a quick burst of up to four events is
            // written in one batch.
            scheduleSave();

        } catch (Throwable e) {
            Logger.warn(e, new StringBuilder("save data err: "), "JEXS");
        }
    }

    public static String getStatsFilePath() {
        return statsFile;
    }

    /**
     * Builds {"data":[{"exception_type":...,"stats":{key:count}}]}, skipping types with empty maps
     * and counts that are null or not positive. On an error, the result may lack the data array.
     */
    private JSONObject toJsonData(HashMap data) {
        JSONObject result = new JSONObject();
        if (data == null || data.isEmpty()) {
            return result;
        }

        try {
            JSONArray statColumn = new JSONArray();

            for (Object typeObj : data.keySet()) {
                String type = (String) typeObj;
                HashMap info = (HashMap) data.get(type);
                if (info == null || info.isEmpty()) {
                    continue;
                }

                JSONObject typeObject = new JSONObject();
                typeObject.put("exception_type", type);

                JSONObject statsObject = new JSONObject();
                for (Object keyObj : info.keySet()) {
                    String key = (String) keyObj;
                    Integer count = (Integer) info.get(key);
                    if (count != null && count > 0) {
                        statsObject.put(key, count);
                    }
                }

                typeObject.put("stats", statsObject);
                statColumn.put(typeObject);
            }

            result.put("data", statColumn);
        } catch (Throwable e) {
            Logger.warn(e, new StringBuilder("convert map to json err: "), "JEXS");
        }

        return result;
    }

    public static String getTempStatsFile() {
        return tempStatsFile;
    }

    /**
     * Edits the array in place: each entry with a non-empty stats object gets a result string and
     * loses stats. For example, {"exception_type":"6","stats":{"42":3}} becomes
     * {"exception_type":"6","result":"42_3"}.
     */
    private void convertResults(JSONArray data) {
        if (data == null) {
            return;
        }

        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject typeObject = data.optJSONObject(i);
                if (typeObject == null) {
                    continue;
                }

                JSONObject statsMap = typeObject.optJSONObject("stats");
                if (statsMap == null || statsMap.length() <= 0) {
                    continue;
                }

                typeObject.put("result", encodeStats(statsMap));
                typeObject.remove("stats");
            }
        } catch (Throwable e) {
            Logger.warn(e, new StringBuilder("convert result err: "), "JEXS");
        }
    }

    /**
     * Action codes not in typeCodeMap are ignored. For example, action 1500 with payload 42
     * records key "42" under type "6".
     */
    public void recordMapped(int action, int payload) {
        if (typeCodeMap.containsKey(action)) {
            recordEvent(String.valueOf(payload), (String) typeCodeMap.get(action));
        }
    }

    public void setThreadFlag(boolean flag) {
        threadFlag.set(flag);
    }

    /**
     * If another save already holds the flag, this returns at once and the new events stay queued
     * for that run or its follow-up.
     */
    private void triggerSave(int queueSize, int recentCount, long timeDiff) {
        if (!saveScheduled.compareAndSet(false, true)) {
            return;
        }

        synchronized (lock) {
            if (pendingTask != null && !pendingTask.isDone()) {
                // cancel(false) does not interrupt a deferred runnable that is already running;
                // that runnable's compareAndSet then fails because the flag is already set, so
                // saveTask is not submitted twice.
                pendingTask.cancel(false);
                pendingTask = null;
            }
        }

        TaskExecutor.getInstance().execute(saveTask, TaskExecutor.TaskType.DEVICE_INFO);

        Logger.debug("JEXS", "trigger save, qsize:" + queueSize);
    }

    private void resetWindow(long currentTime) {
        // Starts a new window: recentCount restarts from zero and the gap is measured from this
        // trigger.
        recentCount.set(0);
        lastTriggerTime.set(currentTime);
    }

}
