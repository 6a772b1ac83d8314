/*
 * Hands out shared tracer instances and caches them for the life of the JVM. Common tracers are
 * cached by name, and each specialised tracer is created once. Stat tracers live inside
 * TimedAppender instances: one default appender uses the configured cycle time, and a map holds
 * one appender per explicit cycle time. Creation uses double-checked locking, mostly on
 * TracerFactory.class, so callers on any thread get the same instance.
 */
package com.galralia.common.tracer;

import com.galralia.common.tracer.appender.TimedAppender;
import com.galralia.common.tracer.tracer.CommonTracer;
import com.galralia.common.tracer.tracer.HttpClientTracer;
import com.galralia.common.tracer.tracer.MsgTracer;
import com.galralia.common.tracer.tracer.RpcTracer;
import com.galralia.common.tracer.tracer.SofaMvcTracer;
import com.galralia.common.tracer.tracer.StatTracer;
import com.galralia.common.tracer.tracer.ZdalDbTracer;
import com.galralia.common.tracer.tracer.ZdalTairTracer;
import com.galralia.common.tracer.util.TracerStringUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TracerFactory {

    /**
     * Caches tracers by name. Entries are never removed, so each distinct name keeps its tracer
     * alive.
     */
    private static Map<String, CommonTracer> tracers                  = new ConcurrentHashMap<String, CommonTracer>();

    /**
     * Volatile so that the double-checked creation in the getter publishes a fully built instance
     * to other threads.
     */
    private static volatile RpcTracer rpcTracer                         = null;

    private static volatile MsgTracer msgTracer                         = null;

    private static volatile HttpClientTracer httpClientTracer           = null;

    private static volatile SofaMvcTracer sofaMvcTracer                = null;

    private static volatile ZdalDbTracer zdalDbTracer                   = null;

    private static volatile ZdalTairTracer zdalTairTracer               = null;

    /**
     * Kept separate from timedAppenders, so getStatTracer(name, 30L) uses a different appender
     * from the default one, even when the configured cycle time is also 30.
     */
    private static volatile TimedAppender defaultTimedAppender          = null;

    /**
     * Keyed by cycle time. Access is guarded by locking this map itself, not TracerFactory.class.
     */
    private static Map<Long, TimedAppender> timedAppenders              = new ConcurrentHashMap<Long, TimedAppender>();

    /**
     * 当前设置的Cycle Time
     */
    private static long configuredCycleTime                             = 30L;

    static {
        // Read once during class initialisation, so the interval must be set in
        // TracerConfiguration before this class first loads; later changes have no effect.
        String statLogInterval = TracerConfiguration.getProperty(TracerConfiguration.STAT_LOG_INTERVAL);
        try {
            if (TracerStringUtils.isNotBlank(statLogInterval)) {
                configuredCycleTime = Long.parseLong(statLogInterval);
            }
        } catch (Exception e) {
            // A value such as "abc" fails Long.parseLong, is logged, and leaves the cycle time at
            // 30. A blank or missing value also keeps 30.
            SelfLog.error("Parse stat log interval configure error", e);
        }
    }

    /**
     * 获取一个CommonTracer
     * @param tracerName 名称
     * @param logType 日志分隔符
     * @param policy 日志滚动策略
     * @return
     */
    public static CommonTracer getCommonTracer(String tracerName, char logType, String policy) {
        if (!tracers.containsKey(tracerName)) {
            synchronized (TracerFactory.class) {
                // Checked again under the lock so that two threads that both missed the first
                // check do not create two tracers for one name.
                if (!tracers.containsKey(tracerName)) {
                    CommonTracer tracer = new CommonTracer(tracerName, logType, policy);
                    // The first caller's logType and policy are fixed here; later calls with the
                    // same name get this tracer whatever arguments they pass.
                    tracers.put(tracerName, tracer);
                }
            }
        }
        // Read back from the map rather than from a local, so the fast path and the creating path
        // return the same instance.
        return tracers.get(tracerName);
    }

    /**
     * 获取RpcTracer
     * @return
     */
    public static RpcTracer getRpcTracer() {
        // Same double-checked pattern as the other singleton getters, and all of them share the
        // TracerFactory.class lock.
        if(rpcTracer == null) {
            synchronized (TracerFactory.class) {
                if(rpcTracer == null) {
                    rpcTracer = new RpcTracer();
                }
            }
        }
        return rpcTracer;
    }

    /**
     * 获取MsgTracer
     * @return
     */
    public static MsgTracer getMsgTracer() {
        if(msgTracer == null) {
            synchronized (TracerFactory.class) {
                if(msgTracer == null) {
                    msgTracer = new MsgTracer();
                }
            }
        }
        return msgTracer;
    }

    public static SofaMvcTracer getSofaMvcTracer() {
        if(sofaMvcTracer == null) {
            synchronized (TracerFactory.class) {
                if(sofaMvcTracer == null) {
                    sofaMvcTracer = new SofaMvcTracer();
                }
            }
        }
        return  sofaMvcTracer;
    }

    /**
     * 获取HttpClientTracer
     * @return
     */
    public static HttpClientTracer getHttpClientTracer() {
        if(httpClientTracer == null) {
            synchronized (TracerFactory.class) {
                if(httpClientTracer == null) {
                    httpClientTracer = new HttpClientTracer();
                }
            }
        }
        return httpClientTracer;
    }

    /**
     * 获取ZdalDbTracer
     * @return
     */
    public static ZdalDbTracer getZdalDbTracer() {
        if(zdalDbTracer == null) {
            synchronized (TracerFactory.class) {
                if(zdalDbTracer == null) {
                    zdalDbTracer = new ZdalDbTracer();
                }
            }
        }
        return zdalDbTracer;
    }

    /**
     * 获取ZdalTairTracer
     *
     * @return
     */
    public static ZdalTairTracer getZdalTairTracer() {
        if (zdalTairTracer == null) {
            synchronized (TracerFactory.class) {
                if (zdalTairTracer == null) {
                    zdalTairTracer = new ZdalTairTracer();
                }
            }
        }
        return zdalTairTracer;
    }

    /**
     * 获取log为logName的TimedAppender记录的StatTracer
     * @param logName
     * @param policy
     * @return
     */
    public static StatTracer getStatTracer(String logName, String policy) {
        if (defaultTimedAppender == null) {
            synchronized (TracerFactory.class) {
                if (defaultTimedAppender == null) {
                    // The cycle time is read here, so it is the value parsed in the static block.
                    defaultTimedAppender = new TimedAppender(configuredCycleTime);
                }
            }
        }

        // No per-appender lock is taken; deduplication of stat tracers relies on the
        // TracerFactory.class lock inside the helper.
        return getStatTracerFromTimedAppender(logName, defaultTimedAppender, policy);
    }

    /**
     * 获取log为logName, cycleTime指定的TimeAppender记录的statTracer
     * @param logName
     * @param cycleTime
     * @return
     */
    public static StatTracer getStatTracer(String logName, long cycleTime) {
        TimedAppender timedAppender = timedAppenders.get(cycleTime);
        if (timedAppender == null) {
            // Locking the map keeps the check and the put atomic, so one cycle time never gets two
            // appenders.
            synchronized (timedAppenders) {
                if (!timedAppenders.containsKey(cycleTime)) {
                    timedAppender = new TimedAppender(cycleTime);
                    timedAppenders.put(cycleTime, timedAppender);
                } else {
                    // Another thread created the appender between the unlocked get and this lock,
                    // so its instance is reused.
                    timedAppender = timedAppenders.get(cycleTime);
                }
            }
        }

        // This overload takes no policy and always uses the "'.'yyyy-MM-dd" pattern.
        return getStatTracerFromTimedAppender(logName, timedAppender, "'.'yyyy-MM-dd");
    }

    /**
     * 从TimedAppender中获取StatTracer
     * @param logName
     * @param timedAppender
     * @param policy
     * @return
     */
    private static StatTracer getStatTracerFromTimedAppender(String logName, TimedAppender timedAppender, String policy) {
        // Looked up by log name within this appender only, so one log name can have separate
        // StatTracers under different appenders.
        StatTracer statTracer = timedAppender.getStatTracer(logName);
        if (statTracer == null) {
            synchronized (TracerFactory.class) {
                // Re-read under the lock to close the gap between the unlocked lookup and
                // creation.
                statTracer = timedAppender.getStatTracer(logName);
                if (statTracer == null) {
                    // The policy of whichever caller first creates a given name in this appender
                    // is kept; later policies are ignored.
                    statTracer = new StatTracer(logName, policy);
                    timedAppender.addStatTracer(logName, statTracer);
                }
            }
        }
        return statTracer;
    }

}
