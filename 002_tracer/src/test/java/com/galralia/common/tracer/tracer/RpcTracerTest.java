/*
 * Checks the RPC tracer's context handling and its logs. Client calls push a child context under
 * the current one and pop it on return. Server calls rebuild a context from a carrier map and
 * clear the thread at the end. Rpc ids count children per parent, as in 0.1, 0.1.1 and 0.2.
 * Digest, stat, error and profile lines are matched by unique service names or trace ids, and the
 * base class resets the thread context after each test.
 */
package com.galralia.common.tracer.tracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galralia.common.tracer.TracerFactory;
import com.galralia.common.tracer.TracerTestSupport;
import com.galralia.common.tracer.context.AbstractLogContext;
import com.galralia.common.tracer.context.RpcLogContext;
import com.galralia.common.tracer.util.RpcErrorType;
import com.galralia.common.tracer.util.TraceIdGenerator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class RpcTracerTest extends TracerTestSupport {
    private final RpcTracer rpc = TracerFactory.getRpcTracer();

    /** The entry context of a request, as the middleware sets it. */
    static RpcLogContext enter() {
        RpcLogContext root = new RpcLogContext(TraceIdGenerator.generate(), Tracer.ROOT_RPC_ID);
        root.setCurrentApp("app");
        AbstractLogContext.set(root);
        return root;
    }

    /**
     * Sets the apps that fill the caller and target columns of the client stat line, then runs
     * send and receive and returns the trace id.
     */
    private String clientCall(String service) {
        RpcLogContext ctx = rpc.startRpc(service, "call");
        ctx.setCurrentApp("app");
        ctx.setTargetApp("target");
        rpc.clientSend();
        rpc.clientRecv(RpcTracer.RPC_RESULT_SUCCESS);
        return ctx.getTraceId();
    }

    @Test
    public void clientCallWritesDigestAndStat() throws Exception {
        RpcLogContext root = enter();
        String service = unique("client");
        clientCall(service);
        // Receiving the client result pops the child and reinstates the root.
        assertSame(root, AbstractLogContext.get());
        awaitLine("rpc-client-digest.log", root.getTraceId() + ",0.1," + service + ",call,");
        awaitLine("rpc-client-stat.log", ",app,target," + service + ",call,1,");
    }

    @Test
    public void serverCallWritesDigestAndStatAndClearsContext() throws Exception {
        enter();
        String service = unique("server");
        // Builds a carrier the way a calling process would, with the caller app, then pops that
        // context, so the thread holds the root when setLogContext takes the carrier.
        rpc.startRpc(service, "serve").setCallerApp("caller");
        Object carrier = rpc.currentRpcContext();
        rpc.popLogContext();

        RpcLogContext served = rpc.setLogContext(carrier);
        served.setCurrentApp("app");
        rpc.serverRecv(service, "serve");
        rpc.serverReturn(RpcTracer.RPC_RESULT_SUCCESS);
        // serverReturn leaves no context on the thread.
        assertNull(AbstractLogContext.get());
        // Three empty columns are expected between the method and the caller app.
        awaitLine("rpc-server-digest.log", served.getTraceId() + ",0.1," + service + ",serve,,,,caller,");
        awaitLine("rpc-server-stat.log", ",caller,app," + service + ",serve,1,");
    }

    @Test
    public void contextTravelsToTheNextProcess() throws Exception {
        RpcLogContext root = enter();
        RpcLogContext client = rpc.startRpc("svc", "m");
        client.setCallerApp("caller");
        client.setCallerIp("10.0.0.1");
        client.addPenetrateAttribute("color", "red");
        // The attribute is pushed into the context before the carrier is taken, and the other
        // thread must then see color=red.
        client.setPenetrateAttributes();
        final Object carrier = rpc.currentRpcContext();
        assertSame(client, rpc.getLogContext());

        final AtomicReference<RpcLogContext> received = new AtomicReference<RpcLogContext>();
        // A new thread has no context of its own, so setLogContext runs as it would in the next
        // process.
        Thread server = new Thread(new Runnable() {
            @Override
            public void run() {
                received.set(rpc.setLogContext(carrier));
            }
        });
        server.start();
        server.join();
        RpcLogContext other = received.get();
        assertEquals(root.getTraceId(), other.getTraceId());
        assertEquals("0.1", other.getRpcId());
        assertEquals("caller", other.getCallerApp());
        assertEquals("10.0.0.1", other.getCallerIp());
        assertEquals(Collections.singletonMap("color", "red"), other.getPenetrateAttributes());

        // popLogContext returns the child and restores the root, while clearRpcContext drops every
        // level.
        assertSame(client, rpc.popLogContext());
        assertSame(root, rpc.getLogContext());
        rpc.clearRpcContext();
        assertNull(rpc.getLogContext());
    }

    @Test
    public void rejectedOrNonMapCarrier() {
        RpcLogContext root = enter();
        // A carrier with an rpc id but no trace id is rejected and leaves the current context
        // alone. A non-map carrier also returns null but clears the thread.
        assertNull(rpc.setLogContext(Collections.singletonMap("sofaRpcId", "0.1")));
        assertSame(root, AbstractLogContext.get());
        assertNull(rpc.setLogContext("not a map"));
        assertNull(AbstractLogContext.get());
    }

    @Test
    public void nestedCallsGetChildIdsAndRestoreTheParent() {
        RpcLogContext root = enter();
        RpcLogContext first = rpc.startRpc("svc", "a");
        // The first call under the root is 0.1 and a call under it is 0.1.1. After both return,
        // the root's next child is 0.2, so the root keeps counting its children.
        assertEquals("0.1.1", rpc.startRpc("svc", "b").getRpcId());
        rpc.clientRecv(RpcTracer.RPC_RESULT_SUCCESS);
        assertSame(first, AbstractLogContext.get());
        rpc.clientRecv(RpcTracer.RPC_RESULT_SUCCESS);
        assertSame(root, AbstractLogContext.get());
        assertEquals("0.1", first.getRpcId());
        assertEquals("0.2", rpc.startRpc("svc", "c").getRpcId());
    }

    @Test
    public void topLevelCallCountsStatButWritesNoDigest() throws Exception {
        String service = unique("top");
        // With no root, the call still counts in the stat log but writes no digest and leaves no
        // context.
        String topTraceId = clientCall(service);
        assertNull(AbstractLogContext.get());
        awaitLine("rpc-client-stat.log", service + ",call,1,");

        RpcLogContext root = enter();
        clientCall(unique("after"));
        awaitLine("rpc-client-digest.log", root.getTraceId());
        assertNoLine("rpc-client-digest.log", topTraceId);
    }

    @Test
    public void inJvmCallCountsItsRealTime() throws Exception {
        RpcLogContext root = enter();
        String service = unique("jvm");
        rpc.rpc2jvmInvoke().setServiceName(service);
        Thread.sleep(30);
        rpc.rpc2jvmReturn();
        assertSame(root, AbstractLogContext.get());
        // In the stat line, the count is two columns after the service and the time is three
        // columns after it. The 30 ms sleep must be counted in that time.
        List<String> columns = Arrays.asList(awaitLine("rpc-2-jvm-stat.log", service).split(","));
        int at = columns.indexOf(service);
        assertEquals("1", columns.get(at + 2));
        assertTrue(columns.toString(), Long.parseLong(columns.get(at + 3)) >= 30);
    }

    @Test
    public void inJvmCallWithoutAContextLeavesNoneBehind() {
        // Without a context, invoke and return must not leave one behind.
        rpc.rpc2jvmInvoke();
        rpc.rpc2jvmReturn();
        assertNull(AbstractLogContext.get());
    }

    @Test
    public void errorReportsNeedAContext() throws Exception {
        String lost = unique("lost");
        // No context exists at this point, so this error must not be logged.
        rpc.reportServerError(null, new IllegalStateException(lost), RpcErrorType.BIZ_ERROR, "app");

        enter();
        String service = unique("failing");
        rpc.startRpc(service, "m");
        String cause = unique("boom");
        rpc.reportClientError(new Object[] {String.class}, new IllegalStateException(cause),
                RpcErrorType.TIMEOUT_ERROR, "app");
        // The client error is expected with type timeout_error, the app followed by "|RPC", and
        // the service written as serviceName=.
        String line = awaitLine("middleware_error.log", "serviceName=" + service);
        assertTrue(line, line.contains(",timeout_error,app|RPC,"));
        awaitLine("middleware_error.log", "java.lang.IllegalStateException: " + cause);
        assertNoLine("middleware_error.log", lost);
    }

    @Test
    public void profileWritesProtocolAndMessage() throws Exception {
        enter();
        String message = unique("profile");
        // The profile line must end with the protocol and then the message.
        rpc.profile("TR", message);
        awaitLine("rpc-profile.log", ",TR," + message);
    }
}
