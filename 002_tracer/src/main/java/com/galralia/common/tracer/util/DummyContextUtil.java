/*
 * Manages a placeholder log context for threads that have none. createDummyLogContext installs one
 * with a fresh trace id, addPenetrateAttribute writes attributes only into that placeholder, and
 * clearDummyLogContext removes it. Each method refuses to touch a real context and throws with
 * that context's class name, so create and clear must be paired on the same thread.
 */
package com.galralia.common.tracer.util;

import com.galralia.common.tracer.PenAttrKeyEnum;
import com.galralia.common.tracer.StatKey;
import com.galralia.common.tracer.context.AbstractLogContext;

/**
 * 在当前线程没有日志上下文时，创建和清理虚拟日志上下文
 *
 */
public class DummyContextUtil {

    public static void createDummyLogContext() throws Exception {
        AbstractLogContext abstractLogContext = AbstractLogContext.get();
        if (abstractLogContext != null) {
            throw new Exception("" + abstractLogContext.getClass());
        }

        DummyLogContext dummyLogContext = new DummyLogContext();
        dummyLogContext.setTraceId(TraceIdGenerator.generate());
        dummyLogContext.setRpcId("");
        AbstractLogContext.set(dummyLogContext);
    }

    public static void clearDummyLogContext() throws Exception {
        AbstractLogContext abstractLogContext = AbstractLogContext.get();
        if (abstractLogContext == null) {
            // Having nothing installed is not an error, so clearing twice is harmless.
            return;
        } else if (abstractLogContext instanceof DummyLogContext) {
            AbstractLogContext.set(null);
        } else {
            throw new Exception("" + abstractLogContext.getClass());
        }
    }

    public static void addPenetrateAttribute(PenAttrKeyEnum penAttrKeyEnum, String value) throws Exception {
        AbstractLogContext abstractLogContext = AbstractLogContext.get();
        if (abstractLogContext == null) {
            throw new Exception("");
        }

        if (abstractLogContext instanceof DummyLogContext) {
            abstractLogContext.addPenetrateAttribute(penAttrKeyEnum.getName(), value);
        } else {
            throw new Exception("" + abstractLogContext.getClass());
        }
    }

    /**
     * Serves only to carry trace id, rpc id and attributes; its stubs return null, and isSuccess
     * reports false.
     */
    private static class DummyLogContext extends AbstractLogContext<DummyLogContext> {

        @Override
        protected DummyLogContext getDefaultLogContext() {
            return null;
        }

        @Override
        public StatKey getStatKey() {
            return null;
        }

        @Override
        public boolean isSuccess() {
            return false;
        }
    }
}
