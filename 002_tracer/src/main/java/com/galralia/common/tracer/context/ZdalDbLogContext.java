/*
 * Records one database access for tracing. The caller sets the data source, logical database,
 * table, SQL type and SQL text, and ZdalDbContextEncoder writes them out as a single line.
 * getStatKey groups accesses by current app, data source, logical database and table, and
 * isSuccess decides the Y/N result from the result code.
 */
package com.galralia.common.tracer.context;

import com.galralia.common.tracer.StatKey;
import com.galralia.common.tracer.tracer.Tracer;

import java.util.Map;

public class ZdalDbLogContext extends AbstractLogContext<ZdalDbLogContext> {
    private String dataSourceName;
    private String logicDatabaseName;
    private String tableName;
    private String sqlType;
    private String sql;

    public ZdalDbLogContext() {
    }

    public ZdalDbLogContext(String traceId, String rpcId) {
        // Sets the ids through setters instead of a parent constructor that takes them. The
        // database fields stay null until they are set.
        setTraceId(traceId);
        setRpcId(rpcId);
    }

    public ZdalDbLogContext(Map<String, String> ctxMap) {
        super(ctxMap);
    }

    @Override
    protected ZdalDbLogContext getDefaultLogContext() {
        // The fresh context keeps the trace id and gets the root rpc id, with none of the database
        // details.
        return new ZdalDbLogContext(getTraceId(), Tracer.ROOT_RPC_ID);
    }

    @Override
    public StatKey getStatKey() {
        StatKey statKey = new StatKey();
        // sqlType and sql are left out of the key, so every statement against one table of one
        // data source falls into the same bucket.
        statKey.setKey(buildString(getCurrentApp(), dataSourceName, logicDatabaseName, tableName));
        statKey.setResult(isSuccess() ? "Y" : "N");
        statKey.setEnd(buildString(getLoadTestMark()));
        return statKey;
    }

    @Override
    public boolean isSuccess() {
        // Only the exact string "success" counts. A null, empty or differently cased code gives
        // "N", unlike the RPC context, where blank means success.
        return "success".equals(resultCode);
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public String getLogicDatabaseName() {
        return logicDatabaseName;
    }

    public void setLogicDatabaseName(String logicDatabaseName) {
        this.logicDatabaseName = logicDatabaseName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getSqlType() {
        return sqlType;
    }

    public void setSqlType(String sqlType) {
        this.sqlType = sqlType;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }
}
