/*
 * Shows the current VPN profile text in a one-group expandable list and offers two tools, import
 * and delete, through the tool list given to the base class. onCreate activates the service
 * connection; once OnServiceConnected stores the service, getProfileContents fills the list and
 * enables the delete tool only when a profile exists. Import goes either through a file picker,
 * whose result returns via onActivityResult, or through a URI dialog that saves the last URI. Both
 * paths hand the work to a ProfileImporter, which reports back through ImportStartCB,
 * ImportAlertCB and ImportEndCB. Dialogs are kept in fields so clearPopups can close them on
 * import end and on destroy.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.ICertificateListener;
import com.cisco.anyconnect.vpn.android.service.IPromptHandler;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.helpers.uri.FileRetriever;
import com.cisco.anyconnect.vpn.android.service.helpers.uri.IImportOperationCB;
import com.cisco.anyconnect.vpn.android.service.helpers.uri.ProfileImporter;
import com.cisco.anyconnect.vpn.android.ui.helpers.BaseToolsActivity;
import com.cisco.anyconnect.vpn.android.ui.helpers.BasicExpandableListAdapter;
import com.cisco.anyconnect.vpn.android.ui.helpers.IToolOnClickCB;
import com.cisco.anyconnect.vpn.android.ui.helpers.ToolsAdapter;
import com.cisco.anyconnect.vpn.android.ui.preferences.LocalPersistenceManager;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

/*
* Profile management. Displays the current profile and allows
* importing a profile (from a file or a URI) or deleting it.
****************************************************************************/
public class ProfileManagementActivity extends BaseToolsActivity 
							           implements IImportOperationCB
{	
    /* 
	*******************************************************************************
	* Private Constants
	*******************************************************************************
	*/
	
	private static final String ENTITY_NAME = "ProfileManagmentActivity";
	/**
	 * Preference key for the last import URI the user entered; it is written in setImportURI and
	 * read back to prefill the URI dialog.
	 */
	private static final String CERT_IMPORT_URI_KEY = "uri_profile";
	
	/**
	 * A saved URI prefills the dialog only when it is longer than this, so "http" (4 chars) is not
	 * shown but "http:" (5 chars) is.
	 */
	private static final int    MIN_URI_LEN = 4;
	
	/*
	* Truncate very large profile XMLs for display to user
	*/
	private static final int    MAX_DISPLAY_PROFILE_SIZE = 50000;
	
	/**
	 * Single group key for the expandable list; updateProfileView maps it to the profile text, and
	 * getStringResource supplies the group header.
	 */
	private enum ProfileContentItem implements BasicExpandableListAdapter.ExpandableListItem {
		PROFILE_CONTENT (R.string.profile_contents_header);
		
		private final int mStringResource;
		ProfileContentItem(int stringResource) {
			mStringResource = stringResource;
		}
		
		@Override
		public int getStringResource() {
			return mStringResource;
		}
	}
	
    /* 
	*******************************************************************************
	* Static Variables
	*******************************************************************************
	*/  
	
	// Intent request codes
	private static final int PROFILE_URI_IMPORT_REQUEST_ID         = 5;
	/**
	 * File import is the only request code onActivityResult acts on; it is passed to
	 * startActivityForResult when the user picks the file option.
	 */
	private static final int PROFILE_FILE_IMPORT_REQUEST_ID        = 6;
	/**
	 * Also used as the delete tool's id, so getProfileContents can enable or disable that tool
	 * through setToolEnabled.
	 */
	private static final int PROFILE_DELETE_REQUEST_ID             = 7;
	

	
    /* 
	*******************************************************************************
	* Data Members
	*******************************************************************************
	*/
	
	private boolean mExitInProgress = false;
	/**
	 * The list view and its adapter are set only when onCreate finds the view; updateProfileView
	 * writes through mAdapter.
	 */
	private ExpandableListView mExpandableProfile;
	private BasicExpandableListAdapter mAdapter;

	
    // Remote Service Objects
    private IVpnService        mVpnService;
    
    // Object associated with alert popups.  There can be one 
    // alert popup at a time per activity.  These are stored here
    // so that they can be cleaned up correctly
    private AlertDialog mDialog;        
    /**
     * Kept so clearPopups can cancel the URI dialog and dismiss the import spinner.
     */
    private AlertDialog mUriImportDialog;
    private ProgressDialog mSpinner;
    
    // Stores the last import URI
    private LocalPersistenceManager mPersistMgr;
    /**
     * Current import URI: loaded from preferences when the URI dialog opens, replaced on OK, then
     * parsed by importProfileFromUri.
     */
    private String mImportURIStr;

    	
 	/*
	* Listener that is hooked up to the delete button
	*/
	private IToolOnClickCB mDeleteButtonListener = new IToolOnClickCB() {
		@Override
		public void onClick() {		
			
			// The service is set only after the connection callback runs, so an early tap just
			// logs and shows no dialog.
			if(mVpnService == null) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unexpected null VPNservice in delete handler");
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(ProfileManagementActivity.this);
				builder.setMessage(UITranslator.getString(R.string.profile_delete_confirm_message));
				builder.setTitle(UITranslator.getString(R.string.prompt_profile_delete_title));
				builder.setPositiveButton(UITranslator.getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
						// A false return or a RemoteException both end in a terminal error and
						// return before the success toast and refresh.
						boolean stat = mVpnService.DeleteCurrentProfile();
						if(!stat){
							dialog.dismiss();
							AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "could not delete the profile");
							Globals.OnTerminalError(ProfileManagementActivity.this,
									                UITranslator.getString(R.string.could_not_delete_profile));
							return;
						}
						} catch (RemoteException ex) {
							dialog.dismiss();
							AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "remote exception thrown trying to get profile contents");
							Globals.OnTerminalError(ProfileManagementActivity.this,
									                UITranslator.getString(R.string.could_not_get_profile_contents));
							return;}
					
						// On success the list is reloaded; with no profile left,
						// getProfileContents shows the no-profile text and disables the delete
						// tool, and group 0 is then expanded.
						dialog.dismiss();
						Toast.makeText(ProfileManagementActivity.this,  UITranslator.getString(R.string.delete_profile_success), Toast.LENGTH_SHORT).show();
						/*
						 *update the form
						 */
						getProfileContents();
						
						// expand the group by default
						mExpandableProfile.expandGroup(0);
						
					}});				
				builder.setNegativeButton(UITranslator.getString(R.string.no), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}});				
				builder.show();
			}
		}
	};
	/*
	* Listener that is hooked up to the import button
	*/
	private IToolOnClickCB mImportButtonListener = new IToolOnClickCB() {
		@Override
		public void onClick() {
			
			if(mVpnService == null) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unexpected null VPNservice in delete handler");
			} else {
			
				// The order of items matters: index 0 opens the file picker and index 1 the URI
				// dialog, matching the switch below.
				final CharSequence[] items = { 
						UITranslator.getString(R.string.profile_import_popup_filesystem), 
						UITranslator.getString(R.string.profile_import_popup_uri)};

				AlertDialog.Builder builder = new AlertDialog.Builder(ProfileManagementActivity.this);
				builder.setTitle(UITranslator.getString(R.string.profile_import_profile_popup_title));
				
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						switch(item) {
						case 0: 
							// The picker is started by intent action with an instruction text
							// extra; its result comes back to onActivityResult under the file
							// import code.
							Intent intent = new Intent("com.cisco.anyconnect.vpn.android.FILE_PICKER_SHOW_INTENT");
					        Bundle extras = new Bundle();
					        String title = UITranslator.getString(R.string.profile_picker_instruction_text);
					        extras.putString("INSTRUCTION_TEXT", title);
					        intent.putExtras(extras);
					        startActivityForResult(intent, PROFILE_FILE_IMPORT_REQUEST_ID);
							break;
							
						case 1:
							importURIpopup();
							break;
						}
					}
				});
			
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	};
	
	private void importURIpopup()
	{
		// Inflated with no parent because the dialog builder attaches the view with setView.
		View uriEntryView = this.getLayoutInflater().inflate(R.layout.uri_import_popup_edittext, null);
		
		AlertDialog.Builder DialogBuilder = new AlertDialog.Builder(this);
		
		DialogBuilder.setTitle(R.string.profile_uri_import_uri_label);
		DialogBuilder.setView(uriEntryView);
	
		final EditText uriStringTV = (EditText)uriEntryView.findViewById(R.id.url);
		
		// retrieve the previous value, if there is one
		mImportURIStr = mPersistMgr.GetStringProperty(CERT_IMPORT_URI_KEY,"");
				
		// An empty default or a short saved value leaves the field blank.
		if(mImportURIStr!=null && MIN_URI_LEN < mImportURIStr.length())
			uriStringTV.setText(mImportURIStr);

		/*
		* OK button, imports from the entered URI
		*/
		DialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// The text is passed on unchecked; setImportURI rejects an empty string.
				if(uriStringTV.getText() != null){
					setImportURI(uriStringTV.getText().toString());
				}
			}
		});
		
		/*
		* Cancel button
		*/
		DialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		
		// Stored so clearPopups can cancel it if the activity is destroyed while it is open.
		mUriImportDialog = DialogBuilder.create();
		mUriImportDialog.show();
	}
	
	/**
	 * An empty string only raises an error popup and stores nothing. Otherwise the URI is saved
	 * before it is parsed, so a value that then fails to parse is still offered next time.
	 */
	private void setImportURI(String uriString){	
		if(uriString == null || uriString.length() == 0){
			Globals.PopupError(this, UITranslator.getString(R.string.profile_uri_import_invalid_profile_uri));

			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null or empty URL");
		}
		else{
			mImportURIStr = uriString;
			
			//store in persistant storage
			mPersistMgr.SetStringProperty(CERT_IMPORT_URI_KEY, mImportURIStr);
			
			importProfileFromUri();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	 final protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onActivityResult");
		/**
		* Only handle results that are OK
		*/

		if(Activity.RESULT_OK != resultCode){
			// Cancelled or failed picker results are ignored.
			return;
		}
		
		// Only the file picker result is handled; any other request code returns.
		switch(requestCode) {
		case PROFILE_FILE_IMPORT_REQUEST_ID:
			importProfileFromFile(data);
			break;

		default:
			return;
		}		
	}
		

	/**
	 * Reads the profile text from the service and shows it. Null or empty text disables the delete
	 * tool on the tool adapter and shows the no-profile message. Text over the limit is shown as
	 * the truncation notice, a blank line and the first 50000 chars, so a 60000-char profile shows
	 * 50000 of them. A RemoteException is a terminal error; an IndexOutOfBoundsException is only
	 * logged.
	 */
	private void getProfileContents() {
		
		if(mVpnService == null) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unexpected null VPNservice in getProfileContents");
			Globals.OnTerminalError(ProfileManagementActivity.this, UITranslator.getString(R.string.failed_to_connect_to_service));
			return;
		}
		
		try {
			String profileContents = mVpnService.GetCurrentProfileContents();
			
			if(profileContents == null || profileContents.equals("")){
				this.getAdapter().setToolEnabled(PROFILE_DELETE_REQUEST_ID, false);
				updateProfileView(UITranslator.getString(R.string.no_profiles_on_device));
			}else{
				this.getAdapter().setToolEnabled(PROFILE_DELETE_REQUEST_ID, true);
				if(profileContents.length() > MAX_DISPLAY_PROFILE_SIZE) {
					 /*
					  *  truncate very large profile XMLs for display to user
					  */
					updateProfileView(UITranslator.getString(R.string.truncate_large_profile) + "\n\n" +
							         profileContents.substring(0, MAX_DISPLAY_PROFILE_SIZE));
					AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Profile Too Large, truncated before displaying");
				} else {
					updateProfileView(profileContents);
				}
			}		
		} catch (RemoteException ex) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "remote exception thrown trying to get profile contents");
			Globals.OnTerminalError(ProfileManagementActivity.this,
					                UITranslator.getString(R.string.could_not_get_profile_contents));
		} catch (IndexOutOfBoundsException ie) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
					                "large profile truncation error"+ ie.toString());
		}
	}
	
	/**
	 * Takes the chosen path from the PICKED_FILE extra. A null path goes through exitActivity with
	 * a false result, which raises a terminal error; otherwise the importer runs with the file
	 * scheme and reports back through this activity's callbacks.
	 */
	private void importProfileFromFile(Intent data) {

		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "handleCertFileLocationResult");
		
		String file = data.getStringExtra("PICKED_FILE");

		if(file == null) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "null file returned from FilePickerActivity");
			exitActivity(false, UITranslator.getString(R.string.no_profile_file_selected));
			return;   	
		}

		ProfileImporter importer = new ProfileImporter(this, getBaseContext(), mVpnService);
		importer.processImport(file, FileRetriever.SupportedURISchemes.file);
	}
	
	
	/**
	 * Parses the stored URI and checks its scheme before importing. A parse failure or an
	 * unsupported scheme shows the same invalid-URI popup. The scheme is lowercased with Locale.US
	 * so valueOf gets the lowercase constant name, as in file; for example "HTTPS" becomes
	 * "https".
	 */
	private void importProfileFromUri() {
		
		URI uri;
		try {
			uri = new URI(mImportURIStr);
		} catch (URISyntaxException e) {
			Globals.PopupError(this, UITranslator.getString(R.string.profile_uri_import_invalid_profile_uri));
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid URI specified.", e);
			return;
		}
		
		String schemeString = uri.getScheme();
	
		if (!FileRetriever.SupportedURISchemes.isValid(schemeString)) {
			Globals.PopupError(this, UITranslator.getString(R.string.profile_uri_import_invalid_profile_uri));
		} else {
			ProfileImporter importer = new ProfileImporter(this, getBaseContext(), mVpnService);
			importer.processImport(mImportURIStr, FileRetriever.SupportedURISchemes.valueOf(schemeString.toLowerCase(Locale.US)));
		}
	}
    
	/**
	 * Runs on the UI thread, and mExitInProgress lets only the first call act. With a message, a
	 * true result shows a toast and finishes, while a false result raises a terminal error; with
	 * no message it just finishes.
	 */
	private void exitActivity(final boolean result, final String msg) {
    	AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "exitActivity");
    	/*
    	 * Post this to the UI thread
    	 */
    	this.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			if(!mExitInProgress) {
					mExitInProgress = true;
					if(msg != null) {
						if(result) {
				        	Toast.makeText(ProfileManagementActivity.this, msg, Toast.LENGTH_SHORT).show();
							finish();
						} else {
							Globals.OnTerminalError(ProfileManagementActivity.this, msg);
						}
					} else {
						finish();
					}
				}
    		}
    	});
    }
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCreate()");
        // The layout resource is set before super.onCreate runs.
        setLayoutResource(R.layout.profile_management_activity);
        super.onCreate(savedInstanceState);
            
        // to store last import URL
        mPersistMgr = new LocalPersistenceManager(getSharedPreferences("UserPreferences", 0));
              
        // Hook up the UI elements
        boolean stat = mVPNServiceConnection.Activate();
        // If the service cannot be bound, a terminal error is raised and the list view and adapter
        // are never set up.
        if(!stat) {
        	Globals.OnTerminalError(this,UITranslator.getString(R.string.failed_to_connect_to_service));
        	return;
        }
        
  
        LinearLayout ll = (LinearLayout)findViewById(R.id.ll_expandable_main_container);
        ll.setBackgroundColor(Color.TRANSPARENT);
        mExpandableProfile = (ExpandableListView)findViewById(R.id.elv_content);
        
        // A missing list view is a terminal error and no adapter is created.
        if(mExpandableProfile == null) {
        	Globals.OnTerminalError(this,UITranslator.getString(R.string.error_view_not_found));;
        	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "failed to get expandable list view");
        }else{
        	// initialize the expandable list adapter
            mAdapter = new BasicExpandableListAdapter(this);           
        	mExpandableProfile.setAdapter(mAdapter);
        	
        	// disables cache to enable scrolling
        	mExpandableProfile.setScrollingCacheEnabled(false);
        }
	}   
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Releases the service connection, then closes any dialog still open.
    	mVPNServiceConnection.Deactivate();
    	
    	// Clean up any open popups
    	clearPopups();
    }
    
    /**
     * Cancels the alert and URI dialogs and dismisses the spinner; ImportEndCB also calls it,
     * which is how the spinner is removed after an import.
     */
    private void clearPopups() {
    	AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "clearPopups");
    	if(mDialog != null)
    		mDialog.cancel();

    	if(mUriImportDialog != null)
    		mUriImportDialog.cancel();
    	    	
    	if(mSpinner != null) {
    		mSpinner.dismiss();
    	}
    }
    
    /**
     * Builds the two tools, import with id 5 and delete with id 7; each click goes to the matching
     * listener field above.
     */
    @Override
	protected LinkedList<ToolsAdapter.Tool> initializeToolList() {
		LinkedList<ToolsAdapter.Tool> tools = new LinkedList<ToolsAdapter.Tool>();
		
        Bundle extras = new Bundle();
        String title = UITranslator.getString(R.string.profile_picker_instruction_text);
        extras.putString("INSTRUCTION_TEXT", title);
		
        // Import a profile
		tools.add( new ToolsAdapter.Tool(UITranslator.getString(R.string.tool_profile_import_name),
				            UITranslator.getString(R.string.tool_profile_import_description),
				            PROFILE_URI_IMPORT_REQUEST_ID,
				            mImportButtonListener,
				            null));
		
		// Delete a profile
		tools.add( new ToolsAdapter.Tool(UITranslator.getString(R.string.tool_delete_profile_name),
			                UITranslator.getString(R.string.tool_delete_profile_description),
			                PROFILE_DELETE_REQUEST_ID,
			                mDeleteButtonListener,
			                null));
				
		return tools;
	}
       
    /*
    * Respond to the importStart event
    */
	@Override
	public void ImportStartCB(String message) {
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "ImportStartCB");
		
		// Shows an indeterminate progress dialog with the importer's message; it stays open until
		// clearPopups dismisses it.
		mSpinner = ProgressDialog.show(this, null, message, true);
	}

	/*
	* Respond to the ImportEnd event
	*/
	@Override
	public void ImportEndCB(boolean success, final String message, Map<String, Object> dataMap) {
		// The importer's result is handled on the UI thread: popups and the spinner are closed and
		// the list is reloaded before any message is shown.
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "ImportEndCB");
		
		final boolean success_final = success;
		this.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				clearPopups();
				
				
				 // first update the UI
				getProfileContents();
				
				// With no message, only the refresh happens. Success shows a toast and expands the
				// group; failure shows an error popup.
				if(message != null) {
					if(success_final) {
			        	Toast.makeText(ProfileManagementActivity.this, message, Toast.LENGTH_SHORT).show();
			        	
			        	// expand the group by default
						mExpandableProfile.expandGroup(0);
			        	
					} else {
						Globals.PopupError(ProfileManagementActivity.this, message);
					}
				}
			}
		});
	}
	
	
	/**
	 * Shows a yes/no question from the importer that cannot be cancelled, so one of its two
	 * handlers always runs. It is stored in mDialog so clearPopups can close it.
	 */
	@Override
	public void ImportAlertCB(final String alertText, final DialogInterface.OnClickListener positiveResponseHandler,
			                  final DialogInterface.OnClickListener negativeResponseHandler) {
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "ImportAlertCB");
		
		final Activity parentActivity = this;
		

		this.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
				builder.setMessage(alertText)
				       .setCancelable(false)
				       .setPositiveButton(UITranslator.getString(R.string.yes), positiveResponseHandler)
				       .setNegativeButton(UITranslator.getString(R.string.no), negativeResponseHandler);
				AlertDialog alert = builder.create();
				mDialog = alert;
				mDialog.show();
			}
		});
	}
	
	/**
	 * This and the four register/unregister methods below are callbacks the profile import here
	 * does not expect; each only logs an error, and the register ones return false.
	 */
	@Override
	public void LaunchActivityOrService(Intent intent, boolean service) {
		AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
		                       "LaunchActivityOrService called unexpectedly");
	}

	@Override
	public boolean RegisterPromptHandler(IPromptHandler iCB) {
		AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
		                       "RegisterPromptHandler called unexpectedly");
		return(false);
	}

	@Override
	public boolean UnregisterPromptHandler() {
		AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
		                       "UnregisterPromptHandler called unexpectedly");
		return(false);
	}

	@Override
	public boolean RegisterCertificateListener(ICertificateListener iCB) {
		AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
		                       "RegisterCertificateListener called unexpectedly");
		return(false);
	}

	@Override
	public boolean UnregisterCertificateListener(ICertificateListener iCB) {
		AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
		                       "UnregisterCertificateListener called unexpectedly");
		return(false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
			
		// The first load happens in OnServiceConnected; on later resumes the service is already
		// set and the list is reloaded, for example after returning from the file picker.
		if (mVpnService != null) {
			getProfileContents();
		}
	}
    
    /**
     * Replaces the adapter contents with a map holding just the one profile entry.
     */
    void updateProfileView( String profileContents ) {
    	Map<BasicExpandableListAdapter.ExpandableListItem, String> contents = new HashMap<BasicExpandableListAdapter.ExpandableListItem, String>();
    	contents.put(ProfileContentItem.PROFILE_CONTENT, profileContents);
    	mAdapter.update(contents);	
	       	
    }
    
    /**
     * Created with the activity so onCreate can activate it and onDestroy deactivate it; its
     * callbacks hand the bound service to this activity.
     */
    private final ServiceConnectionManager mVPNServiceConnection = new ServiceConnectionManager(new ServiceConnectionCB(this) {
		
		@Override
		public void OnServiceConnected(IVpnService vpnService) {
			AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "ServiceConnectionManager.OnServiceConnected");
		   
	       
			// Stored before getProfileContents, which reports a terminal error when the service is
			// null.
			mVpnService = vpnService;
   
			// display the current profile
			getProfileContents();
	        
		}

		@Override
		public void OnServiceWillDisconnect(IVpnService vpnService,
				boolean isForcedShutdown, String shutdownMsg) {
			// Only logs; mVpnService keeps its reference after this call.
			AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "OnServiceWillDisconnect");
			
		}
	});
}
