/*
 * Contract for turning a log context of type T into text and handing it to a TraceAppender, with
 * IOException passed up to the caller.
 */
package com.galralia.common.tracer.contextencoder;

import com.galralia.common.tracer.appender.TraceAppender;
import com.galralia.common.tracer.context.AbstractLogContext;

import java.io.IOException;

public interface ContextEncoder<T extends AbstractLogContext> {
    void encode(T ctx, TraceAppender appender) throws IOException;
}
