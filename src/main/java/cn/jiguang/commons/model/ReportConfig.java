/*
 * Immutable value with a report interval in milliseconds; ConfigManager keeps instances by id.
 */
package cn.jiguang.commons.model;

public class ReportConfig {

    private final long reportInterval;

    /**
     * @param reportInterval milliseconds between reports
     */
    public ReportConfig(long reportInterval) {
        this.reportInterval = reportInterval;
    }

    public long getReportInterval() {
        return reportInterval;
    }
}
