package com.cisco.anyconnect.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.ConnectPromptInfoParcel;
import com.cisco.anyconnect.vpn.android.ui.Globals;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.PromptEntry;
import com.cisco.anyconnect.vpn.android.R;

/**
 * Dialog fragment that displays a user agreement banner and reports whether the user
 * accepted or declined it.
 */
public class UserAgreementFragment extends DialogFragment {

    /** This entity name used for debug logging purposes */
    private static final String ENTITY_NAME = "UserAgreementFragment";
	
	/** Boolean telling whether the banner text is meant to be displayed by itself as HTML or not. */
	static final String BANNER_IS_HTML = "com.cisco.anyconnect.ui.BANNER_IS_HTML";

	/** Tells whether the 'banner text' prompt should be flagged to indicate HTML content or not */
	private boolean mBannerIsHtml = false;

	/** Control to display the banner message */
	private TextView mTV_banner;
	
    /** Inflater for the dialog views */
	private LayoutInflater mInflater;
	
	/** reference to the vertical (top to bottom) layout that contains all the credential control sub layouts */
	private LinearLayout mLinearLayout;
	
	/** Container layout holding the scroll view with all the dialog views */
	private LinearLayout mCredentialContainer;

	/** The connection prompt to display */
	private ConnectPromptInfoParcel mPromptInfo;
	
	/**
	 * Set only through setCallback and not saved with instance state. onUserSubmit dereferences it
	 * without a null check.
	 */
	private UserAgreementCallback mCallbackHandler;
	
	public interface UserAgreementCallback 
	{
		void OnUserAgreementSubmit(ConnectPromptInfoParcel filledOutPromptInfo, boolean response);
	}
	
