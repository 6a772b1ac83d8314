/*
 * Base for call tracing built on a per-thread current AbstractLogContext whose parent links form a
 * chain. On the invoke side, beforeInvoke pushes a child, startInvoke marks the start, and
 * finishInvoke commits the digest, adds a stat and moves back to the parent. On the process side,
 * startProcess marks the existing context, and finishProcess commits the digest and clears the
 * thread's context. Digests go to one static AsyncAppender shared by all subclasses unless
 * configuration disables them. Subclasses supply child and default context creation, map-based
 * context setup and the log type chars.
 */
package com.galralia.common.tracer.tracer;

import com.galralia.common.tracer.PenAttrKeyEnum;
import com.galralia.common.tracer.SelfLog;
import com.galralia.common.tracer.TracerConfiguration;
import com.galralia.common.tracer.appender.AsyncAppender;
import com.galralia.common.tracer.context.AbstractLogContext;
import com.galralia.common.tracer.util.TracerUtils;

import java.util.Map;

/**
 * 网络调用跟踪器基类
 */
public abstract class NetworkTracer<T extends AbstractLogContext> extends Tracer {
    /**
     * Static, so every HttpClientTracer and MsgTracer instance registers its lazily created
     * appenders on this one object.
     */
    protected static AsyncAppender asyncAppender = new AsyncAppender(1024);
    static {
        // Started when the class loads; subclasses add their file appenders later, on first use.
        asyncAppender.start("NetworkAppender");
    }

    /** 当前日志上下文类型 */
    protected char invokeLogType;
    /**
     * finishProcess stamps this type; if a subclass never sets it, it keeps the char default of
     * zero.
     */
    protected char processLogType;

    /**
     * 调用前处理：
     * 1.没有当前上下文时生成默认上下文，否则根据当前上下文创建子上下文
     * 2.将新上下文设置为当前上下文
     * 3.如果不是顶级调用，执行上下文的调用前处理
     * @return 当前日志对象的上下文对象
     */
    protected T beforeInvoke() throws  Throwable{
        AbstractLogContext ctx = AbstractLogContext.get();

        // 没有当前上下文则使用默认上下文，否则创建子日志上下文
        T childCtx;
        // No current context means this is an outermost call, so a subclass-built root context
        // with a new trace id is used.
        if (null == ctx) {
            childCtx = getDefaultLogContext();
        } else {
            childCtx = createChildLogContext(ctx);
        }
        // 将新的日志上下文赋值到threadLocal中
        AbstractLogContext.set(childCtx);

        // 如果不是顶级调用，执行调用前处理
        if (!childCtx.isTopRpc()) {
            // Root contexts skip the invoke hooks here, in startInvoke and in finishInvoke. A root
            // call therefore writes no invoke digest, but finishInvoke still adds a stat for it.
            childCtx.beforeInvoke();
        }
        return childCtx;
    }

    /**
     * 标记调用开始
     */
    protected void startInvoke() throws Throwable{
        AbstractLogContext ctx = AbstractLogContext.get();
        if (null == ctx) {
            // Calling this without a context on the thread is a silent no-op.
            return;
        }
        if (!ctx.isTopRpc()) {
            ctx.startInvoke();
        }
    }

    /**
     * 结束跟踪，将子日志记录刷新到日志文件中，同时对子日志进行统计计数，并改变当前内存中上下文信息为父日志上下文
     * @param resultCode 结果代码
     * @param statTracer 统计跟踪器
     */
    protected void finishInvoke(String resultCode, StatTracer statTracer) throws Throwable{
        AbstractLogContext ctx = AbstractLogContext.get();
        if (ctx != null) {

            // 如果不是顶级调用，则结束调用，设置日志类型并提交日志
            if (!ctx.isTopRpc()) {
                // The end result is recorded first and the type is set second, so the digest
                // committed next carries the final values.
                ctx.finishInvoke(resultCode);

                ctx.setLogType(invokeLogType);

                commitLogContext(ctx);
            }

            if (statTracer != null) {
                // Counts 1 call with its elapsed time under the context's stat key; this runs for
                // root contexts too.
                statTracer.addStat(ctx.getStatKey(), 1L, ctx.getElapsedTime());
            }
            // Moves the thread back to the parent, so the next beforeInvoke on this thread derives
            // its child from that parent.
            AbstractLogContext.set(ctx.getParentLogContext());
        }
    }

    /**
     * 开始处理：没有当前上下文时生成默认上下文，并记录处理开始
     * @return 当前日志上下文
     */
    protected T startProcess() throws Throwable{
         // Unlike beforeInvoke, no child is created; an existing context is used as it is.
         AbstractLogContext ctx = AbstractLogContext.get();
         if (null == ctx) {
            ctx = getDefaultLogContext();
            AbstractLogContext.set(ctx);
         }
        ctx.startProcess();
        // The cast is unchecked, so the thread's context must really be of type T when the caller
        // uses the result.
        return (T) ctx;
    }

