package com.galralia.common.tracer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.galralia.common.tracer.context.AbstractLogContext;
import com.galralia.common.tracer.tracer.Tracer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;

/**
 * Base of the tracer tests: a 1 s stat cycle (set before TracerFactory is first used) and reads of
 * the log files, which are written asynchronously.
 */
public abstract class TracerTestSupport {
    static {
        TracerConfiguration.setProperty(TracerConfiguration.STAT_LOG_INTERVAL, "1");
    }

    @After
    public void clearContext() {
        AbstractLogContext.set(null);
    }

    protected static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    protected static List<String> lines(String logName) throws IOException {
        File file = new File(Tracer.LOG_FILE_DIR, logName);
        return file.exists() ? Files.readAllLines(file.toPath(), Tracer.DEFAULT_CHARSET)
                : Collections.<String>emptyList();
    }

    /**
     * Polls, for up to 15 s, for the first line of the file that holds every text.
     */
    protected static String awaitLine(String logName, String... texts) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            for (String line : lines(logName)) {
                if (containsAll(line, texts)) {
                    return line;
                }
            }
            Thread.sleep(20);
        }
        fail("no line with " + java.util.Arrays.toString(texts) + " in " + logName);
        return null;
    }

    protected static void assertNoLine(String logName, String text) throws IOException {
        for (String line : lines(logName)) {
            assertFalse(line, line.contains(text));
        }
    }

    private static boolean containsAll(String line, String... texts) {
        for (String text : texts) {
            if (!line.contains(text)) {
                return false;
            }
        }
        return true;
    }
}
