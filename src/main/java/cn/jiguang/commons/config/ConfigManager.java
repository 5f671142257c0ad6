/*
 * Holds report configs in one process-wide concurrent map keyed by integer id, so setConfig and
 * getConfig may be called from any thread, and a replaced config is seen by the next getConfig.
 */
package cn.jiguang.commons.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.jiguang.commons.model.ReportConfig;

/**
 * Report configs by id, as the caller hands them in.
 */
public final class ConfigManager {

    private static final ConfigManager INSTANCE = new ConfigManager();

    private final Map<Integer, ReportConfig> configs = new ConcurrentHashMap<>();

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null when the config is absent.
     */
    public ReportConfig getConfig(int id) {
        return configs.get(id);
    }

    /**
     * Sets the config; null takes it away.
     */
    public void setConfig(int id, ReportConfig config) {
        // ConcurrentHashMap rejects null values, so a null config becomes a removal, and getConfig
        // then returns null just as for an id never set.
        if (config == null) {
            configs.remove(id);
        } else {
            configs.put(id, config);
        }
    }
}
