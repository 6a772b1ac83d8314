package com.galralia.common.tracer.context;

import java.util.HashMap;
import java.util.Map;

/**
 * The values of a context that travel to the next process.
 */
public class TracerContext {
    private final Map<String, String> context = new HashMap<String, String>();

    public void put(String key, String value) {
        context.put(key, value);
    }

    public String get(String key) {
        return context.get(key);
    }

    /**
     * A copy of the values, for the carrier of the next call.
     */
    public Map<String, String> getContextAsMap() {
        return new HashMap<String, String>(context);
    }
}
