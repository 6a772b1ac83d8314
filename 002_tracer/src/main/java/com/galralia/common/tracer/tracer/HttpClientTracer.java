/*
 * Traces outbound HTTP calls on top of NetworkTracer. startHttp pushes a child context, or a new
 * root context, onto the thread; httpSend marks the send; httpReceive finishes the call, writes a
 * type '9' digest, adds a stat and moves the thread back to the parent context. The steps must run
 * in that order on one thread, because all of their state lives in the thread's current
 * AbstractLogContext. Each public step catches Throwable and self-logs it instead of throwing. The
 * digest file appender is created lazily on the first receive.
 */
package com.galralia.common.tracer.tracer;

import com.galralia.common.tracer.SelfLog;
import com.galralia.common.tracer.TracerConfiguration;
import com.galralia.common.tracer.TracerFactory;
import com.galralia.common.tracer.TracerLogEnum;
import com.galralia.common.tracer.appender.RollingFileAppender;
import com.galralia.common.tracer.appender.TimedRollingFileAppender;
import com.galralia.common.tracer.context.AbstractLogContext;
import com.galralia.common.tracer.context.HttpClientLogContext;
import com.galralia.common.tracer.contextencoder.HttpClientContextEncoder;
import com.galralia.common.tracer.util.TraceIdGenerator;

import java.util.Map;

/**
 * 客户端Http调用跟踪器类
 */
public class HttpClientTracer extends NetworkTracer<HttpClientLogContext> {

    /** 客户端Http调用跟踪日志日志追加器 */
    private volatile RollingFileAppender httpClientAppender;

    /** 设置调用日志类型 */
    public HttpClientTracer(){
        // finishInvoke stamps '9' on the context, and createHttpClientAppenderIfNecessary
        // registers its appender under '9', so the two values must stay equal.
        invokeLogType = '9';
    }

    /**
     *  客户端调用前创建子日志上下文，没有当前上下文时生成默认上下文
     * @return HttpClientLogContext对象
     */
    public HttpClientLogContext startHttp() {
        try {
            // Returns null when context creation fails, so callers must handle a null context.
            return beforeInvoke();
        } catch (Throwable throwable) {
            SelfLog.error("startHttp", throwable);
            return null;
        }
    }

    /**
     * 标记HTTP请求发送，并记录开始时间
     */
    public void httpSend() {
        try {
            startInvoke();
        } catch (Throwable throwable) {
            SelfLog.error("httpSend", throwable);
        }
    }

    /**
     * 接收HTTP响应，并记录结束时间
     * @param resultCode 响应的结果码
     */
    public void httpReceive(String resultCode) {
        try {
            // 按需创建HttpClient追加器
            createHttpClientAppenderIfNecessary();

            // The stat tracer is looked up through TracerFactory on every receive, using the
            // HTTP_CLIENT_STAT log name and rolling policy.
            finishInvoke(resultCode,
                    TracerFactory.getStatTracer(TracerConfiguration.getLogName(TracerLogEnum.HTTP_CLIENT_STAT),
                            TracerConfiguration.getRollingPolicy(TracerLogEnum.HTTP_CLIENT_STAT)));

        } catch (Throwable throwable) {
            SelfLog.error("httpReceive", throwable);
        }
    }

    /**
     * 根据父类上下文生成当前Tracer上下文
     * @param parentLogContext 父类上下文对象
     * @return HttpClientLogContext上下文对象
     *
     */
    @Override
    public HttpClientLogContext createChildLogContext(AbstractLogContext parentLogContext) {
        HttpClientLogContext httpClientLogContext = new HttpClientLogContext();
        // 添加trace_id以及父子调用rpc_id
        setCommonAttrs(httpClientLogContext, parentLogContext);
        return httpClientLogContext;
    }

    /**
     * 回退到默认上下文
     * @return HttpClientLogContext默认上下文对象
     */
    @Override
    protected HttpClientLogContext getDefaultLogContext() {
        HttpClientLogContext httpClientLogContext = new HttpClientLogContext();
        // With no parent, this call gets a new trace id and the root rpc id, so it starts a trace
        // of its own.
        httpClientLogContext.setTraceId(TraceIdGenerator.generate());
        httpClientLogContext.setRpcId(Tracer.ROOT_RPC_ID);
        return httpClientLogContext;
    }

    /**
     * A non-Map argument sets the thread's context to null and returns null. A map that the
     * constructor rejects with IllegalArgumentException returns null and leaves the current
     * context unchanged.
     */
    @Override
    protected HttpClientLogContext setLogContext(Object ctxMap) {
        HttpClientLogContext rpcCtx = null;
        try {
            if (ctxMap instanceof Map) {
                try {
                    rpcCtx = new HttpClientLogContext((Map<String, String>) ctxMap);
                } catch (IllegalArgumentException e) {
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
     * 初始化HttpClient日志追加器
     */
    public void createHttpClientAppenderIfNecessary() {
        // Double-checked locking: the volatile field plus a re-check inside synchronized(this)
        // means only one appender is registered per tracer instance, even when several threads
        // reach their first receive at once.
        if (httpClientAppender == null) {
            synchronized (this) {
                if (httpClientAppender == null) {
                    RollingFileAppender appender =
                            new TimedRollingFileAppender(
                                    TracerConfiguration.getLogName(TracerLogEnum.HTTP_CLIENT_DIGEST),
                                    TracerConfiguration.getRollingPolicy(TracerLogEnum.HTTP_CLIENT_DIGEST)
                            );
                    asyncAppender.addAppender('9', appender, new HttpClientContextEncoder());
                    // Published only after addAppender returns, so any thread that sees a non-null
                    // field knows registration is finished.
                    httpClientAppender = appender;
                }
            }
        }
    }
}
