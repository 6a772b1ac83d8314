/*
 * Traces message publishing and consuming. The publisher side runs startMsg, publisherSend and
 * publisherReceive like a client call and writes type '4' digests. The subscriber side runs
 * subscriberReceive and then subscriberMsgProcessed. It reuses the current context, or a new root
 * one, writes a type '5' digest and then clears the thread's context. Each side lazily registers
 * its own file appender and encoder on NetworkTracer's shared appender, and each records a stat
 * under its own stat log.
 */
package com.galralia.common.tracer.tracer;

import com.galralia.common.tracer.SelfLog;
import com.galralia.common.tracer.TracerConfiguration;
import com.galralia.common.tracer.TracerFactory;
import com.galralia.common.tracer.TracerLogEnum;
import com.galralia.common.tracer.appender.RollingFileAppender;
import com.galralia.common.tracer.appender.TimedRollingFileAppender;
import com.galralia.common.tracer.context.AbstractLogContext;
import com.galralia.common.tracer.context.MsgLogContext;
import com.galralia.common.tracer.contextencoder.MsgPubContextEncoder;
import com.galralia.common.tracer.contextencoder.MsgSubContextEncoder;
import com.galralia.common.tracer.util.TraceIdGenerator;

import java.util.Map;

/**
 * 消息跟踪类
 */
public class MsgTracer extends NetworkTracer<MsgLogContext> {
    public static final String MSG_RESULT_SUCCESS = "00";
    public static final String MSG_RESULT_FAILED = "01";
    /**
     * Stays null until the first publisherReceive. It is volatile for the double-checked creation
     * in createPubAppenderIfNecessary.
     */
    private volatile RollingFileAppender msgPubTraceAppender;
    /**
     * Stays null until the first subscriberMsgProcessed, and follows the same double-checked
     * pattern.
     */
    private volatile RollingFileAppender msgSubTraceAppender;

    /** 设置消息发布和订阅的日志类型 */
    public MsgTracer() {
        // finishInvoke stamps invokeLogType and finishProcess stamps processLogType. Each must
        // match the char registered by the matching create method: '4' for publishing and '5' for
        // subscribing.
        invokeLogType =  '4';
        processLogType = '5';
    }

    /**
     * 消息发送前创建日志上下文（消息队列）
     * @return MsgLogContext对象
     */
    public MsgLogContext startMsg() {
        try {
            // Returns a child of the current context, or a new root context when there is none,
            // and returns null on any failure.
            return beforeInvoke();
        } catch (Throwable throwable) {
            SelfLog.error("startMsg", throwable);
            return null;
        }
    }

    /**
     * 发送消息开始时间（消息队列）
     */
    public void publisherSend() {
        try {
            startInvoke();
        } catch (Throwable throwable) {
            SelfLog.error("publisherSend", throwable);
        }
    }

    /**
     * 消息发送响应（消息队列），记录消息发送摘要日志和统计
     * @param resultCode 响应码
     */
    public void publisherReceive(String resultCode) {
        try {
            // 按需创建消息发布日志追加器
            createPubAppenderIfNecessary();

            // After this call the thread's current context is the parent of the published
            // message's context.
            finishInvoke(resultCode,
                    TracerFactory.getStatTracer(TracerConfiguration.getLogName(TracerLogEnum.MSG_PUB_STAT),
                            TracerConfiguration.getRollingPolicy(TracerLogEnum.MSG_PUB_STAT)));

        } catch (Throwable throwable) {
            SelfLog.error("publisherReceive", throwable);
        }
    }

    /**
     * 1. 设置当前的上下文MsgLogContext
     * 2. 设置上下文_start_time
     * @return MsgLogContext
     */
    public MsgLogContext subscriberReceive() {
        try {
            // No child is created here. startProcess marks whichever context is current, such as
            // one installed by setLogContext, and creates a root context only if none exists.
            return startProcess();
        } catch (Throwable throwable) {
            SelfLog.error("subscriberReceive", throwable);
            return null;
        }
    }

    /**
     * 提交消息订阅流水到日志文件
     * @param resultCode 响应码
     */
    public void subscriberMsgProcessed(String resultCode) {
        // 消息流水跟踪以及统计
        createSubAppenderIfNecessary();
        // Appender creation here runs outside any catch. finishProcess catches its own errors and
        // clears the thread's context in every case.
        finishProcess(resultCode,
                TracerFactory.getStatTracer(TracerConfiguration.getLogName(TracerLogEnum.MSG_SUB_STAT),
                        TracerConfiguration.getRollingPolicy(TracerLogEnum.MSG_SUB_STAT)));

    }

    /**
     * 根据父类上下文生成当前Tracer上下文
     * @param parentLogContext 父类上下文对象
     * @return MsgLogContext上下文对象
     */
    @Override
    public MsgLogContext createChildLogContext(AbstractLogContext parentLogContext) {
        MsgLogContext msgLogContext = new MsgLogContext();
        // 添加trace_id以及父子调用rpc_id
        setCommonAttrs(msgLogContext, parentLogContext);
        return msgLogContext;
    }

    /**
     * 回退到默认上下文
     * @return MsgLogContext默认上下文对象
     */
    @Override
    protected MsgLogContext getDefaultLogContext() {
        MsgLogContext msgLogContext = new MsgLogContext();
        // A consumer with no incoming context starts a new trace at the root rpc id.
        msgLogContext.setTraceId(TraceIdGenerator.generate());
        msgLogContext.setRpcId(Tracer.ROOT_RPC_ID);
        return msgLogContext;
    }

    /**
     * 初始化当前日志上下文对象
     * @param ctxMap 上下文参数对象
     * @return MsgLogContext 消息队列日志对象
     *
     */
    @Override
    public MsgLogContext setLogContext(Object ctxMap) {
        // A non-Map argument clears the thread's context and returns null. A map rejected by the
        // constructor returns null without touching the current context.
        MsgLogContext rpcCtx = null;
        try {
            if (ctxMap instanceof Map) {
                try {
                    rpcCtx = new MsgLogContext((Map<String, String>) ctxMap);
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
     * 按需初始化消息发布日志追加器
     */
    private void createPubAppenderIfNecessary() {
        // Same double-checked locking as the subscriber appender, but for type '4' with
        // MsgPubContextEncoder.
        if (msgPubTraceAppender == null) {
            synchronized (this) {
                if (msgPubTraceAppender == null) {
                    RollingFileAppender appender =
                            new TimedRollingFileAppender(
                                    TracerConfiguration.getLogName(TracerLogEnum.MSG_PUB_DIGEST),
                                    TracerConfiguration.getRollingPolicy(TracerLogEnum.MSG_PUB_DIGEST)
                            );
                    asyncAppender.addAppender('4', appender, new MsgPubContextEncoder());
                    msgPubTraceAppender = appender;
                }
            }
        }
    }

    /**
     * Registers the subscriber digest appender under '5' with MsgSubContextEncoder. The field is
     * assigned only after registration.
     */
    private void createSubAppenderIfNecessary() {
        if (msgSubTraceAppender == null) {
            synchronized (this) {
                if (msgSubTraceAppender == null) {
                    RollingFileAppender appender =
                            new TimedRollingFileAppender(
                                    TracerConfiguration.getLogName(TracerLogEnum.MSG_SUB_DIGEST),
                                    TracerConfiguration.getRollingPolicy(TracerLogEnum.MSG_SUB_DIGEST)
                            );
                    asyncAppender.addAppender('5', appender, new MsgSubContextEncoder());
                    msgSubTraceAppender = appender;
                }
            }
        }
    }
}
