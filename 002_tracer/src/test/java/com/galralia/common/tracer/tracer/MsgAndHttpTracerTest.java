/*
 * Drives the message publish and subscribe, HTTP client and web request tracers through their
 * lifecycles and checks their digest and stat lines. Publish and HTTP calls run as children of a
 * root context, get rpc id 0.1 and put the root back when they finish. Subscribe and web request
 * handling start from a context of their own and leave the thread without one.
 */
package com.galralia.common.tracer.tracer;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.galralia.common.tracer.TracerFactory;
import com.galralia.common.tracer.TracerTestSupport;
import com.galralia.common.tracer.context.AbstractLogContext;
import com.galralia.common.tracer.context.HttpClientLogContext;
import com.galralia.common.tracer.context.MsgLogContext;
import com.galralia.common.tracer.context.RpcLogContext;
import com.galralia.common.tracer.context.SofaMvcLogContext;

import org.junit.Test;

public class MsgAndHttpTracerTest extends TracerTestSupport {
    private final MsgTracer msg = TracerFactory.getMsgTracer();

    @Test
    public void publishWritesDigestAndStat() throws Exception {
        RpcLogContext root = RpcTracerTest.enter();
        String topic = unique("pub");
        // startMsg makes a child of the root, which gives the "0.1" expected in the digest.
        MsgLogContext ctx = msg.startMsg();
        ctx.setCurrentApp("app");
        ctx.setTopic(topic);
        ctx.setEventCode("EC");
        ctx.setPubGroupId("PG");
        msg.publisherSend();
        msg.publisherReceive(MsgTracer.MSG_RESULT_SUCCESS);
        assertSame(root, AbstractLogContext.get());
        // A successful publish is written as result code "00".
        awaitLine("msg-pub-digest.log", root.getTraceId() + ",0.1,", "," + topic + ",EC,PG,00,");
        awaitLine("msg-pub-stat.log", ",app," + topic + ",EC,1,");
    }

    @Test
    public void subscribeWritesDigestAndStatAndClearsContext() throws Exception {
        RpcLogContext root = RpcTracerTest.enter();
        // Takes the carrier from a publish-side context and clears the thread, so setLogContext
        // then rebuilds a context from the carrier alone, as a subscriber would.
        msg.startMsg();
        Object carrier = msg.currentRpcContext();
        msg.clearRpcContext();

        MsgLogContext ctx = msg.setLogContext(carrier);
        msg.subscriberReceive();
        String topic = unique("sub");
        ctx.setCurrentApp("app");
        ctx.setTopic(topic);
        ctx.setSubGroupId("SG");
        ctx.setDeliveryCount(2);
        // A failed result gives code "01" in the digest and N in the stat, and the delivery count
        // 2 appears as its own column.
        msg.subscriberMsgProcessed(MsgTracer.MSG_RESULT_FAILED);
        assertNull(AbstractLogContext.get());
        awaitLine("msg-sub-digest.log", root.getTraceId() + ",0.1,", "," + topic + ",,SG,01,", ",2,");
        awaitLine("msg-sub-stat.log", ",app," + topic + ",,1,", ",N,");
    }

    @Test
    public void httpClientCallWritesDigestAndStat() throws Exception {
        RpcLogContext root = RpcTracerTest.enter();
        HttpClientTracer http = TracerFactory.getHttpClientTracer();
        String url = "/" + unique("http");
        HttpClientLogContext ctx = http.startHttp();
        ctx.setCurrentApp("app");
        // The comma in the query is expected as %2C in the digest but raw in the stat, and the
        // request size 12 is written as "12B".
        ctx.setUrl(url + "?a=1,2");
        ctx.setMethod("POST");
        ctx.setRequestSize(12);
        http.httpSend();
        http.httpReceive("200");
        awaitLine("httpclient-digest.log", root.getTraceId() + ",0.1," + url + "?a=1%2C2,POST,200,12B,");
        awaitLine("httpclient-stat.log", ",app," + url + "?a=1,2,POST,1,", ",Y,");
    }

    @Test
    public void webRequestWritesDigestAndStatAndClearsContext() throws Exception {
        SofaMvcTracer web = TracerFactory.getSofaMvcTracer();
        // No context is set here, so requestReceive starts a new root, whose rpc id "0" appears in
        // the digest.
        SofaMvcLogContext ctx = web.requestReceive();
        String url = "/" + unique("web");
        ctx.setCurrentApp("app");
        ctx.setUrl(url);
        ctx.setMethod("GET");
        // Status "500" must be counted as a failure, shown as N in the stat line.
        web.requestProcessed("500");
        assertNull(AbstractLogContext.get());
        awaitLine("sofa-mvc-digest.log", ctx.getTraceId() + ",0," + url + ",GET,500,");
        awaitLine("sofa-mvc-stat.log", ",app," + url + ",GET,1,", ",N,");
    }
}
