/*
 * Checks the business-result logs and the custom error and stat logs that TracerFactory creates on
 * demand. Each output is matched as a run of comma-separated columns, and unique names keep lines
 * from other runs out of the match.
 */
package com.galralia.common.tracer.tracer;

import com.galralia.common.tracer.ReportStatus;
import com.galralia.common.tracer.StatKey;
import com.galralia.common.tracer.TracerFactory;
import com.galralia.common.tracer.TracerTestSupport;
import com.galralia.common.tracer.context.RpcLogContext;

import java.util.Collections;

import org.junit.Test;

public class CommonTracerTest extends TracerTestSupport {

    @Test
    public void bizResultGoesToSuccessOrFailLog() throws Exception {
        // The penetrate attribute uid=u1 must show up as the last column of both the success line
        // and the failure line.
        RpcLogContext root = RpcTracerTest.enter();
        root.addPenetrateAttribute("uid", "u1");
        String order = unique("order");
        CommonTracer.reportBizResult(ReportStatus.SUCCESS, "order", order, "alice", 150, "",
                Collections.singletonMap("k", "v"));
        CommonTracer.reportBizResult(ReportStatus.FAILED, "order", order, "bob", 7, "E01", null);
        // Columns follow the app, trace id, rpc id "0", status, type, id, user, elapsed time with
        // an "ms" suffix, empty error code and extra map. The null map in the failure call gives
        // an empty column.
        awaitLine("biz_success.log", ",app," + root.getTraceId() + ",0,success,order," + order + ",alice,150ms,,k=v,uid=u1");
        awaitLine("biz_fail.log", ",fail,order," + order + ",bob,7ms,E01,,uid=u1");
    }

    @Test
    public void customErrorLogGetsTypeSourcesDescriptionAndStack() throws Exception {
        String logName = unique("custom-error-") + ".log";
        CommonTracer tracer = TracerFactory.getCommonTracer(logName, 'e', "'.'yyyy-MM-dd");
        RpcLogContext parent = RpcTracerTest.enter();
        // The sources "db" and "mq" are expected joined as "db|mq", then the map, an empty column
        // and the exception's string form.
        ErrorTracer.reportError(tracer, parent, 'e', "sys", Collections.singletonMap("k", "v"),
                new IllegalArgumentException("bad"), "db", "mq");
        awaitLine(logName, ",sys,db|mq,k=v,,java.lang.IllegalArgumentException: bad");
    }

    @Test
    public void customStatLogSumsPerKeyEveryCycle() throws Exception {
        String logName = unique("custom-stat-") + ".log";
        StatTracer stat = TracerFactory.getStatTracer(logName, 1L);
        StatKey key = new StatKey();
        key.setKey("k1,k2");
        key.setResult("Y");
        key.setEnd("F");
        // Two adds of count 1 with costs 10 and 20 fall in one 1 s cycle, so one line sums them to
        // 2 and 30.
        stat.addStat(key, 1, 10);
        stat.addStat(key, 1, 20);
        awaitLine(logName, ",k1,k2,2,30,Y,F");
    }
}
