/*
 * Formats a SofaMvcLogContext into one trace line with url, method, result code, sizes, elapsed
 * time, thread name and penetrate attributes. It uses the same column layout as the HTTP client
 * encoder.
 */
package com.galralia.common.tracer.contextencoder;

import com.galralia.common.tracer.appender.TraceAppender;
import com.galralia.common.tracer.context.SofaMvcLogContext;
import com.galralia.common.tracer.tracer.Tracer;
import com.galralia.common.tracer.util.Timestamp;
import com.galralia.common.tracer.util.XStringBuilder;

import java.io.IOException;

public class SofaMvcContextEncoder implements ContextEncoder<SofaMvcLogContext> {


    /**
     * The builder lives in the instance and is reused, so each encode call must finish before the
     * next starts.
     */
    XStringBuilder xsb = new XStringBuilder();

    @Override
    public void encode(SofaMvcLogContext ctx, TraceAppender appender) throws IOException {
        // The reset empties the builder so only this record's text is emitted.
        xsb.reset();
        // The url goes through plain append here, while HttpClientContextEncoder writes its url
        // through appendEscape. The thread name is escaped in both.
        xsb.append(Timestamp.format(ctx.getLogTime()))
                .append(ctx.getCurrentApp())
                .append(ctx.getTraceId())
                .append(ctx.getRpcId())
                .append(ctx.getUrl())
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
