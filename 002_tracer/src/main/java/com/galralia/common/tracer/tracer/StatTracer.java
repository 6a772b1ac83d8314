/*
 * Collects per-key statistics in memory and writes them as lines to a timed rolling file. addStat
 * puts values into the active one of two concurrent maps and creates an entry the first time it
 * sees a key. shiftCurrentIndex switches the active map and returns the one just filled, so a
 * caller can read it while new values go to the other. shouldPrintNow counts calls to decide when
 * to print, and print formats one key and its values into a line.
 */
package com.galralia.common.tracer.tracer;

import com.galralia.common.tracer.SelfLog;
import com.galralia.common.tracer.StatKey;
import com.galralia.common.tracer.appender.RollingFileAppender;
import com.galralia.common.tracer.appender.TimedRollingFileAppender;
import com.galralia.common.tracer.util.StatValues;
import com.galralia.common.tracer.util.Timestamp;
import com.galralia.common.tracer.util.XStringBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class StatTracer {

	/**
	 * 打印统计数据间隔周期
	 */
	private static final int	DEFAULT_CYCLE	= 1;
	private String				statTracerName;
	/**
	 * 打印日志数据开关条件与计数器
	 */
	private int					printCycle;
	private long				countCycle		= 0;

	private Map<StatKey, StatValues>[]			statDatasPair = new ConcurrentHashMap[2];
	private int									currentIndex = 0;
	private Map<StatKey, StatValues>	statDatas;

	/**
	 * Both fields are static, so every StatTracer shares them. One lock serialises first-time key
	 * creation across all instances, and one buffer is reset and reused for every print call.
	 */
	private static final ReentrantLock	initLock		= new ReentrantLock(false);
	private static XStringBuilder		buffer = new XStringBuilder();

	private RollingFileAppender			appender;

	/**
	 * 存储并打印统计数据的类，默认间隔每个周期输出
	 * 
	 * @param statTracerName
	 *            统计tracer名,日志名的一部分
	 */
	public StatTracer(String statTracerName,String rollingPolicy) {
		this(statTracerName, DEFAULT_CYCLE,rollingPolicy);
	}

	/**
	 * 存储并打印统计数据，可设置统计周期
	 * 
	 * @param statTracerName
	 *            统计tracer名,日志名的一部分
	 * @param outPutcycle
	 *            统计周期,输出日志的周期，每多少个周期输出一次。默认为单周期输出
	 */
	StatTracer(String statTracerName, int outPutcycle,String rollingPolicy) {
		this.statTracerName = statTracerName;
		this.printCycle = outPutcycle;
		this.appender = new TimedRollingFileAppender(statTracerName,rollingPolicy);
		for (int i = 0; i < statDatasPair.length; i++) {
			this.statDatasPair[i] = new ConcurrentHashMap<StatKey, StatValues>(100);
		}
		statDatas = statDatasPair[currentIndex];
	}

	/**
	 * The first call for a key stores its values as the initial StatValues and returns without
	 * calling update. Later calls find the entry and update it. The second get under the lock
	 * stops two threads from both inserting the same key.
	 */
	public void addStat(StatKey keys, long... values) {
		StatValues oldValues = statDatas.get(keys);
		if (oldValues == null) {
			try {
				initLock.lock();
				oldValues = statDatas.get(keys);
				if (null == oldValues) {
					oldValues = new StatValues(values);
					statDatas.put(keys, oldValues);
					return;
				}
			} finally {
				initLock.unlock();
			}
		}
		if (oldValues != null) {
			oldValues.update(values);
		}
	}
	
	public Map<StatKey, StatValues> shiftCurrentIndex(){
		Map<StatKey, StatValues> last = statDatasPair[currentIndex];
		// The index alternates between 0 and 1. The returned map is not cleared here.
		currentIndex = 1 - currentIndex;
		statDatas = statDatasPair[currentIndex];
		return last;
	}
	
	public Map<StatKey, StatValues> getStatData(){
		return new HashMap<StatKey, StatValues>(statDatas);
	}
	
	public Map<StatKey, StatValues> getOtherStatData(){
		return new HashMap<StatKey, StatValues>(statDatasPair[1 - currentIndex]);
	}
	
	/**
	 * With printCycle 1, the first call raises countCycle to 1 and returns false. The second call
	 * finds 1 >= 1, resets the count to 0 and returns true. In general it returns true once every
	 * printCycle + 1 calls.
	 */
	public boolean shouldPrintNow(){
		long toPrint;
		
		if (countCycle >= printCycle) {
			countCycle = 0;
			toPrint = 0;
		} else {
			toPrint = ++countCycle;
		}
		
		// 周期内count计数器归0,代表本次需输出日志。
		return 0 == toPrint;
	}

	public void print(StatKey statKey, long[] values) {
		// The line is laid out as timestamp, key, each value in order, result, then end. values
		// must hold at least one element, because the last one is read at values.length - 1. Write
		// and flush failures only go to SelfLog.
		buffer.reset();

		buffer.append(Timestamp.currentTime()).append(statKey.getKey());
		for (int i = 0; i < values.length - 1; i++) {
			buffer.append(values[i]);
		}
		buffer.append(values[values.length - 1]);
		buffer.append(statKey.getResult());
		buffer.appendEnd(statKey.getEnd());
		try {
			appender.append(buffer.toString());
			appender.flush();
		} catch (Throwable t) {
			SelfLog.error("\u0373\ufffd\ufffd\ufffd\ufffd\u05be<" + statTracerName + ">\ufffd\ufffd\ufffd\ufffd\ucce3", t);
		}
	}

	public String getStatTracerName() {
		return statTracerName;
	}

}