    /**
     * Listener used to handle the results of various button clicks within the prompt dialog.
     */
    private DialogInterface.OnClickListener buttonOkListen = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        	onUserSubmit(true);
        }
    };
        
    private DialogInterface.OnClickListener buttonCancelListen = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        	onUserSubmit(false);
        }
    }; 
    
    /**
     * The broadcast goes out before the callback, because the callback may finish the activity.
     * Only receivers holding the given permission get the broadcast.
     */
    private void onUserSubmit(boolean accept)
    { 
   		final Intent bi = new Intent("com.cisco.anyconnect.vpn.android.EULA_ACTION");
   		bi.putExtra("eula_accept", accept);
   		getActivity().sendBroadcast(bi, "com.cisco.anyconnect.vpn.android.permission.INTERNAL_VPN_STATE");
    	mCallbackHandler.OnUserAgreementSubmit(mPromptInfo, accept);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCreate");
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
    	// Together with setCanceledOnTouchOutside(false) below, this means only the two buttons
    	// can close the dialog.
    	setCancelable(false);
    	
        // Precedence: saved state overrides the arguments. The launching activity's intent extras
        // are read only when neither of the other two supplies a prompt.
        Bundle args = getArguments();
        if (args != null) {
            mPromptInfo = args.getParcelable("com.cisco.anyconnect.ui.AUTHENTICATION_SHOW_KEY_USER_AGREEMENT");
            mBannerIsHtml = args.getBoolean(BANNER_IS_HTML, false);
        }
    	
    	/// populate the dialog using data from the arguments or the calling activity's intent
		// or restore the dialog from state data
		if (savedInstanceState != null) {
			mPromptInfo = (ConnectPromptInfoParcel)savedInstanceState.getParcelable("com.cisco.anyconnect.ui.AUTHENTICATION_SHOW_KEY_USER_AGREEMENT");
			mBannerIsHtml = savedInstanceState.getBoolean(BANNER_IS_HTML, false);
		} else if (mPromptInfo == null) {
			Intent intent = getActivity().getIntent();
			Bundle b = intent.getExtras();
			mPromptInfo = (ConnectPromptInfoParcel)b.getParcelable("com.cisco.anyconnect.ui.AUTHENTICATION_SHOW_KEY_USER_AGREEMENT");
			mBannerIsHtml = b.getBoolean(BANNER_IS_HTML, false);
		}
    	
		mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCredentialContainer = (LinearLayout)mInflater.inflate(R.layout.credential_container, null);

		mTV_banner = (TextView)mInflater.inflate(R.layout.credential_banner, null);
		
		/// create the 1st 'inner' scroll view (vertical) and add it to the container layout
		View credential_scroll_parent = mInflater.inflate(
				R.layout.credential_scroll, mCredentialContainer);
		
		/// get reference to the created scroll view
		ScrollView sv = (ScrollView)credential_scroll_parent.findViewById(R.id.credential_scroll);
		if (null == sv) {
			Globals.OnTerminalError(getActivity(), UITranslator
					.getString(R.string.error_view_not_found));
		} else {

			/// create the dialog window
			/// (top to bottom vertical/linear layout)
			/// and add it to the scroll view
			View credential_layout_parent = mInflater
					.inflate(R.layout.credential_layout, sv);
			/// ..get a reference to the parent linear vertical layout
			mLinearLayout = (LinearLayout) credential_layout_parent
					.findViewById(R.id.credential_layout);

			if ((null == mLinearLayout) || (null == sv)) {
				Globals.OnTerminalError(getActivity(), UITranslator
						.getString(R.string.error_view_not_found));
			} else {
				View  view = genDialog(mPromptInfo);
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity()).setView(view).setTitle(R.string.app_name);
				// A null label falls back to the translated OK or Cancel text.
				dialogBuilder.setPositiveButton(
					mPromptInfo.submitButtonName == null ? UITranslator.getString(R.string.ok) : mPromptInfo.submitButtonName,
					buttonOkListen);
				dialogBuilder.setNegativeButton(
					mPromptInfo.cancelButtonLabel == null ? UITranslator.getString(R.string.cancel) : mPromptInfo.cancelButtonLabel,
					buttonCancelListen);
				
				final AlertDialog dialog = dialogBuilder.create();
				dialog.setCanceledOnTouchOutside(false);
				return dialog;
			}
		}
		// Reached only after a terminal error has been reported for a missing view.
		return null;
    }
 
    /**
	 * Called when the fragment's view is being destroyed.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
    
	/**
	 * Called by the engine to gather the data that needs to be saved to
	 * recreate the dialog if necessary.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
        // The prompt and HTML flag are stored so the dialog can be rebuilt after recreation.
        // onCreateDialog reads them back under the same keys.
        savedInstanceState.putParcelable("com.cisco.anyconnect.ui.AUTHENTICATION_SHOW_KEY_USER_AGREEMENT", mPromptInfo);
        savedInstanceState.putBoolean(BANNER_IS_HTML, mBannerIsHtml);
	}

	/**
	 * genDialog()
	 * 
	 * Programmatically construct views to populate our credential container
	 * with static and dynamically-constructed views.
	 *
	 * @param connectPrompt the prompt to display
	 * 
	 * @return a View containing the layout we wish to display
	 * 
	 */
	private View genDialog(ConnectPromptInfoParcel connectPrompt) 
	{
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "genDialog");
		// This reassignment also replaces whatever the caller had already stored in mPromptInfo.
		mPromptInfo = connectPrompt;

		// Clear all views from the linearview group
		mLinearLayout.removeAllViews();

		// create the section title
		View promptMessage = mInflater.inflate(R.layout.credential_header, null);
		if (promptMessage != null) {
			TextView tv_promptMessage = (TextView) promptMessage.findViewById(R.id.tv_header);
			if (null != tv_promptMessage) {
				tv_promptMessage.setText(mPromptInfo.message);
				// Add title to the parent vertical layout
				mLinearLayout.addView(promptMessage);
			}
		}
		
		// start the data-driven buildout of the remaining page
		for (int i = 0; i < mPromptInfo.entries.length; i++) {

			PromptEntry entry = mPromptInfo.entries[i];

			// Hidden entries produce no view at all.
			if (false == entry.isVisible) {
				continue;
			}
			
			// ----------------------------------------------------------
			// add banner
			// ----------------------------------------------------------
			if (entry.type == PromptEntry.PromptType.Prompt_Banner) {

				// Every banner entry writes into the same TextView, so the last visible banner
				// wins.
				TextView tv_banner = (TextView) mTV_banner.findViewById(R.id.tv_banner);

				if (null == tv_banner) {
					Globals.OnTerminalError(getActivity(),UITranslator
							.getString(R.string.error_view_not_found));
					return null;
					
				} else if (null != tv_banner) {
					AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Banner is html: " + mBannerIsHtml + "\n\n" + entry.value);
					if (mBannerIsHtml) {
						// LinkMovementMethod makes the links in the HTML clickable.
						tv_banner.setText(Html.fromHtml(entry.value), TextView.BufferType.SPANNABLE);
						tv_banner.setMovementMethod(LinkMovementMethod.getInstance());
					} else {
						tv_banner.setAutoLinkMask(Linkify.ALL); // auto-detect linkable text
						tv_banner.setText(entry.value);
					}
				}
				
			} else {
				// we have received an unknown type of prompt
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected prompt type received: " + entry.type.toString());
			}
		}

		// set the banner label -- selectable HTML text
		mLinearLayout.addView(mTV_banner);
		
		// This returns the outer container, which holds the scroll view and the layout inside it.
		// The banner view is added even when no banner entry was visible, in which case it shows
		// no text.
		return mCredentialContainer;
	}
	
	public void setCallback(UserAgreementCallback callback) { 
    	mCallbackHandler = callback;
    }
}
