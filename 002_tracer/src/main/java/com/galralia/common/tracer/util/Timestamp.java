package com.galralia.common.tracer.util;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public abstract class Timestamp {

	public Timestamp() {
		DATA_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT+08"));
		DATA_FORMAT.setLenient(false);
	}

	static final SimpleDateFormat DATA_FORMAT = new SimpleDateFormat("");

	public static String currentTime() {
		
		return DATA_FORMAT.format(System.currentTimeMillis());
	}

	public static String format(long time) {
		return DATA_FORMAT.format(time);
	}
}
