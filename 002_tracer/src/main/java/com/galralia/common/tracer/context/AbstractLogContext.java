/*
 * Base of every log context. It keeps a context bound to the current thread, and it stores the
 * trace id, the rpc id and any values received from another process in a TracerContext map.
 * Penetrate attributes travel as a single string of ampersand-joined pairs. Timing follows a call
 * order: beforeInvoke, or startProcess on the server, stamps the log and start time; startInvoke
 * may move the start later; finishInvoke or rpcServerReturn fixes the elapsed time. Subclasses
 * supply the stat key and the success rule that stat lines group and count by.
 */
package com.galralia.common.tracer.context;

import com.galralia.common.tracer.PenAttrKeyEnum;
import com.galralia.common.tracer.StatKey;
import com.galralia.common.tracer.tracer.Tracer;
import com.galralia.common.tracer.util.TracerStringUtils;
import com.galralia.common.tracer.util.XStringBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 日志上下文基类：线程当前上下文、trace id 与 rpc id、透传参数和调用计时。
 * Trace id, rpc id and the values that travel to the next process live in tracerContext.
 */
public abstract class AbstractLogContext<T extends AbstractLogContext> {
    public static final String RPC_ID_SEPARATOR = ".";

    /**
     * Map keys for the trace id, the rpc id and the serialized penetrate attributes; values stored
     * under them travel between processes.
     */
    private static final String TRACE_ID_KEY = "sofaTraceId";
    private static final String RPC_ID_KEY = "sofaRpcId";
    protected static final String PEN_ATTRS_KEY = "sofaPenAttrs";

    /**
     * One context per thread; set(null) removes the entry instead of storing null.
     */
    private static final ThreadLocal<AbstractLogContext> CURRENT = new ThreadLocal<AbstractLogContext>();

    protected TracerContext tracerContext = new TracerContext();
    protected String resultCode;
    protected char logType;

    /**
     * LinkedHashMap keeps insertion order, so serialization lists the attributes in the order they
     * were added.
     */
    private final Map<String, String> penetrateAttributes = new LinkedHashMap<String, String>();
    private final AtomicInteger childCount = new AtomicInteger();
    private AbstractLogContext parentLogContext;
    private String currentApp;
    /**
     * Captured when the context is built, so it names the creating thread, not the thread that
     * later writes the log.
     */
    private String currentThreadName = Thread.currentThread().getName();
    private long logTime;
    private long startTime;
    /**
     * -1 marks an unfinished call, and getElapsedTime relies on that marker.
     */
    private long elapsedTime = -1;
    private long connEstablishedSpan;
    private long clientSerializeSpan;
    private long serverSerializeSpan;

    public AbstractLogContext() {
    }

    public AbstractLogContext(String traceId, String rpcId) {
        setTraceId(traceId);
        setRpcId(rpcId);
    }

    /**
     * Rebuilds a context that another process sent as a map.
     * @throws IllegalArgumentException when the map has no trace id or rpc id
     */
    public AbstractLogContext(Map<String, String> ctxMap) {
        // Both ids must be non-blank; a null map is rejected with the same
        // IllegalArgumentException.
        if (ctxMap == null || TracerStringUtils.isBlank(ctxMap.get(TRACE_ID_KEY))
                || TracerStringUtils.isBlank(ctxMap.get(RPC_ID_KEY))) {
            throw new IllegalArgumentException("No trace id or rpc id in the tracer context map");
        }
        // Every map entry is kept, not only the two ids.
        for (Map.Entry<String, String> entry : ctxMap.entrySet()) {
            tracerContext.put(entry.getKey(), entry.getValue());
        }
        String penAttrs = ctxMap.get(PEN_ATTRS_KEY);
        if (TracerStringUtils.isNotBlank(penAttrs)) {
            // Example: "a=1&b=&=x&c" gives a to 1 and b to an empty value; pairs with no key or no
            // '=' are skipped. Only the first '=' splits a pair, so a value may itself contain
            // '='.
            for (String pair : penAttrs.split("&")) {
                int index = pair.indexOf('=');
                if (index > 0) {
                    penetrateAttributes.put(pair.substring(0, index), pair.substring(index + 1));
                }
            }
        }
    }

    /**
     * 当前线程的日志上下文
     */
    public static AbstractLogContext get() {
        return CURRENT.get();
    }

