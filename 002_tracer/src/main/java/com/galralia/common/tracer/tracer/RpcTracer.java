/*
 * Traces RPC calls on both sides of a connection, using NetworkTracer's per-thread context. A
 * client call runs startRpc, clientSend and then clientRecv, which map to beforeInvoke,
 * startInvoke and finishInvoke. A server call runs serverRecv and then serverReturn, which map to
 * startProcess and finishProcess. Each finishing call first creates its digest appender if needed,
 * then hands the context to a stat tracer taken from TracerFactory. rpc2jvmInvoke and
 * rpc2jvmReturn push and pop a child context for calls inside the JVM, and the report and profile
 * methods write entries from the thread's current context.
 */
package com.galralia.common.tracer.tracer;

import com.galralia.common.tracer.SelfLog;
import com.galralia.common.tracer.TracerConfiguration;
import com.galralia.common.tracer.TracerFactory;
import com.galralia.common.tracer.TracerLogEnum;
import com.galralia.common.tracer.appender.RollingFileAppender;
import com.galralia.common.tracer.appender.TimedRollingFileAppender;
import com.galralia.common.tracer.context.AbstractLogContext;
import com.galralia.common.tracer.context.CommonLogContext;
import com.galralia.common.tracer.context.RpcLogContext;
import com.galralia.common.tracer.contextencoder.RpcClientContextEncoder;
import com.galralia.common.tracer.contextencoder.RpcServerContextEncoder;
import com.galralia.common.tracer.util.RpcErrorType;
import com.galralia.common.tracer.util.TraceIdGenerator;
import com.galralia.common.tracer.util.TracerStringUtils;

import java.util.HashMap;
import java.util.Map;

public class RpcTracer extends NetworkTracer<RpcLogContext> {
	public static final String RPC_RESULT_SUCCESS = "00";
	public static final String RPC_RESULT_BIZ_FAILED = "01";
	public static final String RPC_RESULT_RPC_FAILED = "02";
	public static final String RPC_RESULT_TIMEOUT_FAILED = "03";
	public static final String RPC_RESULT_ROUTE_FAILED = "04";

	/**
	 * Both appenders are created on the first clientRecv or serverReturn. The fields are volatile,
	 * so the double-checked creation below publishes an appender that is already registered.
	 */
	private volatile RollingFileAppender rpcClientTraceAppender;
	private volatile RollingFileAppender rpcServerTraceAppender;
	public static final String RPC_PROTOCOL_TR = "TR";
	public static final String RPC_PROTOCOL_WS = "WS";
	public static final String RPC_PROTOCOL_JVM = "JVM";
	public static final String RPC_TRACE_NAME = "rpc_trace_context";

	public RpcTracer() {
		// '1' and '2' are also the keys under which the client and server digest appenders are
		// registered with asyncAppender.
		invokeLogType = '1';
		processLogType = '2';
	}

	public RpcLogContext startRpc(String serviceName, String methodName) {
		// beforeInvoke supplies the child context, which then gets the service and method names.
		// Any failure is logged to SelfLog and null is returned, so callers must check for null
		// before using the result.
		try {
			RpcLogContext childCtx = beforeInvoke();
			childCtx.setServiceName(serviceName);
			childCtx.setMethodName(methodName);
			return childCtx;
		} catch (Throwable throwable) {
			SelfLog.error("startRpc", throwable);
		}
		return null;
	}

	/**
	 * 客户端发出请求
	 */
	public void clientSend() {
		try {
			// This belongs between startRpc and clientRecv, keeping the beforeInvoke, startInvoke,
			// finishInvoke order that ZdalDbTracer.requestReceive also follows. Failures are only
			// logged.
			startInvoke();
		} catch (Throwable throwable) {
			SelfLog.error("rpcClientSend", throwable);
		}
	}

