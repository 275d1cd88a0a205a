/*
 * Defers translation-table change notifications until the owning activity is ready to apply them.
 * Construction registers the instance with UITranslator, and the change notification only raises a
 * flag under a lock. Later, the owner calls ApplyChanges, which clears the flag and runs the
 * callback, so several changes between two calls produce one callback. Destroy unregisters the
 * instance and should be paired with each construction. The default callback restarts the parent
 * activity without animation, at most once per callback instance.
 */
package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.app.Activity;
import android.content.Intent;

import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.jni.localization.ACTranslator;

public class ActivityChangeListener implements ACTranslator.IListener
{
    /**
     * Holds either the caller's callback or a DefaultActivityChangeListenerCB bound to the parent;
     * init rejects null, so it is never null after construction.
     */
    private IActivityChangeListenerCB mCallback;
    private Object mTranslationChangeLock = new Object();
    /**
     * Set by the translator notification and cleared by ApplyChanges; the notification's write and
     * the read go through mTranslationChangeLock.
     */
    private boolean mHasTranslationTableChanged;

    public interface IActivityChangeListenerCB
    {
        void OnTranslationTableChanged();
    }

    /**
     * Creates an instance of this listener using the default implementation of the callback
     *
     * @param parent Parent activity
     */
    public ActivityChangeListener(Activity parent)
    {
        init(parent, new DefaultActivityChangeListenerCB(parent));
    }

    /**
     * Creates an instance of this listener using the custom implementation of the callback
     *
     * @param parent Parent activity
     */
    public ActivityChangeListener(Activity parent, IActivityChangeListenerCB callback)
    {
        init(parent, callback);
    }

    private void init(Activity parent, IActivityChangeListenerCB callback)
    {
        if (null == parent || null == callback)
        {
            throw new IllegalArgumentException("unexpected null inputs");
        }

        mCallback = callback;
        // Registration happens only after validation, so a rejected construction leaves nothing
        // registered.
        UITranslator.RegisterListener(this);
    }

    public void ApplyChanges()
    {
        if (hasTranslationTableChanged())
        {
            // Cleared before the callback runs, so a change notified during the callback raises
            // the flag again and is applied on the next call.
            mHasTranslationTableChanged = false;
            mCallback.OnTranslationTableChanged();
        }

    }

    public void Destroy()
    {
        UITranslator.UnregisterListener(this);
    }

    private boolean hasTranslationTableChanged()
    {
        synchronized (mTranslationChangeLock)
        {
            return mHasTranslationTableChanged;
        }
    }

    @Override
    public void OnTranslationTableChanged()
    {
        synchronized (mTranslationChangeLock)
        {
            mHasTranslationTableChanged = true;
        }
    }

    /**
     * Default callback fired when translation table changes Redraws parent activity
     */
    public static class DefaultActivityChangeListenerCB implements IActivityChangeListenerCB
    {
        /** Parent activity. Changes will be applied on this activity */
        private final Activity mParent;

        /** Has requested a redraw */
        private boolean hasRequestedParentRedraw;

        public DefaultActivityChangeListenerCB(Activity parent)
        {
            if (null == parent)
            {
                throw new IllegalArgumentException("Unexpected null parent Activity");
            }
            mParent = parent;
            hasRequestedParentRedraw = false;
        }

        @Override
        public void OnTranslationTableChanged()
        {
            redrawParentActivity();
        }

        /**
         * Redraw parent activity to apply changes
         */
        private void redrawParentActivity()
        {
            if (!hasRequestedParentRedraw)
            {
                restartParentActivity();
                // Set after the restart is issued, so later notifications to this callback
                // instance do nothing while the activity is being replaced.
                hasRequestedParentRedraw = true;
            }
        }

        private void restartParentActivity()
        {
            // Restarts by launching a new instance of the same activity class and finishing this
            // one; overridePendingTransition(0, 0) around finish and start suppresses the
            // transition animations.
            final Intent startIntent = new Intent(mParent, mParent.getClass());
            mParent.overridePendingTransition(0, 0);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mParent.finish();
            mParent.overridePendingTransition(0, 0);
            mParent.startActivity(startIntent);
        }
    }
}
