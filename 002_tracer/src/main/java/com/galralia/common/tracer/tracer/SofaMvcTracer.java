/*
 * Traces incoming web requests on the server side only: processLogType is 'a' and no invoke type
 * is set. requestReceive opens a context through startProcess, or returns null after logging a
 * failure. requestProcessed creates the digest appender on first use, then passes the context and
 * the SOFA_MVC_STAT stat tracer to finishProcess. A child context copies common attributes from
 * its parent, and a root context gets a fresh trace id with rpc id "0".
 */
package com.galralia.common.tracer.tracer;

import com.galralia.common.tracer.SelfLog;
import com.galralia.common.tracer.TracerConfiguration;
import com.galralia.common.tracer.TracerFactory;
import com.galralia.common.tracer.TracerLogEnum;
import com.galralia.common.tracer.appender.RollingFileAppender;
import com.galralia.common.tracer.appender.TimedRollingFileAppender;
import com.galralia.common.tracer.context.AbstractLogContext;
import com.galralia.common.tracer.context.SofaMvcLogContext;
import com.galralia.common.tracer.contextencoder.SofaMvcContextEncoder;
import com.galralia.common.tracer.util.TraceIdGenerator;

import java.util.Map;

public class SofaMvcTracer extends NetworkTracer<SofaMvcLogContext> {

    private volatile RollingFileAppender sofaMvcAppender;

    public SofaMvcTracer() {
        processLogType = 'a';
    }

    /**
     * 收到web请求
     */
    public SofaMvcLogContext requestReceive() {
        try {
            return startProcess();
        } catch (Throwable throwable) {
            SelfLog.error("web request received", throwable);
        }
        return null;
    }

    /**
     * 请求处理完成
     *
     * @param resultCode 结果码
     */
    public void requestProcessed(String resultCode) {
        // As in RpcTracer.serverReturn, nothing here catches exceptions, so a failure in appender
        // creation or finishProcess reaches the caller.
        createSofaMvcAppenderIfNecessary();
        finishProcess(resultCode, TracerFactory.getStatTracer(TracerConfiguration.getLogName(TracerLogEnum.SOFA_MVC_STAT), TracerConfiguration.getRollingPolicy(TracerLogEnum
                .SOFA_MVC_STAT)));

    }

    @Override
    public SofaMvcLogContext createChildLogContext(AbstractLogContext parentLogContext) {
        SofaMvcLogContext sofaMvcLogContext = new SofaMvcLogContext();
        setCommonAttrs(sofaMvcLogContext, parentLogContext);
        return sofaMvcLogContext;
    }

    @Override
    protected SofaMvcLogContext getDefaultLogContext() {
        SofaMvcLogContext sofaMvcLogContext = new SofaMvcLogContext();
        sofaMvcLogContext.setTraceId(TraceIdGenerator.generate());
        sofaMvcLogContext.setRpcId(Tracer.ROOT_RPC_ID);
        return sofaMvcLogContext;
    }

    @Override
    public SofaMvcLogContext setLogContext(Object object) {
        // A non-Map argument clears the thread's context and returns null. A Map that the
        // SofaMvcLogContext constructor rejects returns null and leaves the thread's context
        // unchanged.
        SofaMvcLogContext rpcCtx = null;
        try {
            if (object instanceof Map) {
            	try{
                    rpcCtx = new SofaMvcLogContext((Map<String, String>) object);
            	}catch(IllegalArgumentException ex){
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
     * Registers under 'a', matching processLogType. The volatile field is set only after
     * addAppender, so other threads never see an appender that is not yet registered.
     */
    public void createSofaMvcAppenderIfNecessary() {
        if (sofaMvcAppender == null) {
            synchronized (this) {
                if (sofaMvcAppender == null) {
                    RollingFileAppender appender = new TimedRollingFileAppender(TracerConfiguration.getLogName(TracerLogEnum.SOFA_MVC_DIGEST),
                            TracerConfiguration.getRollingPolicy(TracerLogEnum.SOFA_MVC_DIGEST));
                    asyncAppender.addAppender('a', appender, new SofaMvcContextEncoder());
                    sofaMvcAppender = appender;
                }
            }
        }
    }

}