	/**
	 * 客户端收到返回
	 * 
	 * @param resultCode
	 *            返回结果码
	 */
	public void clientRecv(String resultCode) {
		try {
			// Registering the '1' digest appender first means it already exists when finishInvoke
			// receives the context. The stat tracer is looked up on every call by the
			// RPC_CLIENT_STAT log name and rolling policy.
			createClientAppenderIfNecessary();
			this.finishInvoke(resultCode,
					TracerFactory.getStatTracer(TracerConfiguration.getLogName(TracerLogEnum.RPC_CLIENT_STAT),
							TracerConfiguration.getRollingPolicy(TracerLogEnum.RPC_CLIENT_STAT)));
		} catch (Throwable throwable) {
			SelfLog.error("rpcClientRecv", throwable);
		}
	}

	/**
	 * 服务端接收请求
	 *
	 * @param service
	 *            调用的service服务
	 * @param method
	 *            调用的方法
	 */
	public RpcLogContext serverRecv(String service, String method) {
		try {
			// startProcess opens the server-side context, which is labelled with the service and
			// method. Like startRpc, this returns null after logging any failure.
			RpcLogContext ctx = startProcess();
			ctx.setServiceName(service);
			ctx.setMethodName(method);
			return ctx;
		} catch (Throwable throwable) {
			SelfLog.error("rpcServerRecv", throwable);
		}
		return null;
	}

	/**
	 * 服务端输出返回
	 * 
	 * @param resultCode
	 *            返回结果码
	 */
	public void serverReturn(String resultCode) {
		// Unlike clientRecv, no try block wraps these calls, so an exception from appender
		// creation or from finishProcess reaches the caller.
		createServerAppenderIfNecessary();
		finishProcess(resultCode, TracerFactory.getStatTracer(TracerConfiguration.getLogName(TracerLogEnum.RPC_SERVER_STAT), TracerConfiguration.getRollingPolicy(TracerLogEnum.RPC_SERVER_STAT)));
	}

	/**
	 * 开始记录jvm内方法调用日志
	 * 
	 * @return rpcContext
	 */
	public RpcLogContext rpc2jvmInvoke() {
		// With no context on the thread, a fresh root is used: a new trace id and rpc id "0". That
		// root never becomes the thread's context, so rpc2jvmReturn leaves the thread without one.
		AbstractLogContext ctx = AbstractLogContext.get();
		if (null == ctx) {
			ctx = getDefaultLogContext();
		}
		RpcLogContext childCtx = createChildLogContext(ctx);
		// The check calls AbstractLogContext.get() again instead of testing ctx, because ctx was
		// replaced by the root when the thread had none. In that case the child's parent link is
		// cut.
		if (null == AbstractLogContext.get()) {
			childCtx.setParentLogContext(null);
		}
		// The child becomes the thread's context before its beforeInvoke runs, and rpc2jvmReturn
		// later puts the parent back.
		AbstractLogContext.set(childCtx);
		childCtx.beforeInvoke();
		return childCtx;
	}

	/**
	 * 记录jvm内方法调用日志,rpc内部
	 */
	public void rpc2jvmReturn() {
		// This expects the context that rpc2jvmInvoke left on this thread. The stat entry counts
		// one call and adds that context's elapsed time under its stat key.
		AbstractLogContext ctx = AbstractLogContext.get();
		try {
			StatTracer statTracer = TracerFactory.getStatTracer(TracerConfiguration.getLogName(TracerLogEnum.RPC_2_JVM_STAT),
					TracerConfiguration.getRollingPolicy(TracerLogEnum.RPC_2_JVM_STAT));
			statTracer.addStat(ctx.getStatKey(), 1, ctx.getElapsedTime());
		} finally {

			/*
			 * 保持上下文只在调用链上，执行完后 被调用方法（即此方法）的上下文弹出，设置为父上下文，即当前线程的上下文
			 */
			AbstractLogContext.set(ctx.getParentLogContext());
		}
	}

