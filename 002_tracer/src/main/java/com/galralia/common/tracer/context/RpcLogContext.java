/*
 * Holds the trace record for one RPC call, on either side of the call. Caller identity and zproxy
 * values live in the inherited tracerContext map under the public key constants, so they travel
 * with that map. Target, protocol, size and route details are plain fields that setters fill in
 * before the record is encoded. getStatKey and isSuccess turn the record into a statistics entry
 * whose from/to direction depends on logType. The client and server encoders read the same getters
 * back to write one log line per call.
 */
package com.galralia.common.tracer.context;

import com.galralia.common.tracer.StatKey;
import com.galralia.common.tracer.tracer.RpcTracer;
import com.galralia.common.tracer.tracer.Tracer;
import com.galralia.common.tracer.util.TracerStringUtils;
import com.galralia.common.tracer.util.TracerUtils;

import java.util.Map;

public class RpcLogContext extends AbstractLogContext<RpcLogContext> {
    /**
     * These seven constants are keys into tracerContext. The map constructor reads the four caller
     * keys back from an incoming map.
     */
    public final static String CALLER_APP_KEY = "sofaCallerApp";
    public final static String CALLER_ZONE_KEY = "sofaCallerZone";
    public final static String CALLER_IDC_KEY = "sofaCallerIdc";
    public final static String CALLER_IP_KEY = "sofaCallerIp";
    public final static String ZPROXY_UID_KEY = "zproxyUID";
    public final static String ZPROXY_TARGET_ZONE_KEY = "zproxyTargetZone";
    public final static String ZPROXY_TIMEOUT_KEY = "zproxyTimeout";


    /**
     * The plain fields start as empty strings, so an encoder that writes them before any setter
     * runs gets "" rather than null. routeRecord is the only one that starts as null, and the two
     * sizes start at zero.
     */
    String targetUrl = "";
    String targetApp = "";
    String callerUrl = "";
    String protocol = "";
    String invokeType = "";
    String serviceName = "";
    String methodName = "";
    String targetZone = "";
    String targetIdc = "";
    String targetCity = "";
    String uid = "";
    long requestSize = 0;
    long responseSize = 0;
    String routeRecord;


    /**
     * Builds a context from a propagated map. After the parent constructor runs, each of the four
     * caller keys is put again through its setter. Because each setter turns null into "", those
     * keys hold non-null values once the constructor returns, even when the incoming map lacked
     * them.
     */
    public RpcLogContext(Map<String, String> ctxMap) {
        super(ctxMap);
        this.setCallerApp(TracerUtils.getEmptyStringIfNull(ctxMap, CALLER_APP_KEY));
        this.setCallerIdc(TracerUtils.getEmptyStringIfNull(ctxMap, CALLER_IDC_KEY));
        this.setCallerZone(TracerUtils.getEmptyStringIfNull(ctxMap, CALLER_ZONE_KEY));
        this.setCallerIp(TracerUtils.getEmptyStringIfNull(ctxMap, CALLER_IP_KEY));
    }

    public RpcLogContext() {
    }

    public RpcLogContext(String traceId, String rpcId) {
        super(traceId, rpcId);
    }

    @Override
    protected RpcLogContext getDefaultLogContext() {
        // The default context keeps only the trace id and restarts the rpc id at
        // Tracer.ROOT_RPC_ID. No caller, target or size values are carried over.
        return new RpcLogContext(getTraceId(), Tracer.ROOT_RPC_ID);
    }

    /**
     * Stores the serialized penetrate attributes in tracerContext under PEN_ATTRS_KEY, so whatever
     * ships the map carries them. Attributes changed after this call are not in the map until it
     * runs again.
     */
    public void setPenetrateAttributes() {
        tracerContext.put(PEN_ATTRS_KEY, getSerializedPenetrateAttributes());
    }

    public String getCallerApp() {
        return tracerContext.get(CALLER_APP_KEY);
    }

    /**
     * The caller and zproxy setters store "" in place of null, so these map entries are never null
     * when written through the setters.
     */
    public void setCallerApp(String callerApp) {
        this.tracerContext.put(CALLER_APP_KEY, callerApp == null ? "" : callerApp);
    }

