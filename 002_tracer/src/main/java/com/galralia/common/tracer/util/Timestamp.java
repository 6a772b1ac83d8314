/*
 * Formats epoch-millisecond times with one shared SimpleDateFormat fixed to GMT+08; both methods
 * are synchronized because SimpleDateFormat is not thread-safe.
 */
package com.galralia.common.tracer.util;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public abstract class Timestamp {

	static final SimpleDateFormat DATA_FORMAT = new SimpleDateFormat("");

	static {
		DATA_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT+08"));
		DATA_FORMAT.setLenient(false);
	}

	public static synchronized String currentTime() {
		
		return DATA_FORMAT.format(System.currentTimeMillis());
	}

	public static synchronized String format(long time) {
		return DATA_FORMAT.format(time);
	}
}
