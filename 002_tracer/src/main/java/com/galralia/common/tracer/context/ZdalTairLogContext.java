/*
 * Trace record for one access to the store named by logicTairName. Its stat key is the current app
 * plus that name, and only the result code "success" makes it a success. The default context
 * resets the rpc id to the root while keeping the trace id.
 */
package com.galralia.common.tracer.context;

import com.galralia.common.tracer.StatKey;
import com.galralia.common.tracer.tracer.Tracer;

import java.util.Map;

public class ZdalTairLogContext extends AbstractLogContext<ZdalTairLogContext> {
    private String logicTairName;

    public ZdalTairLogContext() {
    }

    public ZdalTairLogContext(String traceId, String rpcId) {
        setTraceId(traceId);
        // Ids are set through setters, and logicTairName stays null until setLogicTairName runs.
        setRpcId(rpcId);
    }

    public ZdalTairLogContext(Map<String, String> ctxMap) {
        super(ctxMap);
    }

    @Override
    protected ZdalTairLogContext getDefaultLogContext() {
        return new ZdalTairLogContext(getTraceId(), Tracer.ROOT_RPC_ID);
    }

    @Override
    public StatKey getStatKey() {
        StatKey statKey = new StatKey();
        statKey.setKey(buildString(getCurrentApp(), logicTairName));
        statKey.setResult(isSuccess() ? "Y" : "N");
        statKey.setEnd(buildString(getLoadTestMark()));
        return statKey;
    }

    @Override
    public boolean isSuccess() {
        // A null result code gives "N" here, since equals is called on the literal.
        return "success".equals(resultCode);
    }

    public String getLogicTairName() {
        return logicTairName;
    }

    public void setLogicTairName(String logicTairName) {
        this.logicTairName = logicTairName;
    }
}
