package com.cisco.anyconnect.vpn.android.ui.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 * A preference row that opens an OK/Cancel dialog when clicked. Subclasses hook in through
 * onCreateDialogView, onBindDialogView, onPrepareDialogBuilder and onDialogClosed, and get the
 * result on dismissal.
 */
public class AnyConnectDialogPreference extends AnyConnectPreference
                                           implements DialogInterface.OnClickListener,
                                                      DialogInterface.OnDismissListener,
                                                      AnyConnectPreference.AnyConnectPreferenceOnClickListener
{
    private AlertDialog.Builder mBuilder;
    private int                 mWhichButtonClicked;
    private int                 mDialogLayoutResId = 0;
    private Context             mContext;
    private boolean             mIsDialogShowing;

    public AnyConnectDialogPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        // Registers itself as its own click listener, so a click on the row reaches
        // onAnyConnectPreferenceClick below.
        SetAnyConnectPreferenceOnClickListener(this);
        mIsDialogShowing = false;
    }

    @Override
    public void UpdateFromPersistenceManager()
    {
        UpdateSummary();
    }
    
    public void setDialogLayoutResource(int dialogLayoutResId)
    {
        mDialogLayoutResId = dialogLayoutResId;
    }
    
    public int getDialogLayoutResource()
    {
        return mDialogLayoutResId;
    }

    /**
     * Called when a dialog button is clicked.
     * 
     * @param dialog The dialog that received the click.
     * @param which The button that was clicked: either {@link DialogInterface#BUTTON_POSITIVE} or {@link DialogInterface#BUTTON_NEGATIVE}.
     */
    public void onClick(DialogInterface dialog, int which)
    {
        // This only records the button. The result is acted on in onDismiss, which runs after a
        // button click and also after back-press or an outside touch.
        mWhichButtonClicked = which;
    }

    /**
     * Called when the dialog is dismissed and actions are ready to be performed.
     * 
     * @param dialog The {@link DialogInterface} that was dismissed.
     */
    public void onDismiss(DialogInterface dialog)
    {
        mIsDialogShowing = false;
        // Any dismissal not preceded by OK counts as negative, because showDialog resets the
        // recorded button first.
        onDialogClosed(mWhichButtonClicked == DialogInterface.BUTTON_POSITIVE);
        UpdateSummary();
    }
    
    
    public void onAnyConnectPreferenceClick(AnyConnectPreference pref)
    {
        // Make sure that only one of these dialogs is showing at a time.
        if(mIsDialogShowing == false)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, "AnyConnectDialogPreference", "Onclick");
            // Set before showing, so a second click while the dialog is open is ignored.
            mIsDialogShowing = true;
            showDialog(null);
        }
    }

    protected void showDialog(Bundle state)
    {
        // Reset before each showing, so an OK from an earlier dialog cannot carry over to one
        // closed with back.
        mWhichButtonClicked = DialogInterface.BUTTON_NEGATIVE;

        mBuilder = new AlertDialog.Builder(mContext);
        mBuilder.setTitle(GetTitle());        
        mBuilder.setPositiveButton(UITranslator.getString(R.string.ok), this);
        mBuilder.setNegativeButton(UITranslator.getString(R.string.cancel), this);

        View contentView = onCreateDialogView();
        if (contentView != null) {
            onBindDialogView(contentView);
            mBuilder.setView(contentView);
        }

        // Runs after the title, buttons and content view are set, so an override can replace any
        // of them.
        onPrepareDialogBuilder(mBuilder);

        Dialog dialog = mBuilder.create();
        // state is null when the dialog is opened by a click. Only a non-null bundle is restored
        // into the new dialog.
        if (state != null) {
            dialog.onRestoreInstanceState(state);
        }
        
        if(shouldShowSoftKeyboardOnDialogOpen())
        {
            setSoftKeyboard(dialog);
        }

        // Must be set before show(). onDismiss is what clears mIsDialogShowing, so without it no
        // later click would open the dialog again.
        dialog.setOnDismissListener(this);
        dialog.show();        
    }

    protected boolean shouldShowSoftKeyboardOnDialogOpen()
    {
        return false;
    }
    
    private void setSoftKeyboard(Dialog dialog)
    {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | 
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
    
    /**
     * Creates the content view for the dialog.
     *
     * @return The content View for the dialog.
     */
    protected View onCreateDialogView()
    {
        View view = null;
        
        // 0 means no layout was set, and the dialog then shows only the title and buttons.
        if (mDialogLayoutResId != 0)
        {
            LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent because the builder attaches it through setView.
            view = layoutInflater.inflate(mDialogLayoutResId, null);
        }
        
        return view;
    }

    /**
     * Binds views in the content View of the dialog to data.
     * 
     * @param view The content View of the dialog, if it is custom.
     */
    protected void onBindDialogView(View view)
    {
        // Do nothing.
    }

    /**
     * Prepares the dialog builder to be shown when the preference is clicked.
     * Use this to set custom properties on the dialog.
     * <p>
     * The title and buttons are set before this method is called.
     * 
     * @param builder The {@link AlertDialog.Builder} to be used to show the dialog.
     */
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        // Do nothing.
    }

    /**
     * Called when the dialog is dismissed.
     * 
     * @param positiveResult True if the positive button was clicked. If the dialog is
     *                          dismissed by other means, this is set to false.
     */
    protected void onDialogClosed(boolean positiveResult)
    {
        // Do nothing.
    }

}
