/*
 * Runs one web request that makes an RPC call served on a second thread, reports a business
 * result, and prints, for four logs, the first line carrying the request's trace id. The web
 * context is the root. startRpc pushes a client child, whose carrier rebuilds the context on the
 * server thread. clientRecv restores the web context, so the business result and requestProcessed
 * both log under the same trace.
 */
import com.galralia.common.tracer.ReportStatus;
import com.galralia.common.tracer.TracerFactory;
import com.galralia.common.tracer.context.RpcLogContext;
import com.galralia.common.tracer.context.SofaMvcLogContext;
import com.galralia.common.tracer.tracer.CommonTracer;
import com.galralia.common.tracer.tracer.RpcTracer;
import com.galralia.common.tracer.tracer.SofaMvcTracer;
import com.galralia.common.tracer.tracer.Tracer;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

/**
 * Plays the middleware's part: a web request that makes one RPC call, served on another thread,
 * and reports a business result. Prints the lines the tracer wrote.
 */
public class TracerExample {

    public static void main(String[] args) throws Exception {
        SofaMvcTracer web = TracerFactory.getSofaMvcTracer();
        final RpcTracer rpc = TracerFactory.getRpcTracer();

        // No context exists yet, so requestReceive starts the root, and its trace id is the one
        // every printed line must contain.
        SofaMvcLogContext request = web.requestReceive();
        request.setCurrentApp("shop");
        request.setUrl("/orders");
        request.setMethod("GET");
        String traceId = request.getTraceId();

        RpcLogContext call = rpc.startRpc("OrderService", "list");
        call.setCurrentApp("shop");
        call.setCallerApp("shop");
        call.setTargetApp("order");
        rpc.clientSend();
        // The carrier is taken after clientSend, and it is all the server thread gets.
        final Object carrier = rpc.currentRpcContext();
        Thread server = new Thread(new Runnable() {
            public void run() {
                RpcLogContext served = rpc.setLogContext(carrier);
                served.setCurrentApp("order");
                rpc.serverRecv("OrderService", "list");
                rpc.serverReturn(RpcTracer.RPC_RESULT_SUCCESS);
            }
        });
        server.start();
        // Joining before clientRecv makes the server side finish inside the client call, as a
        // remote call would.
        server.join();
        rpc.clientRecv(RpcTracer.RPC_RESULT_SUCCESS);

        CommonTracer.reportBizResult(ReportStatus.SUCCESS, "order", "42", "alice",
                15, "", Collections.<String, String>emptyMap());
        web.requestProcessed("200");

        for (String log : new String[] {"sofa-mvc-digest.log", "rpc-client-digest.log", "rpc-server-digest.log",
                "biz_success.log"}) {
            System.out.println(log + ": " + awaitLine(log, traceId));
        }
    }

    /**
     * Polls up to 100 times at 50 ms intervals, about 5 seconds, and returns a placeholder instead
     * of failing, because lines are written asynchronously.
     */
    private static String awaitLine(String log, String traceId) throws Exception {
        File file = new File(Tracer.LOG_FILE_DIR, log);
        for (int i = 0; i < 100; i++) {
            if (file.exists()) {
                for (String line : Files.readAllLines(file.toPath(), Charset.defaultCharset())) {
                    if (line.contains(traceId)) {
                        return line;
                    }
                }
            }
            Thread.sleep(50);
        }
        return "(not written)";
    }
}
