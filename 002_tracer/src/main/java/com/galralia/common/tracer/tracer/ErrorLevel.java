/*
 * Two error levels, LOW and HIGH, each returning its own name string from getLevel.
 */
package com.galralia.common.tracer.tracer;

/**
 * 异常级别枚举类
 */
public enum ErrorLevel {
    /** 级别-低 */
    LOW("LOW"),
    /** 级别-高 */
    HIGH("HIGH");
    private String level;

    ErrorLevel(String level) {
        this.level = level;
    }

    public String getLevel() {
        return level;
    }


}
