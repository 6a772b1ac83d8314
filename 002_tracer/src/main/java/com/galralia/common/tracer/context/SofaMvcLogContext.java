/*
 * Carries the url, method and sizes of one received web request. Its stat key is made of app, url
 * and method, with a Y or N result and the load-test mark as the end part, by the same rules as
 * the HTTP client context.
 */
package com.galralia.common.tracer.context;

import com.galralia.common.tracer.StatKey;
import com.galralia.common.tracer.tracer.Tracer;

import java.util.Map;

/**
 * Log context of one received web request. The stat key groups by app, url and method.
 */
public class SofaMvcLogContext extends AbstractLogContext<SofaMvcLogContext> {
    private String url;
    private String method;
    private long requestSize;
    private long responseSize;

    public SofaMvcLogContext() {
    }

    /**
     * Continues a trace from a map sent by another process; throws IllegalArgumentException when
     * the map lacks a non-blank trace id or rpc id.
     */
    public SofaMvcLogContext(Map<String, String> ctxMap) {
        super(ctxMap);
    }

    @Override
    protected SofaMvcLogContext getDefaultLogContext() {
        // A fresh context on the same trace, with the rpc id reset to the root and nothing else
        // copied.
        SofaMvcLogContext ctx = new SofaMvcLogContext();
        ctx.setTraceId(getTraceId());
        ctx.setRpcId(Tracer.ROOT_RPC_ID);
        return ctx;
    }

    @Override
    public StatKey getStatKey() {
        StatKey statKey = new StatKey();
        statKey.setKey(buildString(getCurrentApp(), url, method));
        statKey.setResult(isSuccess() ? "Y" : "N");
        statKey.setEnd(buildString(getLoadTestMark()));
        return statKey;
    }

    /**
     * Only result codes starting with "2", such as "200" or "204", give Y; a null code gives N.
     */
    @Override
    public boolean isSuccess() {
        // An HTTP status of 2xx counts as success.
        return resultCode != null && resultCode.startsWith("2");
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public long getRequestSize() {
        return requestSize;
    }

    public void setRequestSize(long requestSize) {
        this.requestSize = requestSize;
    }

    public long getResponseSize() {
        return responseSize;
    }

    public void setResponseSize(long responseSize) {
        this.responseSize = responseSize;
    }
}
