/*
 * Holds the three parts of a stat line's key and compares them by value. Keys built separately
 * from contexts with equal parts therefore land on the same map entry.
 */
package com.galralia.common.tracer;

/**
 * The key of one stat line: the key columns, the result and the end part.
 */
public class StatKey {
    private String key;
    private String result;
    private String end;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StatKey)) {
            return false;
        }
        StatKey other = (StatKey) o;
        // Through the helper below, a null part equals only a null part.
        return equal(key, other.key) && equal(result, other.result) && equal(end, other.end);
    }

    @Override
    public int hashCode() {
        // Combines the parts with the usual factor of 31, taking null as 0, so keys that are equal
        // under equals always get equal hashes.
        int hash = key == null ? 0 : key.hashCode();
        hash = 31 * hash + (result == null ? 0 : result.hashCode());
        return 31 * hash + (end == null ? 0 : end.hashCode());
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