    /**
     * 设置当前线程的日志上下文，null 清除
     */
    public static void set(AbstractLogContext ctx) {
        if (ctx == null) {
            // Removing the entry, rather than storing null, drops it from the thread's map
            // entirely.
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    protected abstract T getDefaultLogContext();

    public abstract StatKey getStatKey();

    public abstract boolean isSuccess();

    public TracerContext getTracerContext() {
        return tracerContext;
    }

    public String getTraceId() {
        return tracerContext.get(TRACE_ID_KEY);
    }

    public void setTraceId(String traceId) {
        tracerContext.put(TRACE_ID_KEY, traceId);
    }

    public String getRpcId() {
        return tracerContext.get(RPC_ID_KEY);
    }

    public void setRpcId(String rpcId) {
        tracerContext.put(RPC_ID_KEY, rpcId);
    }

    /**
     * The rpc id of the next child call: "0" gives "0.1", then "0.2".
     */
    public String nextChildContextId() {
        // incrementAndGet makes child numbers start at 1 and keeps them unique even when children
        // are created from several threads.
        return getRpcId() + RPC_ID_SEPARATOR + childCount.incrementAndGet();
    }

    /**
     * Whether this is the entry context of a trace (rpc id "0").
     */
    public boolean isTopRpc() {
        return Tracer.ROOT_RPC_ID.equals(getRpcId());
    }

    public AbstractLogContext getParentLogContext() {
        return parentLogContext;
    }

    public void setParentLogContext(AbstractLogContext parentLogContext) {
        this.parentLogContext = parentLogContext;
    }

    public AbstractLogContext getThisAsParent() {
        return this;
    }

    public void addPenetrateAttribute(String key, String value) {
        penetrateAttributes.put(key, value);
    }

    public String getPenetrateAttribute(String key) {
        return penetrateAttributes.get(key);
    }

    public String getPenetrateAttribute(PenAttrKeyEnum key) {
        return getPenetrateAttribute(key.getName());
    }

    public Map<String, String> getPenetrateAttributes() {
        return penetrateAttributes;
    }

    /**
     * The penetrate attributes as "k=v&amp;k2=v2".
     */
    public String getSerializedPenetrateAttributes() {
        return XStringBuilder.encode(penetrateAttributes);
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public char getLogType() {
        return logType;
    }

    public void setLogType(char logType) {
        this.logType = logType;
    }

    public String getCurrentApp() {
        return currentApp;
    }

    public void setCurrentApp(String currentApp) {
        this.currentApp = currentApp;
    }

    /**
     * 调用前处理：记录调用开始时间
     */
    public void beforeInvoke() {
        // Log time and start time begin equal; a later startInvoke moves only the start time.
        logTime = System.currentTimeMillis();
        startTime = logTime;
    }

    /**
     * 请求发出，计时从此开始
     */
    public void startInvoke() {
        startTime = System.currentTimeMillis();
    }

    public void finishInvoke(String resultCode) {
        this.resultCode = resultCode;
        // Measured from the latest startInvoke, or from beforeInvoke if startInvoke never ran; a
        // start at 1000 and a finish at 1250 give 250.
        elapsedTime = System.currentTimeMillis() - startTime;
    }

    /**
     * 服务端开始处理
     */
    public void startProcess() {
        beforeInvoke();
    }

    /**
     * 服务端处理结束
     */
    public void rpcServerReturn() {
        // Same measure as finishInvoke, but the result code is left unchanged.
        elapsedTime = System.currentTimeMillis() - startTime;
    }

    public long getLogTime() {
        return logTime;
    }

    /**
     * Millis of the call; while it has not finished, the time since it began (0 if it never began).
     */
    public long getElapsedTime() {
        if (elapsedTime >= 0) {
            return elapsedTime;
        }
        // startTime stays 0 until beforeInvoke or startInvoke runs, and the 0 check detects
        // exactly that case.
        return startTime > 0 ? System.currentTimeMillis() - startTime : 0;
    }

    public String getCurrentThreadName() {
        return currentThreadName;
    }

    public long getConnEstablishedSpan() {
        return connEstablishedSpan;
    }

    public void setConnEstablishedSpan(long connEstablishedSpan) {
        this.connEstablishedSpan = connEstablishedSpan;
    }

    public long getClientSerializeSpan() {
        return clientSerializeSpan;
    }

    public void setClientSerializeSpan(long clientSerializeSpan) {
        this.clientSerializeSpan = clientSerializeSpan;
    }

    public long getServerSerializeSpan() {
        return serverSerializeSpan;
    }

    public void setServerSerializeSpan(long serverSerializeSpan) {
        this.serverSerializeSpan = serverSerializeSpan;
    }

    /**
     * Joins the parts into the key columns of a stat line.
     */
    protected String buildString(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(XStringBuilder.SEPARATOR);
            }
            // A null part becomes an empty column: ("app", null, "GET") gives "app,,GET".
            sb.append(parts[i] == null ? "" : parts[i]);
        }
        return sb.toString();
    }

    /**
     * "T" for load-test traffic, "F" otherwise (the test of LoadTestUtil.isLoadTestMode).
     */
    protected String getLoadTestMark() {
        // Only an attribute that is present and exactly empty gives T; an absent attribute or any
        // non-empty value gives F.
        return "".equals(getPenetrateAttribute(PenAttrKeyEnum.LOAD_TEST_MARK)) ? "T" : "F";
    }
}
