/*
 * Carries the identifiers, topic, event code, groups, size and delivery details of one message.
 * The stat key is built from app, topic and event code, with a Y or N result and the load-test
 * mark as the end part. Success depends only on the result code matching MsgTracer's success
 * constant; the status field plays no part in it.
 */
package com.galralia.common.tracer.context;

import com.galralia.common.tracer.StatKey;
import com.galralia.common.tracer.tracer.MsgTracer;
import com.galralia.common.tracer.tracer.Tracer;

import java.util.Map;

/**
 * Log context of one published or received message. The stat key groups by app, topic and event
 * code.
 */
public class MsgLogContext extends AbstractLogContext<MsgLogContext> {
    private String messageId;
    private String eventId;
    private String topic;
    private String eventCode;
    private String pubGroupId;
    private String subGroupId;
    private long messageSize;
    private boolean status;
    private String type;
    private String serverIp;
    private String serverTag;
    private int deliveryCount;

    public MsgLogContext() {
    }

    /**
     * Rebuilds a context from a map sent by another process; throws IllegalArgumentException when
     * the trace id or rpc id is missing or blank.
     */
    public MsgLogContext(Map<String, String> ctxMap) {
        super(ctxMap);
    }

    @Override
    protected MsgLogContext getDefaultLogContext() {
        // Keeps the trace id, resets the rpc id to the root and copies no message fields.
        MsgLogContext ctx = new MsgLogContext();
        ctx.setTraceId(getTraceId());
        ctx.setRpcId(Tracer.ROOT_RPC_ID);
        return ctx;
    }

    @Override
    public StatKey getStatKey() {
        StatKey statKey = new StatKey();
        // App "shop", topic "orders" and event code "created" give "shop,orders,created"; messages
        // that differ only in id or group share one stat line.
        statKey.setKey(buildString(getCurrentApp(), topic, eventCode));
        statKey.setResult(isSuccess() ? "Y" : "N");
        // The end part is a single column, so buildString adds no separator and the result is just
        // "T" or "F".
        statKey.setEnd(buildString(getLoadTestMark()));
        return statKey;
    }

    @Override
    public boolean isSuccess() {
        // Calling equals on the constant makes a null result code a plain failure instead of an
        // exception.
        return MsgTracer.MSG_RESULT_SUCCESS.equals(resultCode);
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getEventCode() {
        return eventCode;
    }

    public void setEventCode(String eventCode) {
        this.eventCode = eventCode;
    }

    public String getPubGroupId() {
        return pubGroupId;
    }

    public void setPubGroupId(String pubGroupId) {
        this.pubGroupId = pubGroupId;
    }

    public String getSubGroupId() {
        return subGroupId;
    }

    public void setSubGroupId(String subGroupId) {
        this.subGroupId = subGroupId;
    }

    public long getMessageSize() {
        return messageSize;
    }

    public void setMessageSize(long messageSize) {
        this.messageSize = messageSize;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public String getServerTag() {
        return serverTag;
    }

    public void setServerTag(String serverTag) {
        this.serverTag = serverTag;
    }

    public int getDeliveryCount() {
        return deliveryCount;
    }

    public void setDeliveryCount(int deliveryCount) {
        this.deliveryCount = deliveryCount;
    }
}