    public String getCallerIp() {
        return tracerContext.get(CALLER_IP_KEY);
    }

    public void setCallerIp(String callerIp) {
        this.tracerContext.put(CALLER_IP_KEY, callerIp == null ? "" : callerIp);
    }

    public String getCallerZone() {
        return tracerContext.get(CALLER_ZONE_KEY);
    }

    public void setCallerZone(String callerZone) {
        this.tracerContext.put(CALLER_ZONE_KEY, callerZone == null ? "" : callerZone);
    }

    public String getCallerIdc() {
        return tracerContext.get(CALLER_IDC_KEY);
    }

    public void setCallerIdc(String callerIdc) {
        this.tracerContext.put(CALLER_IDC_KEY, callerIdc == null ? "" : callerIdc);
    }

    public String getZproxyUid() {
        return tracerContext.get(ZPROXY_UID_KEY);
    }

    public void setZproxyUid(String zoneProxyUid) {
        this.tracerContext.put(ZPROXY_UID_KEY, zoneProxyUid == null ? "" : zoneProxyUid);
    }

    public String getZproxyTargetZone() {
        return tracerContext.get(ZPROXY_TARGET_ZONE_KEY);
    }

    public void setZproxyTargetZone(String zoneProxyTargetZone) {
        this.tracerContext.put(ZPROXY_TARGET_ZONE_KEY, zoneProxyTargetZone == null ? "" : zoneProxyTargetZone);
    }

    public String getZproxyTimeout() {
        return tracerContext.get(ZPROXY_TIMEOUT_KEY);
    }

    public void setZproxyTimeout(String zoneProxyTimeout) {
        this.tracerContext.put(ZPROXY_TIMEOUT_KEY, zoneProxyTimeout == null ? "" : zoneProxyTimeout);
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    /**
     * Unlike the map-backed setters, these store null as given, which replaces the "" default.
     */
    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getTargetApp() {
        return targetApp;
    }

    public void setTargetApp(String targetApp) {
        this.targetApp = targetApp;
    }

    public String getCallerUrl() {
        return callerUrl;
    }

    public void setCallerUrl(String callerUrl) {
        this.callerUrl = callerUrl;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getInvokeType() {
        return invokeType;
    }

    public void setInvokeType(String invokeType) {
        this.invokeType = invokeType;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getTargetZone() {
        return targetZone;
    }

    public void setTargetZone(String targetZone) {
        this.targetZone = targetZone;
    }

    public String getTargetIdc() {
        return targetIdc;
    }

    public void setTargetIdc(String targetIdc) {
        this.targetIdc = targetIdc;
    }

    public String getTargetCity() {
        return targetCity;
    }

    public void setTargetCity(String targetCity) {
        this.targetCity = targetCity;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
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

    public String getRouteRecord() {
        return routeRecord;
    }

    /**
     * The client encoder writes routeRecord; the server encoder leaves it out.
     */
    public void setRouteRecord(String routeRecord) {
        this.routeRecord = routeRecord;
    }

    @Override
    public StatKey getStatKey() {
        StatKey statKey = new StatKey();
        // 如果是客户端，本应用即为主调应用。如果是服务端，则为被调应用。
        String fromApp = logType == '1' ? getCurrentApp() : getCallerApp();
        String toApp = logType == '1' ? targetApp : getCurrentApp();
        statKey.setKey(buildString(fromApp, toApp, serviceName, methodName));

        // The result is "Y" or "N" from isSuccess, and the end part carries only the load-test
        // mark.
        statKey.setResult(isSuccess() ? "Y" : "N");
        statKey.setEnd(buildString(getLoadTestMark()));
        return statKey;
    }

    @Override
    public boolean isSuccess() {
        // A blank result code counts as success, so a record whose code was never set is tallied
        // as "Y". Any other code that differs from RPC_RESULT_SUCCESS gives "N".
        return RpcTracer.RPC_RESULT_SUCCESS.equals(resultCode) || TracerStringUtils.isBlank(resultCode);
    }
}
