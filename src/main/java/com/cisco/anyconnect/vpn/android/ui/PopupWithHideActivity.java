package com.cisco.anyconnect.vpn.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 * A popup with a title, a message, an OK button and a checkbox whose
 * state is stored as a user preference when the popup is acknowledged.
 */
public class PopupWithHideActivity extends Activity {
	private static final String ENTITY_NAME = "PopupWithHideActivity";
	
	private TextView mTitleView;
	private TextView mMessageView;
	private CheckBox mCheckbox;

	private String   mPreferenceKey;
	private Intent   mOnAckIntent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		// Read the popup contents from the launching intent
		String title   = intent.getStringExtra("title");
		String message = intent.getStringExtra("message");	
		mPreferenceKey = intent.getStringExtra("preference_key");
		mOnAckIntent   = intent.getParcelableExtra("on_ack");
		
		AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Showing Popup With Hide: title=" + title + " message= " + message 
				               + " hasIntent=" + (mOnAckIntent != null));
		
		// Title and message are both required. If either is missing, the activity closes before
		// any layout is set, so nothing is shown.
		if(title == null || message == null) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Title or message text was null, cannot show popup");
			finish();
			return;
		}
		
		// The key is required because the OK handler stores the checkbox state under it.
		if(mPreferenceKey == null) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Preference key is missing. Cannot show popup.");
			finish();
			return;
		}
		
		setContentView(R.layout.popup_with_hide_activity);
			
		// Initialize the title and message views
		mTitleView   = (TextView) getAndVerifyId(R.id.popup_with_hide_title);
		// getAndVerifyId has already raised a terminal error for a missing view. Returning here
		// leaves the OK button unhooked.
		if(mTitleView == null) {
			return;
		}
		mTitleView.setText(title);
		
		mMessageView = (TextView) getAndVerifyId(R.id.popup_with_hide_message);
		if(mMessageView == null) {
			return;
		}
		mMessageView.setText(message);
		
		mCheckbox    = (CheckBox) getAndVerifyId(R.id.popup_with_hide_checkbox);
		if(mCheckbox == null) {
			return;
		}
		
		// Make sure we can hook up the button
		Button btn = (Button) getAndVerifyId(R.id.btn_accept);
		if(btn == null) {
			return;
		}
		btn.setOnClickListener(mOkButtonListener);

	}
	
    /* 
	*******************************************************************************
	* Data Members
	*******************************************************************************
	*/
	
	/*
	* OnClick Listener for buttons
	*/
	private View.OnClickListener mOkButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The checkbox state is stored before the follow-up intent starts, so it is saved
			// whether or not an ack intent was supplied.
			Globals.SetUserPreference(PopupWithHideActivity.this, mPreferenceKey, mCheckbox.isChecked());
			launchAckIntent();
			finish();
		}
	};
	
	/**
	 * Function used to start an additional intent after an ACK
	 */
	private void launchAckIntent() {
		// The ack intent is optional. Without one, acknowledging only closes the popup.
		if(mOnAckIntent != null) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Launching finish Intent: action=" + mOnAckIntent.getAction());
			startActivity(mOnAckIntent);
			finish();
		}
	}
	
	/**
	 * Gets the ID from the UI level, and checks if it is null.
	 * 
	 * @param   resid  The resource ID of the desired UI element
	 * @return         Returns the View referenced in the UI, of the specific 
	 *                 UI element, or null after reporting a terminal error
	 *                 if it was not found.
	 */
	private View getAndVerifyId(int resid){
		
		View view = findViewById(resid);
		if(view == null) {
			Globals.OnTerminalError(this, UITranslator.getString(R.string.error_view_not_found));
		}
		
		 return(view);
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * A repeat launch delivered to this instance replaces the key and the ack intent, so OK
	 * applies to the latest request only. The views filled in onCreate are reused.
	 */
	@Override
	public void onNewIntent(Intent intent) {
			
		// Read the popup contents from the new intent
		String title   = intent.getStringExtra("title");
		String message = intent.getStringExtra("message");	
		mPreferenceKey = intent.getStringExtra("preference_key");
		mOnAckIntent   = intent.getParcelableExtra("on_ack");
		
		// The same checks as onCreate apply here. Failing them closes the popup that is already
		// showing.
		if(title == null || message == null) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Title or message text was null, cannot show popup");
			finish();
			return;
		}
		
		if(mPreferenceKey == null) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Preference key is missing. Cannot show popup.");
			finish();
			return;
		}
		
		// Update the title and message views
		mTitleView.setText(title);
		mMessageView.setText(message);
	}
}
