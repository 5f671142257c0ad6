/*
 * Holds only constant JSON file names for exception stats; neither the class nor its nested holder
 * can be instantiated.
 */
package cn.jiguang.commons.core;

public final class Constants {

    private Constants() {
    }

    /**
     * File names, resolved in the app's files directory.
     */
    public static final class Files {

        public static final String EXCEPTION_STATS = "exception_stats.json";

        public static final String EXCEPTION_STATS_TEMP = "exception_stats_temp.json";

        private Files() {
        }
    }
}
