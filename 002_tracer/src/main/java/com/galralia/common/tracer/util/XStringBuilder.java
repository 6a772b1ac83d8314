package com.galralia.common.tracer.util;

import java.util.Map;

/**
 * Builds one log line column by column. A null column is written empty.
 */
public class XStringBuilder {
    public static final char SEPARATOR = ',';
    public static final String LINE_END = "\r\n";

    private final StringBuilder sb = new StringBuilder(256);

    public XStringBuilder reset() {
        sb.setLength(0);
        return this;
    }

    /**
     * A column, then the separator.
     */
    public XStringBuilder append(String str) {
        sb.append(str == null ? "" : str).append(SEPARATOR);
        return this;
    }

    public XStringBuilder append(long value) {
        sb.append(value).append(SEPARATOR);
        return this;
    }

    /**
     * As is, with nothing after it.
     */
    public XStringBuilder appendRaw(String str) {
        sb.append(str == null ? "" : str);
        return this;
    }

    /**
     * Free text as a column, with the separator and line breaks escaped.
     */
    public XStringBuilder appendEscape(String str) {
        if (str != null) {
            sb.append(str.replace(",", "%2C").replace("\r", "%0D").replace("\n", "%0A"));
        }
        sb.append(SEPARATOR);
        return this;
    }

    /**
     * The last column, then the line end.
     */
    public XStringBuilder appendEnd(String str) {
        return appendRaw(str).appendRaw(LINE_END);
    }

    public XStringBuilder appendEnd(Map<String, String> map) {
        return appendEnd(encode(map));
    }

    /**
     * The map as "k=v&amp;k2=v2"; a null map gives "".
     */
    public static String encode(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
