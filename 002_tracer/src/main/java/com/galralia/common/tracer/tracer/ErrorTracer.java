/*
 * Builds an error digest record and queues it through CommonTracer.commit. The record holds the
 * error type, the joined error sources, the encoded description, the parent's penetrate attributes
 * and the full stack trace of the throwable. The commonTracer argument is not read.
 * parentLogContext and e are both dereferenced, so neither may be null.
 */
package com.galralia.common.tracer.tracer;

import com.galralia.common.tracer.context.AbstractLogContext;
import com.galralia.common.tracer.context.CommonLogContext;
import com.galralia.common.tracer.util.TracerStringUtils;
import com.galralia.common.tracer.util.XStringBuilder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

/**
 * 异常跟踪类
 */
public class ErrorTracer {
    /**
     * Passed to arrayToString as the separator when errorSources are joined into a single slot.
     */
    public static final char ARRAY_SEPARATOR = '|';
    public static final String ARRAY_SEPARATOR_ESCAPE = "%2C";

    /**
     * 报告异常错误日志
     * @param commonTracer CommonTracer对象
     * @param parentLogContext 父日志上下文对象
     * @param logType  日志类型
     * @param errorType   异常类型
     * @param description 异常描述
     * @param e  异常信息
     * @param errorSources  异常来源
     */
    public static void reportError(CommonTracer commonTracer, AbstractLogContext parentLogContext, char logType, String errorType,
                                   Map<String, String> description, Throwable e, String... errorSources) {

        // 1. 准备好日志数据
        CommonLogContext logContext = new CommonLogContext();
        // logType comes straight from the caller rather than from the parent context.
        logContext.setLogType(logType);
        logContext.addSlot(errorType);
        logContext.addSlot(
                TracerStringUtils.arrayToString(errorSources, ARRAY_SEPARATOR, "", ""));
        logContext.addSlot(XStringBuilder.encode(description));
        // Unlike reportBizResult, no trace id or rpc id is copied from the parent here; only its
        // serialized penetrate attributes are added.
        logContext.addSlot(parentLogContext.getSerializedPenetrateAttributes());

        // 2. 输出异常栈
        StringWriter sw = new StringWriter(256);
        // The whole printed trace becomes the last slot, after the penetrate attributes.
        e.printStackTrace(new PrintWriter(sw));
        logContext.addSlot(sw.toString());

        // 3. 提交摘要日志
        CommonTracer.commit(logContext);
    }
}
