/*
 * Checks that database and tair calls always add to the stat log but write a digest only when the
 * call fails or runs past a time threshold. Each helper sleeps for a given time before completing,
 * so the elapsed time decides whether a digest is written. The calls run under a root context, so
 * their rpc ids count up as children of it.
 */
package com.galralia.common.tracer.tracer;

import com.galralia.common.tracer.TracerConfiguration;
import com.galralia.common.tracer.TracerFactory;
import com.galralia.common.tracer.TracerTestSupport;
import com.galralia.common.tracer.context.ZdalDbLogContext;
import com.galralia.common.tracer.context.ZdalTairLogContext;

import org.junit.Test;

public class ZdalTracerTest extends TracerTestSupport {

    /**
     * Returns the unique table name, so each call's lines can be told apart; millis sets how long
     * the call appears to take.
     */
    private static String dbCall(String resultCode, long millis) throws InterruptedException {
        ZdalDbTracer db = TracerFactory.getZdalDbTracer();
        String table = unique("t");
        ZdalDbLogContext ctx = db.requestReceive();
        ctx.setCurrentApp("app");
        ctx.setDataSourceName("ds");
        ctx.setLogicDatabaseName("db");
        ctx.setTableName(table);
        ctx.setSql("select a, b\nfrom " + table);
        Thread.sleep(millis);
        db.requestProcessed(resultCode);
        return table;
    }

    private static String tairCall(String resultCode, long millis) throws InterruptedException {
        ZdalTairTracer tair = TracerFactory.getZdalTairTracer();
        String name = unique("tair");
        ZdalTairLogContext ctx = tair.requestReceive();
        ctx.setCurrentApp("app");
        ctx.setLogicTairName(name);
        Thread.sleep(millis);
        tair.requestProcessed(resultCode);
        return name;
    }

    @Test
    public void dbDigestOnlyForFailureOrSlowCall() throws Exception {
        RpcTracerTest.enter();
        String slow = dbCall("success", 10);
        String fast = dbCall("success", 0);
        String failed = dbCall("fail", 0);
        // The three calls take ids 0.1, 0.2 and 0.3, so the fast call uses an id even with no
        // digest. The comma and newline in the SQL must be encoded as %2C and %0A.
        awaitLine("zdal-db-digest.log", ",0.1,ds,db," + slow + ",,select a%2C b%0Afrom " + slow + ",success,");
        awaitLine("zdal-db-digest.log", ",0.3,ds,db," + failed + ",", ",fail,");
        assertNoLine("zdal-db-digest.log", fast);
        // The fast call skipped the digest but must still be counted in the stat log.
        awaitLine("zdal-db-stat.log", ",app,ds,db," + fast + ",1,", ",Y,");
    }

    @Test
    public void tairDigestThresholdIsASetting() throws Exception {
        RpcTracerTest.enter();
        String slow = tairCall("success", 10);
        // Raising the threshold to 1000 makes a 10 ms call no longer slow, while a "timeout"
        // result is still logged because it is not a success.
        TracerConfiguration.setProperty(TracerConfiguration.ZDAL_TAIR_DIGEST_THREDSOLD, 1000);
        try {
            String allowed = tairCall("success", 10);
            String failed = tairCall("timeout", 0);
            awaitLine("zdal-tair-digest.log", "," + slow + ",success,");
            awaitLine("zdal-tair-digest.log", "," + failed + ",timeout,");
            assertNoLine("zdal-tair-digest.log", allowed);
            awaitLine("zdal-tair-stat.log", ",app," + allowed + ",1,");
        } finally {
            // Null restores the default threshold even when an assertion fails, since the setting
            // is shared with other tests.
            TracerConfiguration.setProperty(TracerConfiguration.ZDAL_TAIR_DIGEST_THREDSOLD, (Integer) null);
        }
    }
}
