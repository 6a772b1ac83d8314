/*
 * Static accessors over the current thread's log context for the trace id, RPC caller details and
 * penetrate attributes. The trace id and caller getters treat a missing context as normal and
 * return the fallback string. The penetrate-attribute methods throw TracerException when there is
 * no context. Every getter replaces a null value from the context with the fallback string, so
 * none of them returns null.
 */
package com.galralia.common.tracer.util;

import com.galralia.common.tracer.TracerException;
import com.galralia.common.tracer.context.AbstractLogContext;
import com.galralia.common.tracer.context.RpcLogContext;

/**
 * 读写当前线程日志上下文的工具
 *
 */
public class TracerContextUtil {

    /**
     * 获取当前traceId，如果当前没有traceId返回一个空串
     * @return traceId
     */
    public static String getTraceId(){
        AbstractLogContext abstractLogContext = AbstractLogContext.get();
        if(abstractLogContext == null){
            return "";
        }
        String traceId = abstractLogContext.getTraceId();
        // A context whose trace id was never set gives the same result as having no context at
        // all.
        return traceId == null ? "" : traceId;
    }

    /**
     * 获取RPC调用方的应用名，适用于RPC调用请求
     *
     * @return 应用名（没有上下文或调用方应用名为空时返回空串）
     * @throws TracerException 如果当前LogContext不是RpcLogContext类实例
     */
    public static String getCallerAppName() throws TracerException {
        AbstractLogContext abstractLogContext = AbstractLogContext.get();
        if (abstractLogContext == null) {
            return "";
        }
        // Checked after the null test: a missing context is tolerated, but a context of another
        // type is treated as misuse.
        if(!(abstractLogContext instanceof RpcLogContext)){
            throw new TracerException("Current tracer LogContext is not an instance of RpcLogContext");
        }
        String callerAppName = ((RpcLogContext)abstractLogContext).getCallerApp();
        return callerAppName == null ? "" :callerAppName;
    }

    /**
     * 获取RPC调用方的IP地址，适用于RPC调用请求
     * @return 调用方IP
     * @throws TracerException 如果当前LogContext不是RpcLogContext类实例
     */
    public static String getCallerIp() throws TracerException {
        AbstractLogContext abstractLogContext = AbstractLogContext.get();
        if (abstractLogContext == null) {
            return "";
        }
        if(!(abstractLogContext instanceof RpcLogContext)){
            throw new TracerException("Current tracer LogContext is not an instance of RpcLogContext");
        }

        String callerIp = ((RpcLogContext)abstractLogContext).getCallerIp();
        return callerIp == null ? "" : callerIp;
    }


    /**
     * 获取在本链路上透传的属性值
     *
     * @param key 属性key
     * @return 属性值，如果属性不存在则返回空串
     */
    public static String getPenetrateAttribute(String key) throws TracerException {
        if (key == null) {
            throw new TracerException("Penetrate attribute key" + " should not be null.");
        }
        AbstractLogContext abstractLogContext = AbstractLogContext
                .get();
        // Unlike the caller getters, reading an attribute without a context is an error, not a
        // fallback.
        if (abstractLogContext == null) {
            throw new TracerException("No tracer context found in current thread context.");
        }

        String value = abstractLogContext.getPenetrateAttribute(key);
        return value == null ? "" : value;
    }

    /**
     * 添加一个透传到下游链路的属性值
     *
     * @param key   属性key
     * @param value 属性value
     */
    public static void putPenetrateAttribute(String key, String value) throws TracerException {
        if (key == null) {
            throw new TracerException("Penetrate attribute key" + " should not be null.");
        }

        if (value == null) {
            throw new TracerException("Penetrate attribute value"
                    + " should not be null.");
        }

        AbstractLogContext abstractLogContext = AbstractLogContext
                .get();
        if (abstractLogContext == null) {
            throw new TracerException("No tracer context found in current thread context.");
        }

        // The checks run in the order key, value, context, length, so nothing is stored unless all
        // of them pass; the limit in the message is read again from the system property when the
        // exception is thrown.
        if (!TracerUtils.checkPenetrateAttributeLength(abstractLogContext,key,value)) {
            throw new TracerException("Penetrate attribute exceeds the max length, and the max length is " + TracerUtils.getPenetrateAttributeMaxLength());
        }
        abstractLogContext.addPenetrateAttribute(key, value);
    }

}
