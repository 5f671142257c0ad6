/*
 * Runs background work on single-thread executors, one per TaskType, all created when the
 * singleton loads, plus one scheduler thread for delayed tasks. With one thread per type, tasks
 * sent to the same type run one at a time in the order they were submitted. A caller can therefore
 * wait for earlier work of a type by queuing a marker task behind it, as the tests do.
 */
package cn.jiguang.commons.executor;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Background executors: one thread for each task type, and one for delayed tasks.
 */
public final class TaskExecutor {

    public enum TaskType {
        DEVICE_INFO,
        NETWORK
    }

    private static final TaskExecutor INSTANCE = new TaskExecutor();

    private final Map<TaskType, ExecutorService> executors = new EnumMap<>(TaskType.class);

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private TaskExecutor() {
        for (TaskType type : TaskType.values()) {
            executors.put(type, Executors.newSingleThreadExecutor());
        }
    }

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task, TaskType type) {
        executors.get(type).execute(task);
    }

    public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
        return scheduler.schedule(task, delay, unit);
    }
}
