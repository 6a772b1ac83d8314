/*
 * Checks two configuration effects. Digest switches must stop RPC client digest lines, either
 * globally or for one log type. A timed rolling appender must move its file aside once its date
 * pattern formats differently. Each client call starts from a new root context with a new trace
 * id, so the returned ids show which call logged. The switches live in TracerConfiguration, which
 * every test shares, so each one is set back before the test ends.
 */
package com.galralia.common.tracer;

import static org.junit.Assert.assertEquals;

import com.galralia.common.tracer.appender.TimedRollingFileAppender;
import com.galralia.common.tracer.context.AbstractLogContext;
import com.galralia.common.tracer.context.RpcLogContext;
import com.galralia.common.tracer.tracer.RpcTracer;
import com.galralia.common.tracer.tracer.Tracer;
import com.galralia.common.tracer.util.TraceIdGenerator;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

public class ConfigurationTest extends TracerTestSupport {
    private final RpcTracer rpc = TracerFactory.getRpcTracer();

    /**
     * Installs a root context first, so the RPC is a nested call that writes a client digest line,
     * and returns the trace id that line would carry.
     */
    private String clientCall() {
        RpcLogContext root = new RpcLogContext(TraceIdGenerator.generate(), Tracer.ROOT_RPC_ID);
        AbstractLogContext.set(root);
        rpc.startRpc("svc", "m");
        rpc.clientRecv(RpcTracer.RPC_RESULT_SUCCESS);
        return root.getTraceId();
    }

    @Test
    public void digestSwitchesGlobalAndPerLogType() throws Exception {
        // The upper-case value is still expected to turn every middleware digest off, since no
        // line with this trace id may appear.
        TracerConfiguration.setProperty(TracerConfiguration.DISABLE_MIDDLEWARE_DIGEST_LOG_KEY, "TRUE");
        String allOff = clientCall();
        TracerConfiguration.setProperty(TracerConfiguration.DISABLE_MIDDLEWARE_DIGEST_LOG_KEY, "false");
        // Per-type switches are a map from log type to flag. Type "1" must suppress the client
        // digest, while type "2" must leave it on for the third call.
        TracerConfiguration.setProperty(TracerConfiguration.DISABLE_DIGEST_LOG_KEY,
                Collections.singletonMap("1", "true"));
        String clientOff = clientCall();
        TracerConfiguration.setProperty(TracerConfiguration.DISABLE_DIGEST_LOG_KEY,
                Collections.singletonMap("2", "true"));
        String on = clientCall();
        // Null clears the per-type map, so later tests log client digests again.
        TracerConfiguration.setProperty(TracerConfiguration.DISABLE_DIGEST_LOG_KEY, (String) null);

        // Waiting for the third call's line first gives the asynchronous writer time to reach the
        // two earlier calls before their absence is checked.
        awaitLine("rpc-client-digest.log", on);
        assertNoLine("rpc-client-digest.log", allOff);
        assertNoLine("rpc-client-digest.log", clientOff);
    }

    @Test
    public void fileRollsOverWhenItsDatePatternChanges() throws Exception {
        String logName = unique("rolling-") + ".log";
        // The quoted '.' is a literal, so the rolled file is named logName plus a dot and a
        // second-resolution timestamp.
        String policy = "'.'yyyyMMdd-HHmmss";
        TimedRollingFileAppender appender = new TimedRollingFileAppender(logName, policy);
        SimpleDateFormat format = new SimpleDateFormat(policy);
        String first = format.format(new Date());
        appender.append("first\n");
        appender.flush();
        // Spins until the formatted second changes, at most about one second, so the next append
        // falls under a new pattern value.
        while (first.equals(format.format(new Date()))) {
            Thread.sleep(10);
        }
        appender.append("second\n");
        appender.flush();

        File dir = new File(Tracer.LOG_FILE_DIR);
        // The old file is expected under logName + first with only the first line, and the live
        // file holds only the second.
        assertEquals(Collections.singletonList("first"),
                Files.readAllLines(new File(dir, logName + first).toPath()));
        assertEquals(Collections.singletonList("second"), Files.readAllLines(new File(dir, logName).toPath()));
    }
}
