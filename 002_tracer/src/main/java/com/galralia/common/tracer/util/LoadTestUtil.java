/*
 * Reads and writes the load-test mark and load-test uid as penetrate attributes on the current log
 * context. The readers fall back quietly with a SelfLog warning when no context exists. The
 * writers throw instead, and they also throw when TracerUtils reports that the new value would
 * push the serialized attributes past the length limit.
 */
package com.galralia.common.tracer.util;

import com.galralia.common.tracer.PenAttrKeyEnum;
import com.galralia.common.tracer.SelfLog;
import com.galralia.common.tracer.context.AbstractLogContext;

/**
 * 压测数据工具函数
 *
 */
public class LoadTestUtil {

	/**
	 * 判断当前是否为压测流量
	 * 如果没有日志实例，默认返回false非压测流量
	 *
	 * @return 是否为压测流量
	 */
	public static boolean isLoadTestMode() {
		AbstractLogContext abstractLogContext = AbstractLogContext
				.get();
		if (abstractLogContext == null) {
			SelfLog.warn("");
			return false;
		}
		// Calling equals on the constant makes a missing attribute compare as false instead of
		// failing.
		return "".equals(abstractLogContext
						.getPenetrateAttribute(PenAttrKeyEnum.LOAD_TEST_MARK));
	}

	public static void setLoadTestMode(boolean isLoadTestMode) throws Exception {
		AbstractLogContext abstractLogContext = AbstractLogContext
				.get();
		if (abstractLogContext == null) {
			throw new Exception("");
		}
		String value = isLoadTestMode?"":"";
		if(!TracerUtils.checkPenetrateAttributeLength(abstractLogContext,PenAttrKeyEnum.LOAD_TEST_MARK,value)){
			throw new Exception("");
		}
		abstractLogContext.addPenetrateAttribute(
				PenAttrKeyEnum.LOAD_TEST_MARK.getName(), value);
	}

	/**
	 * 获取压测流量UID
	 *
	 * @return UID值
	 */
	public static String getLoadTestUid() {
		AbstractLogContext abstractLogContext = AbstractLogContext
				.get();
		if (abstractLogContext == null) {
			SelfLog.warn("");
			return "";
		}

		// The attribute is returned as it is, with no null substitution.
		return abstractLogContext
				.getPenetrateAttribute(PenAttrKeyEnum.LOAD_TEST_UID);
	}

	public static void setLoadTestUid(String uid) throws Exception {
		// A null uid is ignored before the context is even checked, so this case never throws.
		if (uid == null) {
			return;
		}
		AbstractLogContext abstractLogContext = AbstractLogContext
				.get();
		if (abstractLogContext == null) {
			throw new Exception("");
		}
		if(!TracerUtils.checkPenetrateAttributeLength(abstractLogContext,PenAttrKeyEnum.LOAD_TEST_UID,uid)){
			throw new Exception("");
		}
		abstractLogContext.addPenetrateAttribute(
				PenAttrKeyEnum.LOAD_TEST_UID.getName(), uid);
	}

}
