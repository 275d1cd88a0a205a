/*
 * Shows the advanced IPsec and certificate settings of one VPN connection, received in the intent
 * extra "VpnConnection", and hands the edited connection back to the caller. onCreate wraps the
 * connection in a ConnectionPreferences store, inflates the preference views from XML into a
 * container, fills the auth-mode list and wires the button bar. Each change to that store reruns
 * enforceState, which enables, disables and relabels the IPsec flag, auth mode and IKE identity
 * entries. The OK button and the back key both run validate first, and they finish with RESULT_OK
 * and the connection only when it passes; Cancel finishes without setting a result. A one-entry
 * options menu opens a help screen built from translated HTML fragments.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.ConnectionType;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.android.ui.helpers.ActivityChangeListener;
import com.cisco.anyconnect.vpn.android.ui.helpers.ConnectionPreferences;
import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectCertificatePreference;
import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectCheckboxPreference;
import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectEditTextPreference;
import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectListPreference;
import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectPreferenceManager;
import com.cisco.anyconnect.vpn.android.ui.view.ButtonBar;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.IPsecAuthMode;

/**
 * The preferences activity for the connection being edited.
 */
public class AdvancedConnectionEditorActivity extends ACActivity 
{
    private static final String      ENTITY_NAME = "AdvancedConnectionEditorActivity";
	
	/**
	 * Preference store built over mConnection in onCreate; the preference manager reads and writes
	 * through it, and the change listener below is registered on it.
	 */
	private ConnectionPreferences    mPreferences;
    private AnyConnectPreferenceManager   mPreferenceMgr;
    /**
     * Held in a field rather than created inline at registration, so the listener object stays
     * reachable for as long as the activity holds it.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mAdvancedPrefListener;
    
    /**
     * The connection that is being edited.
     */
    private VpnConnection         mConnection;
    
    /**
     * Each time the window regains focus, pending changes are applied through the shared change
     * listener, for example after returning from a child activity or dialog.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) 
    { 
        if (hasFocus) 
        {
            // Apply the change to all textboxes.
        	mChangeListener.ApplyChanges();
        }
    }
    
    /**
     * Override the back button press and try validating the input before transitioning to the 
     * calling activity.
     */
    @Override
    public void onBackPressed()
    {
    	// super.onBackPressed is never called, so when validation fails the back key leaves the
    	// user on this screen with the error popup showing.
    	boolean stat = validate();
    
    	if (stat)
    	{
    		Intent i = new Intent();
    		// The connection goes back as a Parcelable under the same key it arrived with, so the
    		// caller can read it the same way it sent it.
    		i.putExtra("VpnConnection", (Parcelable) mConnection);
    		setResult(RESULT_OK,i);
    		finish();
    	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	// Assigned before super.onCreate and before any early return, so onDestroy can always call
    	// Destroy on it, even when the activity finishes at once because no connection was passed.
    	mChangeListener = new ActivityChangeListener(this);
    	
        super.onCreate(savedInstanceState);

        // According to the docs, this can return null - however note that this
        // is to get the custom data out.  If there is no intent...we can't do anything.
        mConnection = getIntent().getParcelableExtra("VpnConnection");
        
        if (mConnection == null)
        {
        	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "error: null connection passed to this activity");
            finish();
            return;
        }
        
        // Any key change in the connection store, whichever preference made it, triggers a full
        // re-evaluation of which IPsec inputs are enabled and what their summaries say.
        mAdvancedPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener()
        {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) 
			{
				enforceState();
			}
        	
        };

        // The LOCAL persistence type makes the inflated preferences persist into this
        // connection-backed store.
        mPreferences = new ConnectionPreferences(mConnection);
        mPreferenceMgr = new AnyConnectPreferenceManager();
        mPreferenceMgr.SetPersistenceManager(AnyConnectPreferenceManager.PersistenceType.LOCAL, mPreferences);
        // Registered before the views are inflated, so writes made during inflation also reach
        // enforceState.
        mPreferences.registerOnSharedPreferenceChangeListener(mAdvancedPrefListener);
        
