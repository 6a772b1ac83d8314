package com.galralia.common.tracer.appender;

import com.galralia.common.tracer.tracer.Tracer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Appends to the file logName in the log folder; subclasses decide when the file rolls over.
 */
public abstract class RollingFileAppender implements TraceAppender {
    protected final File logFile;
    private Writer writer;

    protected RollingFileAppender(String logName) {
        this.logFile = new File(Tracer.LOG_FILE_DIR, logName);
    }

    /**
     * Called before each line; closeFile() lets the next line start a new file.
     */
    protected abstract void rollOverIfNecessary() throws IOException;

    @Override
    public synchronized void append(String log) throws IOException {
        rollOverIfNecessary();
        if (writer == null) {
            logFile.getParentFile().mkdirs();
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile, true),
                    Tracer.DEFAULT_CHARSET));
        }
        writer.write(log);
    }

    @Override
    public synchronized void flush() throws IOException {
        if (writer != null) {
            writer.flush();
        }
    }

    protected void closeFile() throws IOException {
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }
}
