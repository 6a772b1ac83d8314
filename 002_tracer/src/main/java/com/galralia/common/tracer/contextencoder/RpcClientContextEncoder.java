/*
 * Formats the client side of an RPC call into one trace line: service, method, protocol, invoke
 * type, target location, uid, result, sizes, three timing columns, thread name, route record and
 * penetrate attributes. It reuses a single builder and emits the line through the appender.
 */
package com.galralia.common.tracer.contextencoder;

import com.galralia.common.tracer.appender.TraceAppender;
import com.galralia.common.tracer.context.RpcLogContext;
import com.galralia.common.tracer.tracer.Tracer;
import com.galralia.common.tracer.util.Timestamp;
import com.galralia.common.tracer.util.XStringBuilder;

import java.io.IOException;

public class RpcClientContextEncoder implements ContextEncoder<RpcLogContext> {

    /**
     * The builder is a field shared by all calls, so one instance encodes one record at a time.
     */
    XStringBuilder xsb = new XStringBuilder();

    @Override
    public void encode(RpcLogContext ctx, TraceAppender appender) throws IOException {
        // Without this reset the previous call's line would be prefixed.
        xsb.reset();
        // The target columns come from plain fields, not from tracerContext. The third timing
        // column is elapsed time minus connection-establish time. Java evaluates left to right, so
        // the subtraction happens before Tracer.MS is added: elapsed 120 with a connection span of
        // 20 gives 100 followed by Tracer.MS.
        xsb.append(Timestamp.format(ctx.getLogTime()))
                .append(ctx.getCurrentApp())
                .append(ctx.getTraceId())
                .append(ctx.getRpcId())
                .append(ctx.getServiceName())
                .append(ctx.getMethodName())
                .append(ctx.getProtocol())
                .append(ctx.getInvokeType())
                .append(ctx.getTargetUrl())
                .append(ctx.getTargetApp())
                .append(ctx.getTargetZone())
                .append(ctx.getTargetIdc())
                .append(ctx.getTargetCity())
                .append(ctx.getUid())
                .append(ctx.getResultCode())
                .append(ctx.getRequestSize() + Tracer.BYTE)
                .append(ctx.getResponseSize() + Tracer.BYTE)
                .append(ctx.getElapsedTime() + Tracer.MS)
                .append(ctx.getConnEstablishedSpan() + Tracer.MS)
                .append(ctx.getClientSerializeSpan() + Tracer.MS)
                .append(ctx.getElapsedTime() - ctx.getConnEstablishedSpan() + Tracer.MS)
                .appendEscape(ctx.getCurrentThreadName())
                .append(ctx.getRouteRecord())
                .appendEnd(ctx.getPenetrateAttributes());
        appender.append(xsb.toString());
    }
}
