/*
 * Writes the tracer's own warnings and errors to a file that rolls over by date, through one
 * shared appender. Each entry gets a timestamp, a level and, when given, a stack trace, and any
 * failure while writing is swallowed.
 */
package com.galralia.common.tracer;

import com.galralia.common.tracer.appender.TimedRollingFileAppender;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The tracer's own problems, written to tracer-self.log in the log folder. Never throws.
 */
public class SelfLog {
    private static final TimedRollingFileAppender appender =
            new TimedRollingFileAppender("tracer-self.log", "'.'yyyy-MM-dd");

    public static void error(String log) {
        log("ERROR", log, null);
    }

    public static void error(String log, Throwable e) {
        log("ERROR", log, e);
    }

    public static void warn(String log) {
        log("WARN", log, null);
    }

    private static void log(String level, String log, Throwable e) {
        // The whole entry, stack trace included, is built in memory first so it reaches the file
        // in a single append.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + level + " " + log);
        if (e != null) {
            e.printStackTrace(pw);
        }
        pw.flush();
        try {
            // Locking the shared appender keeps the append and flush of one entry together when
            // several threads log at once.
            synchronized (appender) {
                appender.append(sw.toString());
                appender.flush();
            }
        } catch (Throwable ignored) {
            // the tracer's own log must never disturb the caller
        }
    }
}
