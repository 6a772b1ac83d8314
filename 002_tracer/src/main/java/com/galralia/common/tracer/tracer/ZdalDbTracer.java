/*
 * Traces outgoing database calls as the invoke side of a NetworkTracer, with invokeLogType 'b'.
 * requestReceive runs beforeInvoke and startInvoke together and returns the new context, or null
 * after logging a failure. requestProcessed creates the digest appender on first use, then passes
 * the context and the ZDAL_DB_STAT stat tracer to finishInvoke. commitLogContext decides which
 * contexts go on to the parent class, dropping successful calls that finished quickly.
 */
package com.galralia.common.tracer.tracer;

import com.galralia.common.tracer.SelfLog;
import com.galralia.common.tracer.TracerConfiguration;
import com.galralia.common.tracer.TracerFactory;
import com.galralia.common.tracer.TracerLogEnum;
import com.galralia.common.tracer.appender.RollingFileAppender;
import com.galralia.common.tracer.appender.TimedRollingFileAppender;
import com.galralia.common.tracer.context.AbstractLogContext;
import com.galralia.common.tracer.context.ZdalDbLogContext;
import com.galralia.common.tracer.contextencoder.ZdalDbContextEncoder;
import com.galralia.common.tracer.util.TraceIdGenerator;

import java.util.Map;

public class ZdalDbTracer extends NetworkTracer<ZdalDbLogContext> {

    private volatile RollingFileAppender zdalDbAppender;

    public ZdalDbTracer() {
        invokeLogType = 'b';
    }

    /**
     * zdal开始执行sql
     */
    public ZdalDbLogContext requestReceive() {
        try {
            // Both steps run in one call here, whereas RpcTracer splits them into startRpc and
            // clientSend.
            ZdalDbLogContext ctx = beforeInvoke();
            startInvoke();
            return ctx;
        } catch (Throwable throwable) {
            SelfLog.error("db request received", throwable);
        }
        return null;
    }

    /**
     * db请求已返回结果
     *
     * @param resultCode 结果码
     */
    public void requestProcessed(String resultCode) {
        // This runs outside the try block below, so a failure while creating the appender reaches
        // the caller. Failures inside finishInvoke are only logged.
        createZdalDbDigestAppender();
        try {
            finishInvoke(resultCode, TracerFactory.getStatTracer(TracerConfiguration.getLogName(TracerLogEnum.ZDAL_DB_STAT),
                    TracerConfiguration.getRollingPolicy(TracerLogEnum.ZDAL_DB_STAT)));
        } catch (Throwable throwable) {
            SelfLog.error("db processed", throwable);
        }
    }

    /**
     * A context goes on to super.commitLogContext if it failed, or if its elapsed time is at least
     * ZDAL_DB_DIGEST_THREDSOLD, which defaults to 3 when unset. With the default, a success at 2
     * is dropped, a success at 3 is kept, and a failure at 0 is kept.
     */
    @Override
    protected void commitLogContext(AbstractLogContext ctx) {
        //只记录执行失败或耗时不低于阈值的调用日志
        if (ctx.isSuccess() && ctx.getElapsedTime() < TracerConfiguration.getIntegerDefaultIfNull(TracerConfiguration.ZDAL_DB_DIGEST_THREDSOLD, 3)) {
        	//执行成功且耗时小于配置值的调用不入调用日志
            return;
        }
        super.commitLogContext(ctx);
    }

    @Override
    public ZdalDbLogContext createChildLogContext(AbstractLogContext parentLogContext) {
        ZdalDbLogContext zdalDbLogContext = new ZdalDbLogContext();
        setCommonAttrs(zdalDbLogContext, parentLogContext);
        return zdalDbLogContext;
    }

    @Override
    protected ZdalDbLogContext getDefaultLogContext() {
        ZdalDbLogContext zdalDbLogContext = new ZdalDbLogContext();
        zdalDbLogContext.setTraceId(TraceIdGenerator.generate());
        zdalDbLogContext.setRpcId(Tracer.ROOT_RPC_ID);
        return zdalDbLogContext;
    }

    @Override
    protected ZdalDbLogContext setLogContext(Object object) {
        // A non-Map argument clears the thread's context. A Map that the constructor rejects
        // returns null and leaves the thread's context unchanged. This override is protected,
        // whereas the ones in RpcTracer and SofaMvcTracer are public.
        ZdalDbLogContext rpcCtx = null;
        try {
            if (object instanceof Map) {
                try {
                    rpcCtx = new ZdalDbLogContext((Map<String, String>) object);
                } catch (IllegalArgumentException ex) {
                    return null;
                }
            }
            AbstractLogContext.set(rpcCtx);
            return rpcCtx;
        } catch (Throwable t) {
            SelfLog.error("setLogContext", t);
            return null;
        }
    }

    /**
     * Double-checked creation, locking on this. The field is set only after the appender is
     * registered under 'b', which matches invokeLogType.
     */
    public void createZdalDbDigestAppender() {
        if (zdalDbAppender == null) {
            synchronized (this) {
                if (zdalDbAppender == null) {
                    RollingFileAppender appender = new TimedRollingFileAppender(TracerConfiguration.getLogName(TracerLogEnum.ZDAL_DB_DIGEST),
                            TracerConfiguration.getRollingPolicy(TracerLogEnum.ZDAL_DB_DIGEST));
                    asyncAppender.addAppender('b', appender, new ZdalDbContextEncoder());
                    zdalDbAppender = appender;
                }
            }
        }
    }

}
