package com.galralia.common.tracer.appender;

import java.io.IOException;

/**
 * Where the encoders write their lines.
 */
public interface TraceAppender {

    void append(String log) throws IOException;

    void flush() throws IOException;
}