	/**
	 * Writes a client-side error entry of log type '3'. It records the callee's service, protocol,
	 * target URL, app, zone, IDC and city, plus the uid, with paramTypes joined by
	 * ErrorTracer.ARRAY_SEPARATOR. When the thread has no RPC context, it logs to SelfLog and
	 * writes nothing.
	 */
	public void reportClientError(Object[] paramTypes, Throwable e, RpcErrorType errorType, String errorApp) {
		CommonTracer commonTracer = TracerFactory.getCommonTracer(TracerConfiguration.getLogName(TracerLogEnum.MIDDLEWARE_ERROR),
				'3', TracerConfiguration.getRollingPolicy(TracerLogEnum.MIDDLEWARE_ERROR));
		RpcLogContext rpcLogContext = getLogContext();
		if(rpcLogContext == null){
			SelfLog.error("\ufffd\ufffd\u05be\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03aa null\ufffd\ufffd\ufffd\u07b7\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ucce3");
			return;
		}
		Map<String, String> context = new HashMap<String, String>();
		context.put("serviceName", rpcLogContext.getServiceName());
		context.put("methodName", rpcLogContext.getMethodName());
		context.put("protocol", rpcLogContext.getProtocol());
		context.put("invokeType", rpcLogContext.getInvokeType());
		context.put("targetUrl", rpcLogContext.getTargetUrl());
		context.put("targetApp", rpcLogContext.getTargetApp());
		context.put("targetZone", rpcLogContext.getTargetZone());
		context.put("targetIdc", rpcLogContext.getTargetIdc());
		context.put("paramTypes", TracerStringUtils.arrayToString(paramTypes, ErrorTracer.ARRAY_SEPARATOR, "",""));
		context.put("targetCity", rpcLogContext.getTargetCity());
		context.put("uid", rpcLogContext.getUid());
		ErrorTracer.reportError(commonTracer, rpcLogContext, '3',
				errorType.getDesc(),
				context, e, errorApp, "RPC");

	}

	/**
	 * Server counterpart of reportClientError, with the same log type and flow. It records the
	 * caller's URL, app, zone and IDC instead of the target fields, and it has no city or uid.
	 */
	public void reportServerError(Object[] paramTypes, Throwable e, RpcErrorType errorType, String errorApp) {
		CommonTracer commonTracer = TracerFactory.getCommonTracer(TracerConfiguration.getLogName(TracerLogEnum.MIDDLEWARE_ERROR),
				'3', TracerConfiguration.getRollingPolicy(TracerLogEnum.MIDDLEWARE_ERROR));
		RpcLogContext rpcLogContext = getLogContext();
		if(rpcLogContext == null){
			SelfLog.error("\ufffd\ufffd\u05be\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03aa null\ufffd\ufffd\ufffd\u07b7\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ucce3");
			return;
		}
		Map<String, String> context = new HashMap<String, String>();
		context.put("serviceName", rpcLogContext.getServiceName());
		context.put("methodName", rpcLogContext.getMethodName());
		context.put("protocol", rpcLogContext.getProtocol());
		context.put("invokeType", rpcLogContext.getInvokeType());
		context.put("callerUrl", rpcLogContext.getCallerUrl());
		context.put("callerApp", rpcLogContext.getCallerApp());
		context.put("callerZone", rpcLogContext.getCallerZone());
		context.put("callerIdc", rpcLogContext.getCallerIdc());
		context.put("paramTypes", TracerStringUtils.arrayToString(paramTypes, ErrorTracer.ARRAY_SEPARATOR, "",""));
		ErrorTracer.reportError(commonTracer, rpcLogContext, '3',
				errorType.getDesc(),
				context, e, errorApp, "RPC");

	}

