/*
 * Keeps a stack of remote prompt handlers in which the most recently registered one is active, and
 * tells its owner through IPromptHandlerManagerCB whenever the active handler may have changed.
 * Each handler is also registered with a RemoteCallbackList subclass, so when its process dies it
 * is dropped from the stack. Handlers are matched by equality of their asBinder() result rather
 * than by proxy object. The public methods and stack removal are synchronized on the manager,
 * including the removal triggered by a binder death.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.IInterface;
import android.os.RemoteCallbackList;

import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.util.Stack;

final class PromptHandlerManager {
	private static final String ENTITY_NAME = "PromptHandlerManager";

	interface IPromptHandlerManagerCB {
		void onActivePromptHandlerChange();
	}

	/**
	 * Fired after each successful registration and whenever the top entry is removed.
	 */
	private final IPromptHandlerManagerCB mCallback;
	/**
	 * The top of the stack is the active handler; entries stay unique by binder because
	 * registration first removes an existing match.
	 */
	private final Stack<IPromptHandler> mStack = new Stack<IPromptHandler>();
	private BinderTracker<IPromptHandler> mBinderTracker =
		new BinderTracker<IPromptHandler>();

	public PromptHandlerManager(IPromptHandlerManagerCB callback) {
		if ( callback == null )
			throw new IllegalArgumentException("unexpected null callback");
		mCallback = callback;
	}

	public synchronized boolean registerPromptHandler(IPromptHandler promptHandler) {
		if ( promptHandler == null )
			throw new IllegalArgumentException("unexpected null promptHandler");
		AppLog.dt("registering prompt handler: " +
			promptHandler.asBinder());

		// Re-registering the same binder moves it to the top: the old entry is removed first,
		// which may fire the callback, and then it is pushed again.
		if ( promptHandlerExists(promptHandler) ) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_WARN,
				ENTITY_NAME,
				"Attempting to register a registered PromptHandler. " +
					"Unregistering previous.");

			boolean stat = unregisterPromptHandler(promptHandler);

			if ( ! stat ) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
					ENTITY_NAME,
					"Failed to unregister previous instance of PromptHandler");
			}
		}

		// The stack push happens only if RemoteCallbackList accepted the handler; register returns
		// false when the list has been killed or the binder is already dead.
		boolean stat = mBinderTracker.register(promptHandler);
		if ( ! stat ) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
				ENTITY_NAME,
				"RemoteCallbackList register failed");
			return false;
		} else {
			mStack.add(promptHandler);
			// The new handler is now on top, so the owner is told the active handler changed.
			mCallback.onActivePromptHandlerChange();
			return true;
		}
	}

	public synchronized boolean unregisterPromptHandler(IPromptHandler promptHandler) {
		if ( promptHandler == null )
			throw new IllegalArgumentException("unexpected null promptHandler");
		AppLog.dt("unregistering prompt handler: " +
			promptHandler.asBinder());
		boolean stat = mBinderTracker.unregister(promptHandler);
		// Even when the binder was not tracked, any matching stack entry is still removed so the
		// two collections stay in step; the call still reports false.
		if ( ! stat ) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
				ENTITY_NAME,
				"cannot RemoteCallbackList unregister failed");
			removeFromStack(promptHandler);
			return false;
		}

		if ( ! removeFromStack(promptHandler) ) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
				ENTITY_NAME,
				"failed to unregister because PromptHandler "+
				"could not be found.");
			return false;
		}

		return true;
	}

	/**
	 * Returns the top of the stack, or null when no handler is registered.
	 */
	public synchronized IPromptHandler getActivePromptHandler() {
		if ( mStack.empty() )
			return null;
		return mStack.peek();
	}

	private boolean isSamePromptHandler(IPromptHandler h1,
			IPromptHandler h2) {
		if ( h1 == null || h2 == null )
			return false;
		else
			return h1.asBinder().equals(h2.asBinder());
	}

	private boolean promptHandlerExists(IPromptHandler promptHandler) {
		for (IPromptHandler ph : mStack) {
			if ( isSamePromptHandler(promptHandler, ph) )
				return true;
		}
		return false;
	}

	private boolean isActivePromptHandler(IPromptHandler promptHandler) {
		if ( mStack.empty() )
			return false;
		else
			return isSamePromptHandler(promptHandler, mStack.peek());
	}

	/**
	 * Finds the first entry whose binder matches and removes it. The callback fires only when that
	 * entry was the active one, so removing a buried handler is silent. Returns false for an empty
	 * stack or no match.
	 */
	private synchronized boolean removeFromStack(IPromptHandler promptHandler) {
		if ( mStack.empty() )
			return false;

		IPromptHandler targetPromptHandler = null;
		for (IPromptHandler ph : mStack) {
			if ( isSamePromptHandler(promptHandler, ph) ) {
				targetPromptHandler = ph;
				break;
			}
		}

		if ( targetPromptHandler == null )
			return false;

		boolean notifyActiveChanged = isActivePromptHandler(targetPromptHandler);
		// Removes the instance found above rather than the argument, since the argument is matched
		// by binder and may be a different proxy object.
		mStack.remove(targetPromptHandler);
		if ( notifyActiveChanged ) {
			mCallback.onActivePromptHandlerChange();
		}

		return true;
	}

	private class BinderTracker<E extends IInterface>
			extends RemoteCallbackList<E> {

		/**
		 * Runs when a registered handler's process dies. RemoteCallbackList has already dropped
		 * the dead binder from its own list, and this also removes the stack entry, which may
		 * switch the active handler.
		 */
		@Override
		public void onCallbackDied(E callback) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_INFO,
				ENTITY_NAME, "prompt handler died :-(");
			super.onCallbackDied(callback);

			removeFromStack((IPromptHandler) callback);
		}
	}
}
