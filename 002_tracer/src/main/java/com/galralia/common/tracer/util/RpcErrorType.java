/*
 * Fixed set of RPC error categories, each carrying a lowercase snake_case text form exposed
 * through getDesc.
 */
package com.galralia.common.tracer.util;

/**
 *
  * <p>分布式系统标准错误码</P>
 */
public enum RpcErrorType {
	
	BIZ_ERROR("biz_error"),
	ADDRESS_ROUTE_ERROR("address_route_error"),
	SERIALIZE_ERROR("serialize_error"),
	TIMEOUT_ERROR("timeout_error"),
	UNKNOWN_ERROR("unknown_error");
	
	private String desc;
	
	RpcErrorType (String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}

}
