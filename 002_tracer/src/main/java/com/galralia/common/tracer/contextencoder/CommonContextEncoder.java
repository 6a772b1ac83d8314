/*
 * Writes a CommonLogContext as one line: a timestamp, the app, the trace id and the rpc id, then
 * every slot in order, then a line end. The finished text goes to the appender in a single append
 * call.
 */
package com.galralia.common.tracer.contextencoder;

import com.galralia.common.tracer.appender.TraceAppender;
import com.galralia.common.tracer.context.CommonLogContext;
import com.galralia.common.tracer.util.Timestamp;
import com.galralia.common.tracer.util.XStringBuilder;

import java.io.IOException;

public class CommonContextEncoder implements ContextEncoder<CommonLogContext> {

    @Override
    public void encode(CommonLogContext ctx, TraceAppender appender) throws IOException {
        // The builder is local to each call, so unlike the other encoders it needs no reset.
        XStringBuilder xsb = new XStringBuilder();
        // Uses the clock at encoding time rather than ctx.getLogTime().
        xsb.append(Timestamp.format(System.currentTimeMillis()))
                .append(ctx.getCurrentApp())
                .append(ctx.getTraceId())
                .append(ctx.getRpcId());
        int slotSize = ctx.getSlots().size();
        for (int i = 0; i < slotSize; i++) {
            // The last slot goes through appendRaw and the others through append. With 3 slots,
            // indexes 0 and 1 use append and index 2 uses appendRaw. With no slots the loop is
            // skipped and the line end follows the rpc id directly.
            if ((i + 1) != slotSize) {
                xsb.append(ctx.getSlots().get(i));
            } else {
                xsb.appendRaw(ctx.getSlots().get(i));
            }
        }
        xsb.appendRaw(XStringBuilder.LINE_END);
        appender.append(xsb.toString());
    }
}
