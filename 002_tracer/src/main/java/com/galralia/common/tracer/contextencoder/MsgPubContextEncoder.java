/*
 * Formats a MsgLogContext for the publishing side into one trace line. It uses the pub group id,
 * the send status and the server ip, and reuses one builder across calls.
 */
package com.galralia.common.tracer.contextencoder;

import com.galralia.common.tracer.appender.TraceAppender;
import com.galralia.common.tracer.context.MsgLogContext;
import com.galralia.common.tracer.tracer.Tracer;
import com.galralia.common.tracer.util.Timestamp;
import com.galralia.common.tracer.util.XStringBuilder;

import java.io.IOException;

public class MsgPubContextEncoder implements ContextEncoder<MsgLogContext> {

    /**
     * This builder is shared by all calls on the instance, so encodes must run one at a time.
     */
    XStringBuilder xsb = new XStringBuilder();

    @Override
    public void encode(MsgLogContext ctx, TraceAppender appender) throws IOException {
        // Clearing first keeps the previous message's columns out of this line.
        xsb.reset();
        // The column order is: time, app, trace id, rpc id, message and event ids, topic, event
        // code, pub group, result code, size, elapsed time, status, type, server ip, thread name,
        // and penetrate attributes. The status boolean is written through String.valueOf, so it
        // appears as "true" or "false".
        xsb.append(Timestamp.format(ctx.getLogTime()))
                .append(ctx.getCurrentApp())
                .append(ctx.getTraceId())
                .append(ctx.getRpcId())
                .append(ctx.getMessageId())
                .append(ctx.getEventId())
                .append(ctx.getTopic())
                .append(ctx.getEventCode())
                .append(ctx.getPubGroupId())
                .append(ctx.getResultCode())
                .append(ctx.getMessageSize() + Tracer.BYTE)
                .append(ctx.getElapsedTime() + Tracer.MS)
                .append(String.valueOf(ctx.isStatus()))
                .append(ctx.getType())
                .append(ctx.getServerIp())
                .appendEscape(ctx.getCurrentThreadName())
                .appendEnd(ctx.getPenetrateAttributes());
        appender.append(xsb.toString());
    }
}
