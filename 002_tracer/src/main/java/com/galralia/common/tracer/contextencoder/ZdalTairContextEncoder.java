/*
 * Formats a ZdalTairLogContext into one short trace line: the common ids, the logicTairName, the
 * result code, the elapsed time in Tracer.MS units, the thread name and the penetrate attributes.
 */
package com.galralia.common.tracer.contextencoder;

import com.galralia.common.tracer.appender.TraceAppender;
import com.galralia.common.tracer.context.ZdalTairLogContext;
import com.galralia.common.tracer.tracer.Tracer;
import com.galralia.common.tracer.util.Timestamp;
import com.galralia.common.tracer.util.XStringBuilder;

import java.io.IOException;

public class ZdalTairContextEncoder implements ContextEncoder<ZdalTairLogContext> {

    /**
     * A single builder serves every call, so calls on one instance must run one at a time.
     */
    XStringBuilder xsb = new XStringBuilder();

    @Override
    public void encode(ZdalTairLogContext ctx, TraceAppender appender) throws IOException {
        // The reset removes the previous record's text before new columns are appended.
        xsb.reset();
        // logicTairName is the only store-specific column, placed between the rpc id and the
        // result code.
        xsb.append(Timestamp.format(ctx.getLogTime()))
                .append(ctx.getCurrentApp())
                .append(ctx.getTraceId())
                .append(ctx.getRpcId())
                .append(ctx.getLogicTairName())
                .append(ctx.getResultCode())
                .append(ctx.getElapsedTime() + Tracer.MS)
                .appendEscape(ctx.getCurrentThreadName())
                .appendEnd(ctx.getPenetrateAttributes());
        appender.append(xsb.toString());
    }
}