	/**
	 * Commits a log-type '8' entry whose slots are the protocol type and then the message. Nothing
	 * is written when the thread has no RPC context.
	 */
	public void profile(String protocolType,String profileMessage){
		TracerFactory.getCommonTracer(TracerConfiguration.getLogName(TracerLogEnum.RPC_PROFILE),
				'8', TracerConfiguration.getRollingPolicy(TracerLogEnum.RPC_PROFILE));
		RpcLogContext rpcLogContext = getLogContext();
		if(rpcLogContext == null){
			SelfLog.error("\ufffd\ufffd\u05be\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03aa null\ufffd\ufffd\ufffd\u07b7\ufffd\ufffd\ufffd\u04e1 Profile \ufffd\ufffd\u05be");
			return;
		}
		CommonLogContext commonLogContext = new CommonLogContext();
		commonLogContext.setLogType('8');
		commonLogContext.addSlot(protocolType);
		commonLogContext.addSlot(profileMessage);
		CommonTracer.commit(commonLogContext);
	}

	/**
	 * create child rpc context object
	 */
	@Override
	public RpcLogContext createChildLogContext(AbstractLogContext parentLogContext) {
		RpcLogContext rpcLogContext = new RpcLogContext();
		setCommonAttrs(rpcLogContext, parentLogContext);
		return rpcLogContext;
	}

	@Override
	protected RpcLogContext getDefaultLogContext() {
		RpcLogContext rpcLogContext = new RpcLogContext();
		rpcLogContext.setTraceId(TraceIdGenerator.generate());
		rpcLogContext.setRpcId(Tracer.ROOT_RPC_ID);
		return rpcLogContext;
	}

	@Override
	public RpcLogContext setLogContext(Object object) {
		// Replaces the thread's context with one built from a Map of string fields. Any non-Map
		// argument, including null, leaves rpcCtx null, so the thread's context is cleared and
		// null is returned. A Map that the constructor rejects with IllegalArgumentException
		// returns null and leaves the thread's context as it was.
		RpcLogContext rpcCtx = null;
		try {
			if (object instanceof Map) {
				try {
					rpcCtx = new RpcLogContext((Map<String, String>) object);
				} catch (IllegalArgumentException ex) {
					return null;
				}
			} 
			AbstractLogContext.set(rpcCtx);
			return rpcCtx;
		} catch (Throwable t) {
			SelfLog.error("setRpcContext", t);
			return null;
		}
	}

	/**
	 * lazily create the client digest appender and register it with the async appender
	 */
	private void createClientAppenderIfNecessary() {
		// Double-checked creation: the lock on this is taken only while the field is unset. The
		// field is assigned only after addAppender, so no thread sees it non-null before the
		// appender is registered under '1'.
		if (rpcClientTraceAppender == null) {
			synchronized (this) {
				if (rpcClientTraceAppender == null) {
					RollingFileAppender appender = new TimedRollingFileAppender(
							TracerConfiguration.getLogName(TracerLogEnum.RPC_CLIENT_DIGEST),
							TracerConfiguration.getRollingPolicy(TracerLogEnum.RPC_CLIENT_DIGEST));
					asyncAppender.addAppender('1', appender, new RpcClientContextEncoder());
					rpcClientTraceAppender = appender;
				}
			}
		}
	}

	/**
	 * lazily create the server digest appender and register it with the async appender
	 */
	private void createServerAppenderIfNecessary() {
		// Same pattern as the client appender, using the same lock on this, but registering under
		// '2' with RpcServerContextEncoder.
		if (rpcServerTraceAppender == null) {
			synchronized (this) {
				if (rpcServerTraceAppender == null) {
					RollingFileAppender appender = new TimedRollingFileAppender(
							TracerConfiguration.getLogName(TracerLogEnum.RPC_SERVER_DIGEST),
							TracerConfiguration.getRollingPolicy(TracerLogEnum.RPC_SERVER_DIGEST));
					asyncAppender.addAppender('2', appender, new RpcServerContextEncoder());
					rpcServerTraceAppender = appender;
				}
			}
		}
	}
}
