/*
 * Writes business-result digest records through one shared AsyncAppender. The appender is created
 * when the class loads, gets two time-rolling file appenders for log types '6' and '7', and is
 * started before any record can be queued. reportBizResult copies the trace id, rpc id and current
 * app from the thread's current log context, fills an ordered list of slots and passes the context
 * to commit, which queues it on that appender. Each constructor call registers one more file
 * appender, under the caller's log type, on the same shared appender.
 */
package com.galralia.common.tracer.tracer;

import com.galralia.common.tracer.ReportStatus;
import com.galralia.common.tracer.SelfLog;
import com.galralia.common.tracer.TracerConfiguration;
import com.galralia.common.tracer.TracerLogEnum;
import com.galralia.common.tracer.appender.AsyncAppender;
import com.galralia.common.tracer.appender.RollingFileAppender;
import com.galralia.common.tracer.appender.TimedRollingFileAppender;
import com.galralia.common.tracer.context.AbstractLogContext;
import com.galralia.common.tracer.context.CommonLogContext;
import com.galralia.common.tracer.contextencoder.CommonContextEncoder;
import com.galralia.common.tracer.contextencoder.ContextEncoder;
import com.galralia.common.tracer.util.XStringBuilder;

import java.util.Map;

/**
 * 日志打印类的定义
 */
public class CommonTracer extends Tracer {
    /**
     * Static and shared by every CommonTracer instance and by ErrorTracer through commit. It is a
     * separate object from the asyncAppender field in NetworkTracer.
     */
    protected static AsyncAppender asyncAppender = new AsyncAppender(1024);
    /**
     * One encoder instance is reused for every log type registered in this class.
     */
    private static ContextEncoder contextEncoder = new CommonContextEncoder();
    static {

        // 交易响应日志
        TimedRollingFileAppender successAppender = new TimedRollingFileAppender(
                TracerConfiguration.getLogName(TracerLogEnum.BIZ_SUCCESS),
                TracerConfiguration.getRollingPolicy(TracerLogEnum.BIZ_SUCCESS));
        // '6' is the type reportBizResult sets for SUCCESS, and '7' is the type it sets for any
        // other status.
        asyncAppender.addAppender('6', successAppender, contextEncoder);
        TimedRollingFileAppender failAppender = new TimedRollingFileAppender(
                TracerConfiguration.getLogName(TracerLogEnum.BIZ_FAIL),
                TracerConfiguration.getRollingPolicy(TracerLogEnum.BIZ_FAIL));
        asyncAppender.addAppender('7', failAppender, contextEncoder);
        // Started only after both built-in appenders have been added.
        asyncAppender.start("CommonAppender");
    }
    /**
     * 构造函数
     * @param logFileName  日志文件名称
     * @param logType  日志类型
     * @param rollingPolicy  轮询策略
     */
    public CommonTracer(String logFileName, char logType, String rollingPolicy) {
        // The new file appender stays registered on the static appender after this instance is
        // gone, because the instance keeps no reference to it.
        RollingFileAppender commonRollingFileAppender = new TimedRollingFileAppender(logFileName, rollingPolicy);
        asyncAppender.addAppender(logType, commonRollingFileAppender, contextEncoder);
    }

    /**
     * 通用业务结果日志记录
     * @param reportStatus          结果状态
     * @param objectType            对象类型
     * @param objectId              对象编号
     * @param accountId             账号
     * @param responseTime          响应时间
     * @param errorCode             错误代码
     * @param description           附加上下文信息
     */
    public static void reportBizResult(ReportStatus reportStatus, String objectType, String objectId, String accountId,
                                       long responseTime, String errorCode, Map<String, String> description) {

        CommonLogContext logContext = new CommonLogContext();
        AbstractLogContext parent = AbstractLogContext.get();
        // With no current context on this thread there is no trace id to copy, so the record is
        // dropped after an error self-log.
        if (parent == null) {
            SelfLog.error("\ufffd\ufffd\u05be\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03aa null\ufffd\ufffd\ufffd\u07b7\ufffd\ufffd\ufffd\u04e1 Profile \ufffd\ufffd\u05be");
            return;
        }
        logContext.setTraceId(parent.getTraceId());
        logContext.setRpcId(parent.getRpcId());
        logContext.setCurrentApp(parent.getCurrentApp());
        // For example, ReportStatus.SUCCESS gives '6' and goes to successAppender. Any other
        // status, including null-free non-success values, gives '7' and goes to failAppender.
        logContext.setLogType(reportStatus == ReportStatus.SUCCESS ? '6' :'7');
        // The slot order is fixed: status name, object type, object id, account, response time,
        // error code, encoded description, then the parent's penetrate attributes.
        logContext.addSlot(reportStatus.getName());
        logContext.addSlot(objectType);
        logContext.addSlot(objectId);
        logContext.addSlot(accountId);
        // This is string concatenation with the inherited MS suffix, so 120 becomes "120" followed
        // by MS.
        logContext.addSlot(responseTime + MS);
        logContext.addSlot(errorCode);
        logContext.addSlot(XStringBuilder.encode(description));
        logContext.addSlot(parent.getSerializedPenetrateAttributes());

        commit(logContext);
    }

    /**
     * Shared by reportBizResult and ErrorTracer.reportError, and queues on the same appender that
     * the static block and constructor register file appenders with.
     */
    protected static void commit(CommonLogContext logContext) {
        asyncAppender.append(logContext);

    }
}
