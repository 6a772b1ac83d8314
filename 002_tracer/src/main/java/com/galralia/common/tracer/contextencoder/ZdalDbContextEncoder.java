/*
 * Formats a ZdalDbLogContext into one trace line: data source, logical database, table, SQL type
 * and SQL text, then result code, elapsed time, thread name and penetrate attributes. It reuses
 * one builder per instance and hands the finished text to the appender.
 */
package com.galralia.common.tracer.contextencoder;

import com.galralia.common.tracer.appender.TraceAppender;
import com.galralia.common.tracer.context.ZdalDbLogContext;
import com.galralia.common.tracer.tracer.Tracer;
import com.galralia.common.tracer.util.Timestamp;
import com.galralia.common.tracer.util.XStringBuilder;

import java.io.IOException;

public class ZdalDbContextEncoder implements ContextEncoder<ZdalDbLogContext> {

    /**
     * Every encode call reuses this builder, so calls on the same instance must not overlap.
     */
    XStringBuilder xsb = new XStringBuilder();

    @Override
    public void encode(ZdalDbLogContext ctx, TraceAppender appender) throws IOException {
        // Clearing first stops the previous statement's line from leading this one.
        xsb.reset();
        // The SQL text and thread name go through appendEscape, while sqlType and the names go
        // through plain append. Only elapsed time carries a unit suffix; no sizes are written.
        xsb.append(Timestamp.format(ctx.getLogTime()))
                .append(ctx.getCurrentApp())
                .append(ctx.getTraceId())
                .append(ctx.getRpcId())
                .append(ctx.getDataSourceName())
                .append(ctx.getLogicDatabaseName())
                .append(ctx.getTableName())
                .append(ctx.getSqlType())
                .appendEscape(ctx.getSql())
                .append(ctx.getResultCode())
                .append(ctx.getElapsedTime() + Tracer.MS)
                .appendEscape(ctx.getCurrentThreadName())
                .appendEnd(ctx.getPenetrateAttributes());
        appender.append(xsb.toString());
    }
}
