package com.galralia.common.tracer.context;

import com.galralia.common.tracer.StatKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Log context of a common log line: the fixed columns, then the slots in the order added.
 */
public class CommonLogContext extends AbstractLogContext<CommonLogContext> {
    private final List<String> slots = new ArrayList<String>();

    public CommonLogContext() {
    }

    public void addSlot(String slot) {
        slots.add(slot);
    }

    public List<String> getSlots() {
        return slots;
    }

    @Override
    protected CommonLogContext getDefaultLogContext() {
        return new CommonLogContext();
    }

    @Override
    public StatKey getStatKey() {
        return null;
    }

    @Override
    public boolean isSuccess() {
        return true;
    }
}
