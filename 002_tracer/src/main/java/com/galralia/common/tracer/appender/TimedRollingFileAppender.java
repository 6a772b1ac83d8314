package com.galralia.common.tracer.appender;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Rolls the file over when the date formatted with the rolling policy changes: the old file is
 * renamed to logName plus the formatted date of its period.
 */
public class TimedRollingFileAppender extends RollingFileAppender {
    private final SimpleDateFormat format;
    private String period;

    /**
     * @param logName       file name in the log folder
     * @param rollingPolicy SimpleDateFormat pattern of the suffix, e.g. "'.'yyyy-MM-dd"
     */
    public TimedRollingFileAppender(String logName, String rollingPolicy) {
        super(logName);
        this.format = new SimpleDateFormat(rollingPolicy);
        long since = logFile.exists() ? logFile.lastModified() : System.currentTimeMillis();
        this.period = format.format(new Date(since));
    }

    @Override
    protected void rollOverIfNecessary() throws IOException {
        String now = format.format(new Date());
        if (!now.equals(period)) {
            closeFile();
            if (logFile.exists()) {
                logFile.renameTo(new File(logFile.getPath() + period));
            }
            period = now;
        }
    }
}
