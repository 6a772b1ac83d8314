/*
 * Formats an HttpClientLogContext into one trace line and passes it to the appender. The column
 * order is fixed by the append chain. The url and thread name go through appendEscape, and the
 * sizes and elapsed time get unit suffixes.
 */
package com.galralia.common.tracer.contextencoder;

import com.galralia.common.tracer.appender.TraceAppender;
import com.galralia.common.tracer.context.HttpClientLogContext;
import com.galralia.common.tracer.tracer.Tracer;
import com.galralia.common.tracer.util.Timestamp;
import com.galralia.common.tracer.util.XStringBuilder;

import java.io.IOException;

public class HttpClientContextEncoder implements ContextEncoder<HttpClientLogContext> {

    /**
     * Every call reuses this builder field, so calls on one instance must not overlap.
     */
    XStringBuilder xsb = new XStringBuilder();

    @Override
    public void encode(HttpClientLogContext ctx, TraceAppender appender) throws IOException {
        // The reset must come first, or the previous record's text would sit in front of this one.
        xsb.reset();
        // The field order here is the column order of the line. The request size, response size
        // and elapsed time each have Tracer.BYTE or Tracer.MS concatenated after the number.
        // appendEnd closes the line with the penetrate attributes.
        xsb.append(Timestamp.format(ctx.getLogTime()))
                .append(ctx.getCurrentApp())
                .append(ctx.getTraceId())
                .append(ctx.getRpcId())
                .appendEscape(ctx.getUrl())
                .append(ctx.getMethod())
                .append(ctx.getResultCode())
                .append(ctx.getRequestSize() + Tracer.BYTE)
                .append(ctx.getResponseSize() + Tracer.BYTE)
                .append(ctx.getElapsedTime() + Tracer.MS)
                .appendEscape(ctx.getCurrentThreadName())
                .appendEnd(ctx.getPenetrateAttributes());
        appender.append(xsb.toString());
    }
}
