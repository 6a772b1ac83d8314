package com.galralia.common.tracer;

public enum TracerLogEnum {

    /**
     * sofa rpc client digest log
     */
    RPC_CLIENT_DIGEST("rpc_client_digest_log_name", "rpc-client-digest.log",
            "rpc_client_digest_rolling"),
    /**
     * sofa rpc server digest log
     */
    RPC_SERVER_DIGEST("rpc_server_digest_log_name", "rpc-server-digest.log",
            "rpc_server_digest_rolling"),
    /**
     * sofa rpc client stat log
     */
    RPC_CLIENT_STAT("rpc_client_stat_log_name", "rpc-client-stat.log",
            "rpc_client_stat_rolling"),
    /**
     * sofa rpc server stat log
     */
    RPC_SERVER_STAT("rpc_server_stat_log_name", "rpc-server-stat.log",
            "rpc_server_stat_rolling"),
    /**
     * sofa rpc 2 jvm stat log
     */
    RPC_2_JVM_STAT("rpc_2_jvm_stat_log_name", "rpc-2-jvm-stat.log",
            "rpc_2_jvm_stat_rolling"),

    RPC_PROFILE("rpc_profile_log_name", "rpc-profile.log",
                "rpc_profile_rolling"),

    /**
     * zdal db dig log
     */
    ZDAL_DB_DIGEST("zdal_db_digest_log_name", "zdal-db-digest.log",
            "zdal_db_digest_rolling"),

    /**
     * zdal db stat log
     */
    ZDAL_DB_STAT("zdal_db_stat_log_name", "zdal-db-stat.log",
            "zdal_db_stat_rolling"),
    /**
     * sofa mvc digest log
     */
    SOFA_MVC_DIGEST("sofa_mvc_digest_log_name", "sofa-mvc-digest.log",
            "sofa_mvc_digest_rolling"),
    /**
     * sofa mvc stat log
     */
    SOFA_MVC_STAT("sofa_mvc_stat_log_name", "sofa-mvc-stat.log",
            "sofa_mvc_stat_rolling"),

    /**
     * zdal tair dig log
     */
    ZDAL_TAIR_DIGEST("zdal_tair_digest_log_name","zdal-tair-digest.log",
            "zdal_tair_digest_rolling"),

    /**
     * zdal tair stat log
     */
    ZDAL_TAIR_STAT("zdal_tair_stat_log_name","zdal-tair-stat.log",
            "zdal_tair_stat_rolling"),
    /**
     * msg pub digest log
     */
    MSG_PUB_DIGEST("msg_pub_digest_log_name", "msg-pub-digest.log",
            "msg_pub_digest_rolling"),
    /**
     * msg sub digest log
     */
    MSG_SUB_DIGEST("msg_sub_digest_log_name", "msg-sub-digest.log",
            "msg_sub_digest_rolling"),
    /**
     * msg pub stat log
     */
    MSG_PUB_STAT("msg_pub_stat_log_name", "msg-pub-stat.log",
            "msg_pub_stat_rolling"),
    /**
     * msg sub stat log
     */
    MSG_SUB_STAT("msg_sub_stat_log_name", "msg-sub-stat.log",
            "msg_sub_stat_rolling"),

    /**
     * httpclient digest log
     */
    HTTP_CLIENT_DIGEST("http_client_digest_log_name", "httpclient-digest.log",
            "http_client_digest_rolling"),

    /**
     * httpclient stat log
     */
    HTTP_CLIENT_STAT("http_client_stat_log_name", "httpclient-stat.log",
            "http_client_stat_rolling"),

    /**
     * biz success log
     */
    BIZ_SUCCESS("biz_success_log_name", "biz_success.log",
            "biz_success_rolling"),
    /**
     * biz fail log
     */
    BIZ_FAIL("biz_fail_log_name", "biz_fail.log", "biz_fail_rolling"),
    /**
     * middleware error log
     */
    MIDDLEWARE_ERROR("middleware_error_log_name", "middleware_error.log",
            "middleware_error_rolling");

    private String logNameKey;

    private String defaultLogName;

    private String rollingKey;

    TracerLogEnum(String logNameKey, String defaultLogName, String rollingKey) {
        this.logNameKey = logNameKey;
        this.defaultLogName = defaultLogName;
        this.rollingKey = rollingKey;
    }

    public String getLogNameKey() {
        return this.logNameKey;
    }

    public String getDefaultLogName() {
        return this.defaultLogName;
    }

    public String getRollingKey() {
        return this.rollingKey;
    }

}
