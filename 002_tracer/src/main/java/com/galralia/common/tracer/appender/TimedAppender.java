/*
 * Each instance schedules a fixed-rate task on one static daemon timer. Every cycle the task walks
 * the instance's StatTracers, and for each one that says it is due it prints the entries of the
 * map from shiftCurrentIndex, then empties that map. The timer has a single thread, so the tasks
 * of all instances run one after another.
 */
package com.galralia.common.tracer.appender;

import com.galralia.common.tracer.SelfLog;
import com.galralia.common.tracer.StatKey;
import com.galralia.common.tracer.tracer.StatTracer;
import com.galralia.common.tracer.util.StatValues;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Prints its StatTracers' stats every cycle they ask for. All TimedAppenders share one daemon
 * timer thread, so the StatTracers never print at the same time.
 */
public class TimedAppender {
    private static final Timer TIMER = new Timer("TracerStatAppender", true);

    private final Map<String, StatTracer> statTracers = new ConcurrentHashMap<String, StatTracer>();

    /**
     * @param cycleTime seconds between two cycles
     */
    public TimedAppender(long cycleTime) {
        // Seconds to millis: a cycle of 60 gives a first run after 60000 ms and then one every
        // 60000 ms.
        long period = cycleTime * 1000L;
        TIMER.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                printStats();
            }
        }, period, period);
    }

    public StatTracer getStatTracer(String logName) {
        return statTracers.get(logName);
    }

    public void addStatTracer(String logName, StatTracer statTracer) {
        statTracers.put(logName, statTracer);
    }

    private void printStats() {
        for (StatTracer statTracer : statTracers.values()) {
            try {
                if (statTracer.shouldPrintNow()) {
                    Map<StatKey, StatValues> stats = statTracer.shiftCurrentIndex();
                    for (Map.Entry<StatKey, StatValues> entry : stats.entrySet()) {
                        statTracer.print(entry.getKey(), entry.getValue().getCurrentValue());
                    }
                    // Empties the map returned by shiftCurrentIndex once all its entries are
                    // printed.
                    stats.clear();
                }
            } catch (Throwable t) {
                // Catching per tracer keeps one failing stat log from stopping the rest, and an
                // exception that escaped run would end the shared timer thread.
                SelfLog.error("Stat log " + statTracer.getStatTracerName() + " failed", t);
            }
        }
    }
}
