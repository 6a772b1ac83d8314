/*
 * Fixed fallback error codes for when no specific code is defined, one per error category, plus a
 * code-processing failure and a version-one fallback.
 */
package com.galralia.common.error.constant;

/**
 * Values are plain strings; the version-one code is sixteen characters long, the others twelve.
 */
public interface ReservedErrorCodes {

	/**
	 * 未知异常，未定义具体异常类型
	 */
	public static final String UNKNOWN_ERROR = "AE0599999999";

	/**
	 * 未知系统异常， 表明抛出的异常是系统异常
	 */
	public static final String UNKNOWN_SYSTEM_ERROR = "AE0509999999";
	
	
	/**
	 * 未知业务异常， 表明抛出的异常是业务异常
	 */
	public static final String UNKNOWN_BIZ_ERROR = "AE0519999999";
	
	/**
	 * 未知三方异常， 表明抛出的异常是三方异常
	 */
	public static final String UNKNOWN_THIRD_PARTY_ERROR = "AE0529999999";
	
	/**
	 *  代码处理异常码
	 */
	public static final String CODE_PROCESSING_ERROR = "AE0509998998";
	
	
	/**
	 * 版本一的未知异常。
	 */
	public static final String UNKNOW_ERROR_V1 = "AE15999999999999";
	
}
