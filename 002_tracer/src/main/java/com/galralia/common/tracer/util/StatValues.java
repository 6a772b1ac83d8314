package com.galralia.common.tracer.util;

import java.util.concurrent.atomic.AtomicLongArray;

/**
 * The summed values of one stat key, such as count and time.
 */
public class StatValues {
    private final AtomicLongArray values;

    public StatValues(long... values) {
        this.values = new AtomicLongArray(values);
    }

    /**
     * Adds the values element by element.
     */
    public void update(long... update) {
        for (int i = 0; i < update.length; i++) {
            values.addAndGet(i, update[i]);
        }
    }

    public long[] getCurrentValue() {
        long[] current = new long[values.length()];
        for (int i = 0; i < current.length; i++) {
            current[i] = values.get(i);
        }
        return current;
    }
}
