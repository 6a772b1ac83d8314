/*
 * Traces Tair calls made through Zdal on top of NetworkTracer. requestReceive opens a context and
 * starts timing, and requestProcessed must follow it to finish the call and record statistics
 * through a stat tracer. Before finishing, requestProcessed lazily registers the digest file
 * appender with the shared asyncAppender under the same 'c' type the constructor sets.
 * commitLogContext then decides which finished contexts reach that digest. Failures in either
 * entry point are logged through SelfLog instead of reaching the caller.
 */
package com.galralia.common.tracer.tracer;

import com.galralia.common.tracer.SelfLog;
import com.galralia.common.tracer.TracerConfiguration;
import com.galralia.common.tracer.TracerFactory;
import com.galralia.common.tracer.TracerLogEnum;
import com.galralia.common.tracer.appender.RollingFileAppender;
import com.galralia.common.tracer.appender.TimedRollingFileAppender;
import com.galralia.common.tracer.context.AbstractLogContext;
import com.galralia.common.tracer.context.ZdalTairLogContext;
import com.galralia.common.tracer.contextencoder.ZdalTairContextEncoder;
import com.galralia.common.tracer.util.TraceIdGenerator;

import java.util.Map;

public class ZdalTairTracer extends NetworkTracer<ZdalTairLogContext> {

    /**
     * Volatile so that the unsynchronized first check in createZdalDbDigestAppender sees the
     * appender only after it has been assigned under the lock.
     */
    private volatile RollingFileAppender zdalTairAppender;

    public ZdalTairTracer() {
        // Matches the 'c' key used when the digest appender is registered with asyncAppender.
        this.invokeLogType = 'c';
    }

    public ZdalTairLogContext requestReceive() {
        try {
            // Returns null when any step throws, so callers must handle a missing context.
            ZdalTairLogContext ctx = beforeInvoke();
            startInvoke();
            return ctx;
        } catch (Throwable throwable) {
            SelfLog.error("tair request received", throwable);
        }
        return null;
    }

    public void requestProcessed(String resultCode) {
        // Runs before finishInvoke so the appender for this log type is registered before the
        // finished context is committed.
        createZdalDbDigestAppender();
        try {
            finishInvoke(resultCode,
                    TracerFactory.getStatTracer(TracerConfiguration.getLogName(TracerLogEnum.ZDAL_TAIR_STAT),
                            TracerConfiguration.getRollingPolicy(TracerLogEnum.ZDAL_TAIR_STAT)));
        } catch (Throwable throwable) {
            SelfLog.error("tair processed", throwable);
        }
    }

    @Override
    protected void commitLogContext(AbstractLogContext ctx) {
        // 成功且耗时低于阈值的调用不输出摘要日志
        if (ctx.isSuccess()
                && ctx.getElapsedTime() < TracerConfiguration.getIntegerDefaultIfNull(//
                TracerConfiguration.ZDAL_TAIR_DIGEST_THREDSOLD, 6)) {
            return;
        }
        super.commitLogContext(ctx);
    }

    @Override
    public ZdalTairLogContext createChildLogContext(AbstractLogContext parentLogContext) {
        ZdalTairLogContext zdalTairLogContext = new ZdalTairLogContext();
        setCommonAttrs(zdalTairLogContext, parentLogContext);
        return zdalTairLogContext;
    }

    @Override
    protected ZdalTairLogContext getDefaultLogContext() {
        ZdalTairLogContext zdalTairLogContext = new ZdalTairLogContext();
        zdalTairLogContext.setTraceId(TraceIdGenerator.generate());
        zdalTairLogContext.setRpcId(Tracer.ROOT_RPC_ID);
        return zdalTairLogContext;
    }

    @Override
    protected ZdalTairLogContext setLogContext(Object ctxMap) {
        ZdalTairLogContext zdalLogContext = null;
        // A non-Map argument leaves the context null, so the current thread context is set to null
        // and null is returned.
        try {
            if (ctxMap instanceof Map) {
                try {
                    zdalLogContext = new ZdalTairLogContext((Map) ctxMap);
                } catch (IllegalArgumentException e) {
                    return null;
                }
            }
            AbstractLogContext.set(zdalLogContext);
        } catch (Throwable t) {
            SelfLog.error("setLogContext", t);
            return null;
        }
        return zdalLogContext;
    }

    public void createZdalDbDigestAppender() {
        if (zdalTairAppender == null) {
            synchronized (this) {
                if (zdalTairAppender == null) {
                    RollingFileAppender appender = new TimedRollingFileAppender(TracerConfiguration.getLogName(TracerLogEnum.ZDAL_TAIR_DIGEST),
                            TracerConfiguration.getRollingPolicy(TracerLogEnum.ZDAL_TAIR_DIGEST));

                    asyncAppender.addAppender('c', appender,
                            new ZdalTairContextEncoder());
                    // Assigned only after addAppender, so a thread that skips the lock never sees
                    // an appender that is not yet registered.
                    zdalTairAppender = appender;
                }
            }
        }
    }

}
