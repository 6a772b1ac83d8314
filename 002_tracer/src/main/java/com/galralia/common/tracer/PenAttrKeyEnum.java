/*
 * Names the keys of attributes passed along with a trace; getName returns the key string, and desc
 * is stored but never read here.
 */
package com.galralia.common.tracer;

/**
 * 透传参数Key
 *
 */
public enum PenAttrKeyEnum {
    LOAD_TEST_UID("uid", ""),
    LOAD_TEST_MARK("mark", ""),
    TRACK_ID("trackerId", ""),
    TRACKER_ID("trackerId", "");

    //key值
    private String name;
    //key对应的描述
    private String desc;

    PenAttrKeyEnum(String name, String desc) {
        this.name = name;
        this.desc = desc;
    }

    public String getName() {
        return name;
    }
}
