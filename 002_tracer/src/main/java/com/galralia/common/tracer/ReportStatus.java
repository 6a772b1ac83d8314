/*
 * Two report outcomes, each carrying the lowercase label that getName returns.
 */
package com.galralia.common.tracer;

public enum  ReportStatus {
    /** 成功状态 */
    SUCCESS("success"),
    /** 失败状态 */
    FAILED("fail");

    private String name;

    ReportStatus(String name) {
        this.name = name;
    }

    public String getName(){return name;}
}
