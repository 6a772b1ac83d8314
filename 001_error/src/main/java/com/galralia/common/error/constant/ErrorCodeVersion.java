/*
 * Holds error-code version strings; compare them with equals rather than as numbers.
 */
package com.galralia.common.error.constant;

public interface ErrorCodeVersion {
	
	/**
	 * 建议新增异常码使用版本，不传版本号使用默认版本。
	 */
	public static final String VERSION_ONE = "1";
	
	/**
	 * 兼容老的接口，默认版本
	 */
	public static final String DEFAULT_VERSION = "0";

}
