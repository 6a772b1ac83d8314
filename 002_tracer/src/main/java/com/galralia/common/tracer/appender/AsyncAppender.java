/*
 * Separates callers from file writes: append only offers a context to a bounded queue, and one
 * daemon worker takes contexts off it. For each context the worker looks up the encoder and
 * appender registered for its log type, then encodes and flushes. A type must be registered with
 * addAppender before its contexts are written, or they are dropped with a warning. Nothing is
 * written until start has run.
 */
package com.galralia.common.tracer.appender;

import com.galralia.common.tracer.SelfLog;
import com.galralia.common.tracer.context.AbstractLogContext;
import com.galralia.common.tracer.contextencoder.ContextEncoder;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Queues contexts and writes them on one daemon thread, each with the encoder and appender
 * registered for its log type.
 */
public class AsyncAppender {
    private final BlockingQueue<AbstractLogContext> queue;
    /**
     * Concurrent maps, because registration and the worker's lookups can run on different threads.
     */
    private final Map<Character, TraceAppender> appenders = new ConcurrentHashMap<Character, TraceAppender>();
    private final Map<Character, ContextEncoder> encoders = new ConcurrentHashMap<Character, ContextEncoder>();

    public AsyncAppender(int queueSize) {
        this.queue = new ArrayBlockingQueue<AbstractLogContext>(queueSize);
    }

    public void addAppender(char logType, TraceAppender appender, ContextEncoder encoder) {
        encoders.put(logType, encoder);
        appenders.put(logType, appender);
    }

    /**
     * Starts the worker thread.
     */
    public void start(String threadName) {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // take blocks until a context arrives; write catches encoding failures
                        // itself, so only interruption ends the loop.
                        write(queue.take());
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, threadName);
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Queues the context and returns at once; a full queue drops it.
     */
    public void append(AbstractLogContext ctx) {
        // offer never blocks, so a full queue never slows the caller; the context is lost instead.
        if (!queue.offer(ctx)) {
            SelfLog.warn("Tracer queue is full, log type " + ctx.getLogType() + " dropped");
        }
    }

    private void write(AbstractLogContext ctx) {
        TraceAppender appender = appenders.get(ctx.getLogType());
        ContextEncoder encoder = encoders.get(ctx.getLogType());
        if (appender == null || encoder == null) {
            SelfLog.warn("No appender for log type " + ctx.getLogType());
            return;
        }
        try {
            encoder.encode(ctx, appender);
            appender.flush();
        } catch (Throwable t) {
            SelfLog.error("Tracer log of type " + ctx.getLogType() + " failed", t);
        }
    }
}
