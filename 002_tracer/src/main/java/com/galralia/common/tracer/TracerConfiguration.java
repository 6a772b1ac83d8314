/*
 * Holds tracer settings in one static map shared by the whole JVM, with string keys naming each
 * setting. Values keep the type they were set with. Each getter casts to its own type and falls
 * back to a default when the key is absent. Log names and rolling patterns are looked up through
 * the keys a TracerLogEnum constant carries.
 */
package com.galralia.common.tracer;

import java.util.HashMap;
import java.util.Map;

public class TracerConfiguration {

    public static final String DISABLE_MIDDLEWARE_DIGEST_LOG_KEY    = "disable_middleware_digest_log";

    public static final String DISABLE_DIGEST_LOG_KEY               = "disable_digest_log";


    public static final String ZDAL_DB_DIGEST_THREDSOLD             = "zdal_db_digest_log_threshold";

    public static final String ZDAL_TAIR_DIGEST_THREDSOLD           = "zdal_tair_digest_log_threshold";

    public static final String STAT_LOG_INTERVAL                    = "stat_log_interval";

    public static final String TRACER_PENETRATE_ATTRIBUTE_MAX_LENGTH= "tracer_penetrate_attribute_max_length";


    public static final int CLEAR_STAT_KEY_THRESHOLD                = 5000;

    /**
     * 透传参数默认长度
     */
    public static final int PEN_ATTRS_LENGTH_TRESHOLD = 1024;

    /**
     * A plain HashMap with no locking, so settings are expected to be written before readers
     * start, for example before TracerFactory loads and reads STAT_LOG_INTERVAL.
     */
    private static Map<String, Object> properties                   = new HashMap<String, Object>();

    public static void setProperty(String key, String value){
        properties.put(key, value);
    }

    public static void setProperty(String key, Integer value){
        properties.put(key, value);
    }

    public static void setProperty(String key, Map<String, String> value){
        properties.put(key, value);
    }

    /**
     * 获取TracerConfiguration的配置
     * @param key
     * @return
     */
    public static String getProperty(String key) {
        // Casts to String, so a key that was set with an Integer or Map value throws
        // ClassCastException rather than returning null.
        return getProperty(key, null);
    }

    public static Integer getIntegerDefaultIfNull(String key, Integer defaultValue) {
        // The cast fails with ClassCastException if the key was set with a String such as "30";
        // only values set through the Integer overload can be read here.
        Integer value = (Integer)properties.get(key);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    public static Map<String, String> getMapEmptyIfNull(String key) {
        Map<String, String> value = (Map<String, String>) properties.get(key);
        if (value == null) {
            // A fresh map is returned on every miss and is not stored, so entries put into it are
            // lost.
            return new HashMap<String, String>();
        }
        return value;
    }

    public static String getLogName(TracerLogEnum tracerLog) {
        return getProperty(tracerLog.getLogNameKey(), tracerLog.getDefaultLogName());
    }

    public static String getRollingPolicy(TracerLogEnum tracerLogEnum) {
        // When the enum's rolling key has no value, the pattern "'.'yyyy-MM-dd" is used;
        // TracerFactory uses the same pattern for stat tracers created by cycle time.
        return getProperty(tracerLogEnum.getRollingKey(), "'.'yyyy-MM-dd");
    }

    public static String getProperty(String key, String defaultValue) {
        String value = (String)properties.get(key);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }
}
