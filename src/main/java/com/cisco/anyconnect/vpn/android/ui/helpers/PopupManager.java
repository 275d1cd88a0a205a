/*
 * Keeps a first-in, first-out queue of popups and shows them one at a time. Callers add popups
 * with addPopup, check hasPopupToShow, then call showNextPopup, which removes the head of the
 * queue, marks it as current and calls its show method. When that popup calls finish, the manager
 * clears the current popup and notifies its single listener. The manager never moves on to the
 * next popup by itself, so the listener (or other caller) must call showNextPopup again. Popup is
 * an inner class, so every popup is bound to one manager instance.
 */
package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for displaying a queue of popups.
 */
public class PopupManager {

    /**
     * Interface for alerting the listener when the popup has completed (i.e. the user has responded through
     * some series of button clicks, etc).
     */
    public interface IPopupListener {
        /**
         * Called once for each finished popup, after the current popup has been cleared, so
         * isPopupShowing already returns false and the listener may call showNextPopup from here.
         */
        void onPopupFinished();
    }

    /**
     * Base class for a Popup
     */
    public abstract class Popup {
        /**
         * Subclasses display their UI here and must call finish once when the user is done; a
         * second call throws, because the manager has already cleared its current popup.
         */
        protected abstract void show();

        /**
         * Routes through the owning manager, which checks that this popup is the one currently
         * shown.
         */
        protected final void finish() {
            PopupManager.this.finishCurrentPopup(this);
        }
    }

    /**
     * Being a static nested class of an inner base class, it binds itself to a manager through
     * mgr.super() in its constructor.
     */
    public static class AlertPopup extends Popup {

        private static final String ENTITY_NAME = "AlertPopup";

        private AlertDialog mDialog;

        private final Context mContext;
        private final String mTitle;
        private final String mMsg;
        private final String mNeutralLabel;
        private final Intent mNeutralIntent;


        private final String mPositiveLabel;
        private final String mNegativeLabel;
        private final boolean mIsCancelable;

        public AlertPopup(PopupManager mgr, String title, String msg, String neutralLabel, Intent neutralIntent,  Context context,
                          boolean disablePositiveButton, boolean isCancelable,String negativeLabel) {
            mgr.super();
            // Only the title, message and context are required; a null neutral label, neutral
            // intent or negative label just leaves out that button or action.
            if(title == null || msg == null || context == null) {
                throw new IllegalArgumentException("Unexpected null input.");
            }
            mTitle = title;
            mMsg = msg;
            mContext = context;
            mNeutralLabel = neutralLabel;
            mNeutralIntent = neutralIntent;
            // OK is dropped only when it is disabled and a neutral button exists; for example,
            // disablePositiveButton true with a null neutral label still gives an OK button, so
            // such a dialog is not left without one.
            mPositiveLabel = disablePositiveButton && mNeutralLabel != null ? null : UITranslator.getString(R.string.ok);
            mIsCancelable = isCancelable;
            mNegativeLabel = negativeLabel;
        }

        @Override
        protected void show() {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mTitle);
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent because setView later attaches it to the dialog.
            final TextView messageView = (TextView) inflater.inflate(R.layout.popup, null);
            SpannableString s = new SpannableString(mMsg);
            // Linkify turns web addresses, emails, phone numbers and map addresses in the message
            // into link spans, and LinkMovementMethod makes those spans clickable.
            Linkify.addLinks(s, Linkify.ALL);
            messageView.setText(s);
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            builder.setView(messageView);
            builder.setCancelable(mIsCancelable);
            if (mPositiveLabel != null) {
                builder.setPositiveButton(mPositiveLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (mDialog != null) {
                            mDialog.dismiss();
                            mDialog = null;
                        }
                        finish();
                    }
                });

            }
            if(mNegativeLabel != null){
                builder.setNegativeButton(mNegativeLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (mDialog != null) {
                            mDialog.dismiss();
                            mDialog = null;
                        }
                        finish();
                    }
                });
            }
            // Back-press or outside-touch cancelling is only wired when cancelable; otherwise the
            // dialog closes through its buttons, each of which also calls finish.
            if (mIsCancelable) {
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (mDialog != null) {
                            mDialog.dismiss();
                            mDialog = null;
                        }
                        finish();
                    }
                });
            }
            if (mNeutralLabel != null) {
                builder.setNeutralButton(mNeutralLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The neutral button launches its intent before finishing; if no activity
                        // handles it, the error is logged and the popup still finishes, so the
                        // queue does not stall.
                        if (mNeutralIntent != null) {
                            try {
                                mContext.startActivity(mNeutralIntent);
                            } catch (ActivityNotFoundException e) {
                                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "No Activity found to handle Intent: " + mNeutralIntent.toString(), e);
                            }
                        }

                        if (mDialog != null) {
                            mDialog.dismiss();
                            mDialog = null;
                        }
                        finish();
                    }
                });
            }
            // Returns at once; the popup stays current until a button or cancel calls finish.
            builder.show();
        }
    }

    /**
     * Pending popups in insertion order; the head is removed when it is shown.
     */
    private final List<Popup> mQueue = new ArrayList<Popup>();
    private IPopupListener mListener;
    /**
     * Non-null only from showNextPopup until that popup calls finish.
     */
    private Popup mCurrentPopup;

    public PopupManager(final IPopupListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("unxpected null listener");
        }
        mListener = listener;
    }

    private void finishCurrentPopup(Popup p) {
        // Rejects a popup that is not the one currently shown, which includes a repeated finish
        // after the current popup was already cleared.
        if (p != mCurrentPopup) {
            throw new IllegalAccessError("Invalid popup instance");
        }
        mCurrentPopup = null;
        mListener.onPopupFinished();
    }

    /**
     * Only queues the popup; nothing is shown until showNextPopup, and the same popup may be
     * queued more than once.
     */
    public void addPopup(Popup p) {
        if (p == null) {
            throw new IllegalArgumentException("unxpected null popup");
        }
        mQueue.add(p);
    }

    public boolean isPopupShowing() {
        return mCurrentPopup != null;
    }

    public boolean hasPopupToShow() {
        // False while a popup is on screen even if others are queued, which keeps popups to one at
        // a time.
        return !isPopupShowing() && !mQueue.isEmpty();
    }

    public void showNextPopup() {
        if (!hasPopupToShow()) {
            // Throws IllegalAccessError, an Error rather than an Exception, so ordinary catch
            // blocks for exceptions won't trap it.
            throw new IllegalAccessError("showNextPopup invoked when there are no popups to show");
        }
        // The current popup is set before show so that a popup finishing during show still passes
        // the identity check.
        mCurrentPopup = mQueue.remove(0);
        mCurrentPopup.show();
    }
}
