package com.galralia.common.tracer.util;

import java.util.UUID;

/**
 * Generates trace ids.
 */
public class TraceIdGenerator {

    /**
     * A new trace id, unique across threads and processes.
     */
    public static String generate() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