    protected void finishProcess(String resultCode, StatTracer statTracer) {
        try {
            AbstractLogContext ctx = AbstractLogContext.get();
            if (ctx != null) {
                // The steps run in order: set the result code, run rpcServerReturn, stamp
                // processLogType, commit, then add the stat.
                ctx.setResultCode(resultCode);
                ctx.rpcServerReturn();

                ctx.setLogType(processLogType);
                commitLogContext(ctx);

                if (statTracer != null) {
                    statTracer.addStat(ctx.getStatKey(), 1L, ctx.getElapsedTime());
                }
            }
        } catch (Throwable re) {
            SelfLog.error("finishProcess", re);
        } finally {
            // Runs even when commit or the stat fails, so the next message handled on this thread
            // starts without a context.
            clearRpcContext();
        }
    }

    /**
     * Sets the context to null, which drops the whole parent chain rather than popping a single
     * level.
     */
    public void clearRpcContext() {
        AbstractLogContext.set(null);
    }

    /**
     * 渗透参数
     * Set the current trace's "penetrate attributes" , returns false if length too long
     */
    public boolean addPenetrateAttribute(PenAttrKeyEnum key, String value) {
        AbstractLogContext ctx = AbstractLogContext.get();
        if (null == ctx) {
            return false;
        }
        // Returns false when there is no current context or when TracerUtils rejects the length;
        // otherwise the value is stored under key.getName().
        if (!TracerUtils.checkPenetrateAttributeLength(ctx, key, value)) {
            return false;
        }
        ctx.addPenetrateAttribute(key.getName(), value);
        return true;
    }

    public String getPenetrateAttribute(PenAttrKeyEnum key) {
        AbstractLogContext ctx = AbstractLogContext.get();
        if (null != ctx) {
            // This lookup passes the enum itself, while addPenetrateAttribute stores the value
            // under key.getName().
            return ctx.getPenetrateAttribute(key);
        }
        return null;
    }
    public T getLogContext() {
        return (T) AbstractLogContext.get();
    }
    /**
     * 获取当前调用上下文信息
     */
    public Object currentRpcContext() {
        try {
            AbstractLogContext ctx = AbstractLogContext.get();
            if (null == ctx) {
                return null;
            }
            // Returns the map form of the context's tracer context, or null when there is no
            // context or the call throws.
            return ctx.getTracerContext().getContextAsMap();
        } catch (Throwable re) {
            SelfLog.error("currentRpcContext", re);
        }
        return null;
    }

    /**
     * 退出栈
     */
    public AbstractLogContext popLogContext() {
        AbstractLogContext ctx = AbstractLogContext.get();
        if (null == ctx) {
            return null;
        }
        // Unlike clearRpcContext, this pops only one level and returns the popped context.
        AbstractLogContext.set(ctx.getParentLogContext());
        return ctx;
    }
    public abstract T createChildLogContext(AbstractLogContext parentLogContext);

    /**
     * 为子请求输出链传递的基本属性,并不包括客户端服务器的特殊属性
     */
    protected void setCommonAttrs(T childLogContext, AbstractLogContext parentLogContext) {
        childLogContext.setTraceId(parentLogContext.getTraceId());
        // Each child takes its rpc id from the parent's nextChildContextId, and the parent's
        // penetrate attributes are then copied into the child one entry at a time.
        childLogContext.setRpcId(parentLogContext.nextChildContextId());
        Map<String, String> penetrateData = parentLogContext.getPenetrateAttributes();
        if (penetrateData != null) {
            for(Map.Entry<String, String> entry : penetrateData.entrySet()) {
                childLogContext.addPenetrateAttribute(entry.getKey(),entry.getValue());
            }
        }
        childLogContext.setParentLogContext(parentLogContext.getThisAsParent());
    }

    protected abstract T getDefaultLogContext();

    protected abstract T setLogContext(Object ctxMap);

    /**
     * 如果当前上下文信息没有被禁止，则将子日志记录写入日志文件
     * @param ctx 当前上下文
     */
    protected void commitLogContext(AbstractLogContext ctx) {
        if (!disableDigestLog(ctx)) {
            asyncAppender.append(ctx);
        }
    }

    /**
     * 判断某一登记的日志摘要是否被禁止
     * @param ctx 当前上下文
     */
    private boolean disableDigestLog(AbstractLogContext ctx) {

        // The global switch is checked first: the value "true", in any letter case, disables every
        // digest on this appender.
        boolean allDisabled = Boolean.TRUE.toString().equalsIgnoreCase(
                TracerConfiguration.getProperty(TracerConfiguration.DISABLE_MIDDLEWARE_DIGEST_LOG_KEY));
        if (allDisabled) {
            return true;
        }
        Map<String, String> disableConfiguration = TracerConfiguration.getMapEmptyIfNull(TracerConfiguration.DISABLE_DIGEST_LOG_KEY);

        // The log type char becomes the map key. For example, '9' becomes "9", and an entry "9"
        // set to "true" disables only the type '9' digests.
        String logType = "" + ctx.getLogType();
        if (Boolean.TRUE.toString().equalsIgnoreCase(disableConfiguration.get(logType))) {
            return true;
        }
        return false;
    }
}
