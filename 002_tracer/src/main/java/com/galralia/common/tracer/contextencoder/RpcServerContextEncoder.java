/*
 * Formats the server side of an RPC call into one trace line. Caller url, app, zone and idc stand
 * where the client encoder puts target details, and only elapsed and server-serialize times are
 * written. It reuses one builder per encoder instance.
 */
package com.galralia.common.tracer.contextencoder;

import com.galralia.common.tracer.appender.TraceAppender;
import com.galralia.common.tracer.context.RpcLogContext;
import com.galralia.common.tracer.tracer.Tracer;
import com.galralia.common.tracer.util.Timestamp;
import com.galralia.common.tracer.util.XStringBuilder;

import java.io.IOException;

public class RpcServerContextEncoder implements ContextEncoder<RpcLogContext> {

    /**
     * Shared by every call on this instance, so calls must not run concurrently.
     */
    XStringBuilder xsb = new XStringBuilder();

    @Override
    public void encode(RpcLogContext ctx, TraceAppender appender) throws IOException {
        // Clears the text left from the previous record.
        xsb.reset();
        // The caller app, zone and idc come from tracerContext via the map-backed getters. The
        // result code follows the thread name here, whereas the client line places it before the
        // sizes. No request or response sizes are written.
        xsb.append(Timestamp.format(ctx.getLogTime()))
                .append(ctx.getCurrentApp())
                .append(ctx.getTraceId())
                .append(ctx.getRpcId())
                .append(ctx.getServiceName())
                .append(ctx.getMethodName())
                .append(ctx.getProtocol())
                .append(ctx.getInvokeType())
                .append(ctx.getCallerUrl())
                .append(ctx.getCallerApp())
                .append(ctx.getCallerZone())
                .append(ctx.getCallerIdc())
                .append(ctx.getElapsedTime() + Tracer.MS)
                .append(ctx.getServerSerializeSpan() + Tracer.MS)
                .appendEscape(ctx.getCurrentThreadName())
                .append(ctx.getResultCode())
                .appendEnd(ctx.getPenetrateAttributes());
        appender.append(xsb.toString());
    }
}
