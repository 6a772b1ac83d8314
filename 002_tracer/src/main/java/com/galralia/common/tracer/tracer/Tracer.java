/*
 * Constants shared by the tracers: the root RPC id, unit suffixes, a log directory under the
 * user's home, and the platform default charset.
 */
package com.galralia.common.tracer.tracer;

import java.io.File;
import java.nio.charset.Charset;

public abstract class Tracer {
	/**
	 * 根调用序号（RPC ID），入口为0
	 */
	public static final String	ROOT_RPC_ID	= "0";
	public static final String	MS			= "ms";
	public static final String	BYTE		= "B";

	
	public static final String	LOG_FILE_DIR	= System.getProperty("user.home")
			+ File.separator + "logs" + File.separator + "tracelog";


	public static final Charset	DEFAULT_CHARSET = Charset.defaultCharset();

}