        setContentView(R.layout.advanced_connection_editor);
        
        LinearLayout prefContainer = (LinearLayout) findViewById(R.id.advanced_connection_editor_ll_list_container);
        // Cleared before the inflated preference view is added, so the container ends up holding
        // only that one child.
        prefContainer.removeAllViews();
        
        View prefs = mPreferenceMgr.InflatePreferencesFromXml(this, R.xml.advanced_connection_editor_preferences);
        
        // Inflation failure is reported as a terminal error; none of the preference setup, header
        // text or buttons below is done in that case.
        if ( prefs == null )
        {
        	Globals.OnTerminalError(this, UITranslator.getString(R.string.preferences_could_not_be_inflated));
        }
        else
        {
            prefContainer.addView(prefs);
            
            AnyConnectCertificatePreference certPref  = (AnyConnectCertificatePreference)mPreferenceMgr.findPreference("cert_summary");
            AnyConnectListPreference authenticationPref  = (AnyConnectListPreference)mPreferenceMgr.findPreference("ipsec_auth_mode");
        
            // When either preference is missing, enforceState is not run and setUpButtons is
            // skipped, so the OK and Cancel buttons get no click listeners; only the back key can
            // leave the screen.
            if ((certPref != null) && (authenticationPref != null))
            {
            	certPref.SetParentActivity(this);
            	
        		// Entries, entry values and descriptions all use the same strings. The stored
        		// value is therefore the mode's display string, which is what enforceState
        		// compares against IPsecAuthMode.toString().
        		authenticationPref.setEntries(IPsecAuthMode.getAvailableStringValues());
            	authenticationPref.setEntryValues(IPsecAuthMode.getAvailableStringValues());
            	authenticationPref.setEntryDescriptions(IPsecAuthMode.getAvailableStringValues());
            	
            	enforceState();
            	
                TextView profileHeaderText = (TextView)findViewById(R.id.advanced_connection_editor_tv_profile_imported_header);
                
                // An MDM import wins over a profile import for the header message: a connection
                // that is both shows the MDM text.
                if (ConnectionType.Profile_Imported == mConnection.GetType() || mConnection.IsMDMImported())
                {
                	if (mConnection.IsMDMImported())
                	{
                		profileHeaderText.setText(UITranslator.getString(R.string.cannot_modify_mdm_imported));
                	}
                	else
                	{
                		profileHeaderText.setText(UITranslator.getString(R.string.cannot_modify_profile_imported_connections));
                	}
                    profileHeaderText.setVisibility(View.VISIBLE);
                }
                else
                {
                    profileHeaderText.setVisibility(View.GONE);
                }
                
                setUpButtons();
            }
            else
            {
            	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unable to retrieve certPref or authenticationPref or ikePref or ipsecPref");
            }
        }
    }

    /**
     * Validates the user inputs before calling the finish() method to transition back to the connection editor.
     */
    private boolean validate()
    {
    	boolean valid = true;
    	
   		// Only the three EAP modes GTC, MD5 and MSCHAPv2 count here; any other mode passes without
   		// an IKE identity.
   		boolean usingIPSECCred = mConnection.GetIPsecAuthMode().equals(IPsecAuthMode.USER_AUTH_IKE_EAP_GTC) 
    								|| mConnection.GetIPsecAuthMode().equals(IPsecAuthMode.USER_AUTH_IKE_EAP_MD5) 
    								|| mConnection.GetIPsecAuthMode().equals(IPsecAuthMode.USER_AUTH_IKE_EAP_MSCHAPv2);
   		
    	// An EAP auth mode over IPsec requires an IKE identity
    	if  ( usingIPSECCred && mConnection.GetIKEIdentity().equals("") && mConnection.GetIsIPsecUsed() )
    	{
   			// Example: mode USER_AUTH_IKE_EAP_MD5, IKE identity "" and IPsec in use gives this log
   			// line, a popup and a false result; with IPsec off, the same values pass.
   			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "connection failed validation: required ike identity is not present" );
   			Globals.PopupError(this, UITranslator.getString(R.string.vpn_connection_save_error_invalid_ike_identity));
   			valid = false;
    	}
    	
    	return valid;
    }
    
    private void setUpButtons()
    {
        ButtonBar buttonBar = (ButtonBar) findViewById(R.id.advanced_connection_editor_buttonbar);
        
        // OK repeats the back-key path: validate, then return the connection with RESULT_OK only
        // if it passed.
        buttonBar.setPositiveButtonOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	boolean status = validate();
            	
            	if (status)
            	{
            		Intent i = new Intent();
            		i.putExtra("VpnConnection", (Parcelable) mConnection);
            		setResult(RESULT_OK,i);
            		finish();
            	}
            }
        });
        
        // setResult is never called on this path, so the caller gets the activity's default result
        // and no connection extra.
        buttonBar.setNegativeButtonOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	// Finish the activity without fuss.
            	finish();
            }
        });
    }
    
    @Override
    protected void onDestroy()
    {
    	// Releases the change listener created in onCreate before the base class tears down.
    	mChangeListener.Destroy();
    	super.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	
        // Every result, whatever its request code, is passed to the certificate preference that
        // was given this activity through SetParentActivity; other request codes reach nowhere
        // else, since super is not called.
        AnyConnectCertificatePreference certPref  = (AnyConnectCertificatePreference)mPreferenceMgr.findPreference("cert_summary");
    	
    	if (certPref != null)
    	{
        	certPref.onActivityResult(requestCode, resultCode, data);
    	}
    }
       
    /**
     * enforces the state of the prefrences based on what had been previously set.
     */
    private void enforceState()
    {
        AnyConnectCheckboxPreference ipsecActivePref = (AnyConnectCheckboxPreference)mPreferenceMgr.findPreference("ipsec_active");
        AnyConnectEditTextPreference ikePref = (AnyConnectEditTextPreference)mPreferenceMgr.findPreference("ike_identity");
        AnyConnectListPreference authenticationPref  = (AnyConnectListPreference)mPreferenceMgr.findPreference("ipsec_auth_mode");
        
        if ((ipsecActivePref != null) && (ikePref != null) && (authenticationPref != null))
        {
        	// The summary is read before any change, and every placeholder comparison below uses
        	// this local copy rather than the preference's current summary.
        	String ikeSummary = (String)ikePref.GetSummary();
        	
        	boolean isIPsecActive = ipsecActivePref.getValue();
        	
        	String authMode = authenticationPref.getValue();
        	
        	// The auth-mode list shows its raw stored value as its summary, which is the same
        	// string used as its entry text.
        	authenticationPref.SetSummary(authMode);
        	
        	// This sets the placeholder on the preference and in the local ikeSummary, so the
        	// placeholder comparisons below also apply on this pass.
        	if (ikeSummary == null)
        	{
            	// A missing summary becomes the plain "not set" placeholder; the branches below
            	// may then upgrade it to the "required" form on the same pass.
            	ikeSummary = UITranslator.getString(R.string.not_set);
            	ikePref.SetSummary(ikeSummary);
        	}
        	
        	if (isIPsecActive == true)
        	{
        		// Allow the user to enter an auth mode.
        		authenticationPref.setEnabled(true);
        		
        		// This check uses the mode stored on the connection; the check on the list value
        		// below runs afterwards and sets the final enabled state of the IKE identity.
        		if ((IPsecAuthMode.USER_AUTH_IKE_EAP_ANYCONNECT == mConnection.GetIPsecAuthMode()) ||
        		   (IPsecAuthMode.USER_AUTH_IKE_RSA == mConnection.GetIPsecAuthMode()))
        		{
        			// Disable the ike identity.
        			ikePref.setEnabled(false);
        		}
        		else
        		{
        			// Enable the IKE identity.
        			ikePref.setEnabled(true);
        		}
        		
        		
        		// ANYCONNECT and RSA modes need no IKE identity. Every other mode, including the
        		// EAP modes that validate requires an identity for, leaves the field editable.
        		if ((IPsecAuthMode.USER_AUTH_IKE_EAP_ANYCONNECT.toString().equals(authMode)) || 
        			(IPsecAuthMode.USER_AUTH_IKE_RSA.toString().equals(authMode)))
        		{
        			// Disable the IKE identity because the user does not have to.
        			ikePref.setEnabled(false);
        			
        			// Make sure to update the summary
    				if (UITranslator.getString(R.string.not_set_required).equals(ikeSummary))
            		{
            			// Only the placeholder text is swapped; a real identity shown in the
            			// summary is left unchanged.
            			ikePref.SetSummary(UITranslator.getString(R.string.not_set));
            		}
        		}
        		else
        		{
        			// Enable the IKE identity because it may be needed in some cases.
        			ikePref.setEnabled(true);

        			// Make sure to update the summary
    				if (UITranslator.getString(R.string.not_set).equals(ikeSummary))
            		{
            			// Example: IPsec active, mode set to EAP_GTC and a summary of "not set"
            			// gives the "not set (required)" placeholder. Switching back to RSA later
            			// turns it back into "not set".
            			ikePref.SetSummary(UITranslator.getString(R.string.not_set_required));
            		}
        		}
        	}
        	else
        	{
        		// Disable all inputs for IPSEC.
        		ikePref.setEnabled(false);
        		// With IPsec off, neither the auth mode nor the identity is editable, and a
        		// "required" placeholder is relaxed back to plain "not set".
        		authenticationPref.setEnabled(false);
        		
				if (UITranslator.getString(R.string.not_set_required).equals(ikeSummary))
        		{
        			ikePref.SetSummary(UITranslator.getString(R.string.not_set));
        		}
        	}
        	
        	
        	// Toggle availability of inputs if profile or mdm imported.
            if (ConnectionType.Profile_Imported == mConnection.GetType() || mConnection.IsMDMImported())
            {
                // Runs last, so for imported connections these three inputs end up disabled
                // whatever the branches above set.
                ikePref.setEnabled(false);
                ipsecActivePref.setEnabled(false);
                authenticationPref.setEnabled(false);
            }
        }
        else
        {
        	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unable to retrieve ipsecActivePref or ikePref or authenticationPref");
        }
    }

	private static final int TOTAL_OPTION_MENU_ITEMS = 1;
	private static final int OPTION_MENU_ADDITIONAL_INFORMATION_ID = 0;
	
	/**
	 * Indexed by menu item id: each slot's index becomes the id passed to menu.add, and the array
	 * length must match TOTAL_OPTION_MENU_ITEMS.
	 */
	private static final ACOptionsMenuItem OPTION_MENU_ITEMS[] = new ACOptionsMenuItem[TOTAL_OPTION_MENU_ITEMS];
	
	static
	{
		OPTION_MENU_ITEMS[OPTION_MENU_ADDITIONAL_INFORMATION_ID] = new ACOptionsMenuItem(R.string.additional_information, R.drawable.diagnostics);
	}
	
	/**
	 * Pairs a string resource id for the menu title with a drawable resource id for its icon; the
	 * title is translated each time the menu is built.
	 */
	private static class ACOptionsMenuItem
	{
		final int titleRes;
		final int iconRes;
		
		ACOptionsMenuItem(int title, int icon)
		{
			this.titleRes = title;
			this.iconRes = icon;
		}
	}
	
	
	/**
	 * Set when the translation table changes, so that the next prepare call rebuilds the menu with
	 * freshly translated titles.
	 */
	private boolean mRedrawOptionsMenu = false;
	
	@Override
	public boolean hasOptionsMenu()
	{
		return true;
	}
	
	void populateOptionsMenu(Menu menu)
	{
		// Cleared first so a rebuild replaces the existing items instead of adding duplicates.
		menu.clear();
		
		for( int id = 0; id < OPTION_MENU_ITEMS.length; id++ )
		{
			MenuItem menuItem = menu.add(Menu.NONE, id, 0, UITranslator.getString(OPTION_MENU_ITEMS[id].titleRes));
			menuItem.setIcon(OPTION_MENU_ITEMS[id].iconRes);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The flag is reset before rebuilding, so one translation change causes exactly one
		// rebuild.
		if ( mRedrawOptionsMenu )
		{
			mRedrawOptionsMenu = false;
			populateOptionsMenu(menu);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		populateOptionsMenu(menu);
		
		return true;
	}
	
	@Override
	public void OnTranslationTableChanged() 
	{
		// Only marks the menu for a rebuild; the new titles appear the next time the menu is
		// prepared.
		mRedrawOptionsMenu = true;
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean retval = true;
		
		// The help text is built from fourteen translated strings filled into positional
		// placeholders %1$s to %14$s, in the order listed. It is built on every menu selection,
		// including selections that fall through to the default case.
		String helpString = String.format("<b>%1$s</b><br><br>" +
	    		      "%2$s<br><br>" +
	    		      "<ol><li>%3$s - %4$s</li><li>%5$s - %6$s</li><li>%7$s - %8$s</li></ol>" +
	    		      "<br><br><b>%9$s</b><br><br>" +
	    		      "%10$s<br><br>" +
	    		      "<b>%11$s</b><br><br>" +
	    		      "%12$s<br><br>" +
	    		      "<b>%13$s</b><br><br>" +
	    		      "%14$s",
	    		      
  				UITranslator.getString(R.string.advanced_connection_editor_help_certificate_header),
			    UITranslator.getString(R.string.advanced_connection_editor_help_certificate_top),
			    UITranslator.getString(R.string.advanced_connection_editor_help_certificate_item_disable_header), 
			    UITranslator.getString(R.string.advanced_connection_editor_help_certificate_item_disable_descriptiono),
			    UITranslator.getString(R.string.advanced_connection_editor_help_certificate_item_auto_header), 
			    UITranslator.getString(R.string.advanced_connection_editor_help_certificate_item_auto_descriptiono),
			    UITranslator.getString(R.string.advanced_connection_editor_help_certificate_item_select_header), 
			    UITranslator.getString(R.string.advanced_connection_editor_help_certificate_item_select_descriptiono),
			
			    UITranslator.getString(R.string.advanced_connection_editor_help_certificate_connect_ipsec_header),
			    UITranslator.getString(R.string.advanced_connection_editor_help_certificate_connect_ipsec_description),
			    
			    UITranslator.getString(R.string.advanced_connection_editor_help_certificate_auth_header),
			    UITranslator.getString(R.string.advanced_connection_editor_help_certificate_auth_description),
			    
			    UITranslator.getString(R.string.advanced_connection_editor_help_certificate_ike_id_header),
			    UITranslator.getString(R.string.advanced_connection_editor_help_certificate_ike_id_description));
		
			// The help screen is reached by this action string, with the HTML passed in the
			// "help_text" extra.
			Intent intent = new Intent("com.cisco.anyconnect.vpn.android.HELP_SHOW_INTENT");
			intent.putExtra("help_text", helpString);
		
		// Item ids come from the array index in populateOptionsMenu, so id 0 is the help entry.
		switch (item.getItemId())
		{
			case OPTION_MENU_ADDITIONAL_INFORMATION_ID:
			{
				startActivity(intent);
				break;
			}
			
			default:
			{
				// Any other item is left to the base class, whose return value is passed back.
				retval = super.onOptionsItemSelected(item);
				break;
			}
		}
		
		return retval;
	}	
}
