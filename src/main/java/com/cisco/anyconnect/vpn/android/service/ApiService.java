/*
 * Wraps the native VPN API and its importer so that calls made through them run one at a time on a
 * private single-thread executor. Callbacks coming back from native code are reposted to the
 * caller's Handler. The constructor builds the API proxy first, then the callback proxy handed to
 * Init, then the importer callback proxy, and last the importer proxy. Callers reach the wrapped
 * objects through getApi and getACImporter, and shutdown stops the executor.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Handler;

import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.IACImporter;
import com.cisco.anyconnect.vpn.jni.IVpnApi;
import com.cisco.anyconnect.vpn.jni.IVpnApiCB;
import com.cisco.anyconnect.vpn.jni.VpnApiImpl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class ApiService {
	
	// Timeout for API operations.
	private static final long API_TIMEOUT_MILLISECONDS = 20000;
	private static final String ENTITY_NAME = "ApiService";

	/**
	 * A single thread, so two proxied calls never run at the same time. A call that timed out is
	 * not cancelled, so it keeps later calls queued behind it.
	 */
	private final ExecutorService mExecutorService;

	private final IVpnApi mApiProxy;
	private final IACImporter mACImporterProxy;

	private final IACImporter.IACImporterCB mACImporterCBProxy;
	/**
	 * Receives native callbacks and forwards them to mHandler instead of running them on the
	 * calling thread.
	 */
	private IVpnApiCB mApiCallbackProxy;

	private final Handler mHandler;
	
	public ApiService(Handler handler, IVpnApiCB apiCallback, IACImporter.IACImporterCB acImporterCallback) throws InitializationException {

		mHandler = handler;
		mExecutorService = Executors.newSingleThreadExecutor();

		IVpnApi api = new VpnApiImpl();

		mApiProxy = (IVpnApi) Proxy.newProxyInstance(
				ApiService.class.getClassLoader(),
				new Class[] {IVpnApi.class},
				new SerializerProxy(api));

		

		mApiCallbackProxy = (IVpnApiCB) Proxy.newProxyInstance(
				ApiService.class.getClassLoader(),
				new Class[] {IVpnApiCB.class},
				new PosterProxy(apiCallback));
		
		
		// Init goes through the serializing proxy, so a timeout or exception there also yields
		// false and aborts construction.
		if (!mApiProxy.Init(mApiCallbackProxy)) {
			// The executor is stopped before throwing because the caller never gets an object
			// whose shutdown it could call.
			mExecutorService.shutdown();
			throw new InitializationException("Failed to initialize VpnApi");
		}

		mACImporterCBProxy = (IACImporter.IACImporterCB) Proxy.newProxyInstance(
				ApiService.class.getClassLoader(),
				new Class[] {IACImporter.IACImporterCB.class},
				new PosterProxy(acImporterCallback));
		// Called on the unwrapped API, so this runs on the constructing thread rather than on the
		// executor.
		IACImporter acImporter = api.CreateACImporter(mACImporterCBProxy);
		if (null == acImporter) {
			mExecutorService.shutdown();
			throw new InitializationException("Failed to create ACImporter");
		}
		
		mACImporterProxy = (IACImporter) Proxy.newProxyInstance(
				ApiService.class.getClassLoader(),
				new Class[] {IACImporter.class},
				new SerializerProxy(acImporter));

	}
	
	public class SerializerProxy implements InvocationHandler {
		final private Object mTarget;
		
		public SerializerProxy (Object target) {
			mTarget = target;	
		}
		
		@Override
		public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
			// If the call fails or times out, methods returning boolean give false, int gives 0,
			// and anything else gives null. Exceptions from the target reach runTask wrapped and
			// are only logged.
			Callable<Object> task = new Callable<Object>() {
				public Object call() throws Exception {
					return method.invoke(mTarget, args);
				}
			};
			Object defaultResult = null;
			if (method.getReturnType().equals(boolean.class)) {
				defaultResult = Boolean.valueOf(false);
			} else if (method.getReturnType().equals(int.class)) {
				defaultResult = Integer.valueOf(0);
			}
			
			return runTask(task, method.getName(), defaultResult);
			
		}
	}
	
	public class PosterProxy implements InvocationHandler {
		final private Object mTarget;
		
		public PosterProxy (Object target) {
			mTarget = target;
		}
		
		@Override
		public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
			// Returns null at once and runs the callback later on the Handler's thread, so the
			// native caller never waits and any callback return value is lost. Failures are
			// logged, not rethrown.
			mHandler.post(new Runnable() {
				public void run() {
					try {
						method.invoke(mTarget, args);
					} catch (Exception e) {
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to invoke API Callback: " + method.getName());
					}
				}
			});
			return null;
		}
	}

	/* This is a convenience method and should not be used when the timeout is expected to exceeded (such as blocking operations)*/
	private <T> T runTask(final Callable<T> task, final String taskName) {
		return runTask(task, taskName, API_TIMEOUT_MILLISECONDS, null);
	}
	
	private <T> T runTask(final Callable<T> task, final String taskName, final T defaultValue) {
		return runTask(task, taskName, API_TIMEOUT_MILLISECONDS, defaultValue);
	}
	
	/**
	 * Runs the given Callable synchronously on the ApiService executor thread with
	 * the given timeout.  If the timeout is reached or the task fails, the default value will be returned.
	 * 
	 * @param task Callable to run on the ApiService executor thread
	 * @param taskName Name of the task to use to simplify error reporting
	 * @param timeout Timeout for execution in ms
	 * @return value the callable returns, or the default value on timeout or error
	 */
	private <T> T runTask(final Callable<T> task, final String taskName, long timeout, T defaultValue) {

		try {
			Future<T> future = mExecutorService.submit(task);
			// The default is replaced only when the task finishes in time. get wraps the task's
			// own exception in ExecutionException, which lands in the second catch.
			defaultValue = future.get(timeout, TimeUnit.MILLISECONDS);
		} catch (TimeoutException te) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Timed out executing task: " + taskName);
		} catch (Exception e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Exception executing task:" + taskName, e);
		}

		return defaultValue;
	}

	public IVpnApi getApi() {
		return mApiProxy;
	}
	
	public IACImporter getACImporter() {
		return mACImporterProxy;
	}
	
	/**
	 * Queued tasks still finish, but later submits are rejected, so proxied calls made afterwards
	 * return their defaults.
	 */
	public void shutdown() {
		mExecutorService.shutdown();
	}
	
	static class InitializationException extends Exception {

		private static final long serialVersionUID = 1L;
		
		public InitializationException(String reason) {
			super(reason);
		}
	}
	
	
}
