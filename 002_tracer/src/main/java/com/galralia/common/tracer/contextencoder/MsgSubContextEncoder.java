/*
 * Formats a MsgLogContext for the subscribing side into one trace line. Its layout matches the
 * publishing encoder up to the elapsed time, then writes the server tag and delivery count in
 * place of status, type and server ip.
 */
package com.galralia.common.tracer.contextencoder;

import com.galralia.common.tracer.appender.TraceAppender;
import com.galralia.common.tracer.context.MsgLogContext;
import com.galralia.common.tracer.tracer.Tracer;
import com.galralia.common.tracer.util.Timestamp;
import com.galralia.common.tracer.util.XStringBuilder;

import java.io.IOException;

public class MsgSubContextEncoder implements ContextEncoder<MsgLogContext> {

    /**
     * One builder is reused for every call, so encodes on one instance must not overlap.
     */
    XStringBuilder xsb = new XStringBuilder();

    @Override
    public void encode(MsgLogContext ctx, TraceAppender appender) throws IOException {
        // The reset drops the text of the previous message before this one is built.
        xsb.reset();
        // subGroupId takes the slot that the publishing encoder gives to pubGroupId. deliveryCount
        // is handed to append directly, without a unit suffix.
        xsb.append(Timestamp.format(ctx.getLogTime()))
                .append(ctx.getCurrentApp())
                .append(ctx.getTraceId())
                .append(ctx.getRpcId())
                .append(ctx.getMessageId())
                .append(ctx.getEventId())
                .append(ctx.getTopic())
                .append(ctx.getEventCode())
                .append(ctx.getSubGroupId())
                .append(ctx.getResultCode())
                .append(ctx.getMessageSize() + Tracer.BYTE)
                .append(ctx.getElapsedTime() + Tracer.MS)
                .append(ctx.getServerTag())
                .append(ctx.getDeliveryCount())
                .appendEscape(ctx.getCurrentThreadName())
                .appendEnd(ctx.getPenetrateAttributes());
        appender.append(xsb.toString());
    }
}
