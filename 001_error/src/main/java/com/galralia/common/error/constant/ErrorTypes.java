/*
 * Three string codes classifying errors; implementing classes can use them without qualification.
 */
package com.galralia.common.error.constant;

public interface ErrorTypes {
	
	/**
	 * 系统异常
	 */
	public static final String SYSTEM = "0";
	
	/**
	 * 业务异常
	 */
	public static final String BIZ = "1";
	
	/**
	 * 三方异常
	 */
	public static final String THIRD_PARTY = "2";

}
