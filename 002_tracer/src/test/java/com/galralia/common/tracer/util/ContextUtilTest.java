/*
 * Checks the static helpers that read and change the current thread's log context: trace facts,
 * penetrate attributes and their size limit, the load-test mark, and dummy contexts. Most helpers
 * need a context of the right kind and throw without one, while plain getters return an empty
 * string. Each test installs contexts directly through AbstractLogContext.set or a carrier, and
 * the base class clears them afterwards.
 */
package com.galralia.common.tracer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galralia.common.tracer.PenAttrKeyEnum;
import com.galralia.common.tracer.TracerException;
import com.galralia.common.tracer.TracerFactory;
import com.galralia.common.tracer.TracerTestSupport;
import com.galralia.common.tracer.context.AbstractLogContext;
import com.galralia.common.tracer.context.RpcLogContext;
import com.galralia.common.tracer.context.ZdalDbLogContext;
import com.galralia.common.tracer.tracer.RpcTracer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ContextUtilTest extends TracerTestSupport {
    private final RpcTracer rpc = TracerFactory.getRpcTracer();

    private interface Call {
        void run() throws Exception;
    }

    /**
     * Passes on any Exception. fail raises an AssertionError, which is an Error and not an
     * Exception, so it escapes the catch and the test fails when nothing was thrown.
     */
    private static void assertThrows(Call call) {
        try {
            call.run();
            fail("no exception");
        } catch (Exception expected) {
            // expected
        }
    }

    @Test
    public void currentTraceFacts() throws Exception {
        // With no context, the getters return an empty string, not null.
        assertEquals("", TracerContextUtil.getTraceId());
        assertEquals("", TracerContextUtil.getCallerAppName());
        // Carrier keys sofaTraceId and sofaRpcId supply the trace id and rpc id. With no caller IP
        // in the carrier, the getter returns an empty string.
        Map<String, String> carrier = new HashMap<String, String>();
        carrier.put("sofaTraceId", "trace-1");
        carrier.put("sofaRpcId", "0.3");
        carrier.put(RpcLogContext.CALLER_APP_KEY, "caller");
        rpc.setLogContext(carrier);
        assertEquals("trace-1", TracerContextUtil.getTraceId());
        assertEquals("caller", TracerContextUtil.getCallerAppName());
        assertEquals("", TracerContextUtil.getCallerIp());

        // A database context answers the trace-id query but is expected to make the caller-IP
        // query throw.
        AbstractLogContext.set(new ZdalDbLogContext("trace-2", "0"));
        assertEquals("trace-2", TracerContextUtil.getTraceId());
        assertThrows(new Call() {
            public void run() throws Exception {
                TracerContextUtil.getCallerIp();
            }
        });
    }

    @Test
    public void penetrateAttributesWithinTheLengthLimit() throws Exception {
        // With no context, the util's put throws while the tracer's add returns false.
        assertThrows(new Call() {
            public void run() throws Exception {
                TracerContextUtil.putPenetrateAttribute("k", "v");
            }
        });
        assertFalse(rpc.addPenetrateAttribute(PenAttrKeyEnum.TRACKER_ID, "t"));
        AbstractLogContext.set(new RpcLogContext("trace", "0"));
        assertThrows(new Call() {
            public void run() throws Exception {
                // A null key throws, and a missing key returns an empty string.
                TracerContextUtil.getPenetrateAttribute(null);
            }
        });
        assertEquals("", TracerContextUtil.getPenetrateAttribute("k"));
        TracerContextUtil.putPenetrateAttribute("k", "v");
        assertEquals("v", TracerContextUtil.getPenetrateAttribute("k"));
        assertTrue(rpc.addPenetrateAttribute(PenAttrKeyEnum.TRACKER_ID, "t-1"));
        assertEquals("t-1", rpc.getPenetrateAttribute(PenAttrKeyEnum.TRACKER_ID));
        // A child made by startRpc is expected to carry the parent's attribute k.
        assertEquals("v", rpc.startRpc("svc", "m").getPenetrateAttribute("k"));

        // A 1024-character value is refused under the default limit.
        assertFalse(rpc.addPenetrateAttribute(PenAttrKeyEnum.TRACKER_ID, new String(new char[1024])));
        // The limit is read from this system property at call time. Lowered to 20, adding this
        // pair to the attributes the context already holds must throw and leave the key absent.
        // The finally block clears the property for other tests.
        System.setProperty("tracer_penetrate_attribute_max_length", "20");
        try {
            assertThrows(new Call() {
                public void run() throws Exception {
                    TracerContextUtil.putPenetrateAttribute("key", "0123456789");
                }
            });
            assertNull(rpc.getLogContext().getPenetrateAttribute("key"));
        } finally {
            System.clearProperty("tracer_penetrate_attribute_max_length");
        }
    }

    @Test
    public void loadTestMarkAndUid() throws Exception {
        // With no context, the load-test mark reads as false with an empty uid, and setting it
        // throws.
        assertFalse(LoadTestUtil.isLoadTestMode());
        assertEquals("", LoadTestUtil.getLoadTestUid());
        assertThrows(new Call() {
            public void run() throws Exception {
                LoadTestUtil.setLoadTestMode(true);
            }
        });
        RpcLogContext ctx = new RpcLogContext("trace", "0");
        AbstractLogContext.set(ctx);
        assertFalse(LoadTestUtil.isLoadTestMode());
        // The stat key's end column follows the mark: "F" before it is set, "T" after.
        assertEquals("F", ctx.getStatKey().getEnd());
        LoadTestUtil.setLoadTestMode(true);
        LoadTestUtil.setLoadTestUid("u-9");
        assertTrue(LoadTestUtil.isLoadTestMode());
        assertEquals("T", ctx.getStatKey().getEnd());
        assertEquals("u-9", LoadTestUtil.getLoadTestUid());
    }

    @Test
    public void dummyContextOnlyForThreadsWithoutOne() throws Exception {
        // A dummy context is created only on a thread without one, and it gets a trace id.
        DummyContextUtil.createDummyLogContext();
        AbstractLogContext dummy = AbstractLogContext.get();
        assertNotNull(dummy.getTraceId());
        DummyContextUtil.addPenetrateAttribute(PenAttrKeyEnum.LOAD_TEST_UID, "u1");
        assertEquals("u1", LoadTestUtil.getLoadTestUid());
        // A second create throws because the thread already has a context.
        assertThrows(new Call() {
            public void run() throws Exception {
                DummyContextUtil.createDummyLogContext();
            }
        });
        DummyContextUtil.clearDummyLogContext();
        assertNull(AbstractLogContext.get());

        AbstractLogContext.set(new RpcLogContext("trace", "0"));
        // Clearing or adding attributes through the dummy helper throws when the current context
        // is a real RPC context.
        assertThrows(new Call() {
            public void run() throws Exception {
                DummyContextUtil.clearDummyLogContext();
            }
        });
        assertThrows(new Call() {
            public void run() throws Exception {
                DummyContextUtil.addPenetrateAttribute(PenAttrKeyEnum.LOAD_TEST_UID, "u1");
            }
        });
    }
}
