package com.cisco.anyconnect.vpn.android.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.ConnectionType;
import com.cisco.anyconnect.vpn.android.service.IConnectionListener;
import com.cisco.anyconnect.vpn.android.service.IVpnConnectionList;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.android.service.VpnConnectionValidationError;
import com.cisco.anyconnect.vpn.android.ui.helpers.ConnectionPreferences;
import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectAdvancedConnectionPreference;
import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectEditTextPreference;
import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectPreference;
import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectPreferenceManager;
import com.cisco.anyconnect.vpn.android.ui.view.ButtonBar;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.CertAuthMode;

/**
 * Editor for one VpnConnection. Nothing is shown until OnServiceConnected builds the UI; until
 * then mConnection, mPreferences and mPreferenceMgr stay null. Every preference edit goes through
 * ConnectionPreferences, which wraps mConnection.
 */
public class ConnectionEditorActivity extends ACActivity 
{
    /**
     * Android InputType: TYPE_CLASS_TEXT (0x01) | TYPE_TEXT_VARIATION_URI (0x10) = 0x11 = 17. Used
     * for the host entry.
     */
    private static final int INPUT_TYPE_URI             = 17;     // 0x00000011: text class, URI variation
    /**
     * Android InputType: TYPE_CLASS_TEXT (0x01) | TYPE_TEXT_FLAG_CAP_SENTENCES (0x4000) = 0x4001 =
     * 16385. Used for the name entry.
     */
    private static final int INPUT_TYPE_AUTO_CAPS       = 16385;  // 0x00004001: text class, sentence caps
    
    private static final String ENTITY_NAME = "ConnectionEditorActivity";
    
    private String              mConnectionName;          // The connection being viewed / edited ( if provided by caller )
    private ServiceConnectionManager mServiceConnMgr;     // Service connectivity manager, used for all service interactions
    private IVpnConnectionList  mConnectionList;          // Service connection list, populated once we're connected to the service
    private VpnConnection       mConnection;              // The connection we're editing/viewing
    private IConnectionListener mConnectionListener;      // Used to register for connectionlist callbacks from the service
    private ConnectionPreferences mPreferences;           // The SharedPreferences implementation this preferences activity uses
    private AnyConnectPreferenceManager mPreferenceMgr;   // The preferences manager used to inflate our preferences from xml
    private Intent              mPendingAdvancedSettings; // Advanced settings intent received before preferences are setup, applied later
    private LayoutInflater      mInflater;                // Layout inflater, currently unused
   
    /**
     * While true, ConnectionUpdateCB ignores list updates, so this editor's own save does not
     * close it as an outside change. Read and written only under mSaveLock, because the callback
     * may run off the UI thread.
     */
    private boolean             mSaveInProgress = false;  // Set to true while validateAndSave is committing the VpnConnection to the ConnectionList
    private Object              mSaveLock = new Object(); // Lock guarding mSaveInProgress
    
    
    /**
     * Back never calls super. If validation fails, the error popup is shown and the editor stays
     * open for correction.
     */
    @Override
    public void onBackPressed() 
    {
        // Hitting back saves the contents of the editor
        // @post: ConnectionList has been saved if possible, and connection editor is exiting on 'true'
        
        boolean stat = validateAndSave();
        
        if ( stat )
        {
            // The connection was either valid, and persisted, or was unpopulated. Exit.
            finish();
        }
    }
    
    @Override
    public void onCreate( Bundle savedInstanceState ) 
    {   
        super.onCreate( savedInstanceState );

        // The same extra key is used to return the saved connection name in the result intent.
        mConnectionName = getIntent().getStringExtra( "com.cisco.anyconnect.vpn.android.CONNECTION_EDITOR_SHOW_KEY_CONNECTION_NAME" );
        
        // Names over 64 characters are rejected: 64 passes, 65 shows the popup. The name is then
        // cleared, so a new empty connection is created instead.
        if ( mConnectionName != null && 64 < mConnectionName.length() )
        {
            Globals.PopupError( this, UITranslator.getString( R.string.host_name_too_long ) );
            mConnectionName = null;
        }
        
        // Create our service callback interface here
        mConnectionListener = new IConnectionListener.Stub() 
        {
            // Service callback. It may arrive on a binder thread, so UI work is posted to the UI
            // thread and the flag is read under the lock.
            @Override
            public void ConnectionUpdateCB( IVpnConnectionList connList ) 
            {
                // Called when the service connection list is updated.
                // Unless the update comes from our own save, let the user know, and exit.
                synchronized( mSaveLock )
                {
                    // No need to go through this logic: we're the ones updating the connection list!
                    if( mSaveInProgress )
                    {
                        // An update caused by validateAndSave is expected and must not end the
                        // editor.
                        return;
                    }    
                }
                
                // finish() and the popup both touch the UI, so they run on the UI thread.
                runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Not in the foreground (see onPause): close quietly. In the foreground:
                        // show a terminal error so the user sees why the editor closes.
                        if ( !mServiceConnMgr.IsVisible() )
                        {
                            AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Connections were updated outside of our process, closing..." );
                            ConnectionEditorActivity.this.finish();
                        }
                        else 
                        {
                            Globals.OnTerminalError( ConnectionEditorActivity.this, UITranslator.getString( R.string.connections_modified_in_another_process ) );
                        }
                    }   
                } );
            }       
        };
        
        // All service-dependent setup happens in OnServiceConnected. The layout is only set there,
        // so a failed connection leaves no editor UI.
        mServiceConnMgr = new ServiceConnectionManager( new ServiceConnectionCB( this ) 
        {   
            @Override
            public void OnServiceConnected( IVpnService vpnService ) 
            {
                AppLog.logDebugBuildFunctionEntry( ENTITY_NAME, "OnServiceConnected" );
                
                try
                {
                    // Register the callback with the service, handle any registration errors
                    boolean stat = vpnService.RegisterConnectionListener( mConnectionListener );
                    
                    // Without the listener, outside changes to the list would go unnoticed, so a
                    // failed registration ends the activity.
                    if ( !stat )
                    {
                        AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RegisterConnectionHandler failed" );
                        Globals.OnTerminalError( ConnectionEditorActivity.this, UITranslator.getString( R.string.failed_to_register ) );
                    }
                    else
                    {
                        // Handle the success case
                        // Get the service connection list
                        mConnectionList = vpnService.GetConnectionList();
    
                        // Check the connection name being requested against the connectionlist
                        if ( mConnectionName != null )
                        {
                            // A connection name was provided to this activity: determine if it's in the list
                            
                            // Ensure it's less than max host name length.
                            if ( 64 < mConnectionName.length() )
                            {
                                Globals.PopupError( ConnectionEditorActivity.this, UITranslator.getString( R.string.host_name_too_long ) );
                                mConnectionName = null;
                            }
                            else
                            {
                                // Fetch the connection requested by the caller
                                mConnection = mConnectionList.GetConnection( mConnectionName );
                            }
                        }
                        
                        // If the connection name was not provided, or the connection name was not valid, generate an empty connection
                        if ( mConnection == null ) 
                        {
                            // Create a new connection
                            mConnection = mConnectionList.CreateNew();
                            
                            // Default the certificate auth mode to 'Automatic'
                            mConnection.SetCertAuthMode( CertAuthMode.Automatic );
                        }
                        
                        // Setup the preferences
                        
                        // Create the SharedPreferences implementation with our connection
                        mPreferences = new ConnectionPreferences( mConnection );
                        
                        // Create the preferences manager
                        mPreferenceMgr = new AnyConnectPreferenceManager();
                        // Persistence must be set before inflation, so the inflated preferences
                        // read and write through mPreferences, and therefore mConnection.
                        mPreferenceMgr.SetPersistenceManager( AnyConnectPreferenceManager.PersistenceType.LOCAL, mPreferences );
                        
                        // If advanced settings were pending, apply them to the preferences instance
                        if ( mPendingAdvancedSettings != null )
                        {
                            // Settings returned before the service connected are applied before
                            // inflation, so the inflated preferences show them. The field is
                            // cleared so they are applied only once.
                            applyAdvancedSettings( mPendingAdvancedSettings );
                            mPendingAdvancedSettings = null;
                        }
                        
                        // Set the content view to the connection editor screen
                        setContentView( R.layout.connection_editor );
                        
                        // Grab the preferences container, and remove all views from it.
                        LinearLayout prefContainer = (LinearLayout) findViewById( R.id.connection_editor_ll_list_container );
                        // Empty the container so it holds only the inflated preferences view.
                        prefContainer.removeAllViews();
                        
                        // inflate the preferences xml
                        View prefs = mPreferenceMgr.InflatePreferencesFromXml( ConnectionEditorActivity.this, R.xml.connection_editor_preferences );
                        
                        // if prefs couldn't be created, exit it all.
                        if( prefs == null )
                        {
                            // Without preferences there is nothing to edit, so the activity is
                            // ended as a terminal error.
                            Globals.OnTerminalError( ConnectionEditorActivity.this, UITranslator.getString( R.string.preferences_could_not_be_inflated ) );  
                        }
                        else
                        {
                            prefContainer.addView( prefs );

                            // If the selected connection is profile imported, disable the connection name and host entry, and
                            // unhide the "connection imported..." header textview.
                            TextView profileHeaderText = (TextView) findViewById( R.id.connection_editor_tv_profile_imported_header );
                            // Profile- or MDM-imported connections keep their name and host
                            // locked. The header text tells which source applies; the MDM text
                            // wins if both are true.
                            if( ConnectionType.Profile_Imported == mConnection.GetType() || mConnection.IsMDMImported() )
                            {
                                // Disable name and host preferences, so this profile can't be modified.  
                                disablePreference( "name" );
                                disablePreference( "host" );

                                if( profileHeaderText != null )
                                {
                                    // un-hide the "connection imported from profile" header
                                    if ( mConnection.IsMDMImported() == true )
                                    {
                                        profileHeaderText.setText( UITranslator.getString( R.string.cannot_modify_mdm_imported ) );
                                    }
                                    else
                                    {
                                        profileHeaderText.setText( UITranslator.getString( R.string.cannot_modify_profile_imported_connections ) );
                                    }
                                    
                                    profileHeaderText.setVisibility( View.VISIBLE );
                                }
                                //Log error to notify developer
                                else
                                {
                                    AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Could not find profile header textview..." );
                                }
                            }
                            else
                            {
                                if ( profileHeaderText != null )
                                {
                                    profileHeaderText.setVisibility( View.GONE );
                                }
                            }
                            
                            // Set the input types of the name and host entries
                            AnyConnectEditTextPreference namePref = (AnyConnectEditTextPreference) mPreferenceMgr.findPreference( "name" );
                            
                            if ( namePref != null )
                            {
                                // The name entry gets sentence capitalization (16385).
                                namePref.setInputType( INPUT_TYPE_AUTO_CAPS );
                            }
                            
                            AnyConnectEditTextPreference hostPref = (AnyConnectEditTextPreference) mPreferenceMgr.findPreference( "host" );
                            
                            if ( hostPref != null )
                            {
                                // The host entry gets a URI keyboard (17).
                                hostPref.setInputType( INPUT_TYPE_URI );
                            }
                               
                            // Give the advanced connection settings preference the activity and connection to work with
                            AnyConnectAdvancedConnectionPreference advPref = (AnyConnectAdvancedConnectionPreference) mPreferenceMgr.findPreference( "advanced_connection" );
                            // The advanced preference needs the activity to start intents from.
                            // Results come back through onActivityResult.
                            if( advPref != null )
                            {
                                // Give it the activity to start intents on
                                advPref.SetParentActivity( ConnectionEditorActivity.this );
                   
                                // give it the connection for persisting
                                advPref.SetConnection( mConnection );
                            }
   
                            // Set up the buttons.
                            setUpButtons();
                        }
                        
                    }
                }
                catch ( RemoteException ex ) 
                {
                    AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME, "exception occurred while registering callbacks and getting connections" );
                    Globals.OnTerminalError( ConnectionEditorActivity.this, UITranslator.getString( R.string.failed_to_register ) );
                }
            }

            // Unregister first so no update callbacks arrive while the service goes down. A
            // failure here is only logged.
            @Override
            public void OnServiceWillDisconnect( IVpnService vpnService, boolean isForcedShutdown, String shutdownMsg ) 
            {
                try
                {
                    // When the service is disconnecting, unregister our callbacks.
                    boolean stat = vpnService.UnregisterConnectionListener( mConnectionListener );   
                    
                    if ( !stat )
                    {
                        AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME, "UnregisterConnectionListener failed" );
                    }
                }
                catch ( RemoteException ex ) 
                {                    
                    AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException occurred while unregistering callbacks" );
                }
                
                // Only a forced shutdown ends the editor; otherwise it stays open. A forced
                // shutdown expects a non-null shutdownMsg.
                if ( isForcedShutdown )
                {
                    // A non-empty message is shown as a terminal error; an empty one just closes
                    // the editor.
                    if ( shutdownMsg.length() > 0 )
                    {
                        AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME, shutdownMsg );
                        Globals.OnTerminalError( ConnectionEditorActivity.this, shutdownMsg );
                    }
                    else 
                    {
                        // No shutdown message to show, just exit.
                        ConnectionEditorActivity.this.finish();
                    }
                }
            }

            @Override
            public void OnServiceDisconnected() 
            {
                AppLog.logDebugBuildFunctionEntry( ENTITY_NAME, "OnServiceDisconnected" );
            }     
        } );
        
        // Activate the service connection manager, and handle any errors.
        boolean stat = mServiceConnMgr.Activate();
        
        // Without the service the editor can never be populated, so an activation failure is
        // terminal.
        if ( !stat )
        {
            AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME, "ServiceConnMgr.Activate failed" );
            Globals.OnTerminalError( this, UITranslator.getString( R.string.failed_to_connect_to_service ) );
        }
    }

    /**
     * disablePreference is used to disable a preference based on the preference key passed in.
     * If the preference key is null, or cannot be found, an ERROR log message is posted.
     * 
     * @param prefKey A preference key which has been specified by this connection editor
     */
    private void disablePreference( String prefKey )
    {
        AnyConnectPreference p = mPreferenceMgr.findPreference( prefKey );
        
        if( p != null )
        {
            p.setEnabled( false );
        }
        else if( prefKey != null )
        {
            AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Could not find preference with key: " + prefKey );
        }
        else
        {
            AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME, "preference name passed to disablePreference() was null" );
        }
    }
    
    /**
     * Method is used to validate the connection, and save the changes in the connection to the ConnectionList if possible.
     * 
     * If the connection is valid and saved, it returns true.  If it was unpopulated, it returns true as well, as the intent behind
     * this method is 'reflect the content of the activity in the IConnectionList'
     * 
     * @return  true if the connection was saved or was unpopulated, false otherwise
     */
    private boolean validateAndSave()
    {
        // No connection was loaded, so there is nothing to save. Leave the editor.
        if ( mConnection == null )
        {
            return true;
        }
        
        // Flag the start of save
        synchronized ( mSaveLock )
        {
            // Set before Save so the resulting list update is ignored by ConnectionUpdateCB.
            mSaveInProgress = true;
        }
        
        // The length checks come before Save. A name or host over 64 characters shows a popup and
        // returns false without calling Save. A null name or host skips its check and is left to
        // Save.
        try
        {
            // Ensure we don't exceed max host name or address length here.
            if( ( mConnection.GetName() != null && 64 < mConnection.GetName().length() ) )
            {
                Globals.PopupError( this, UITranslator.getString( R.string.host_name_too_long ) );
            }
            else if( ( mConnection.GetHost() != null && 64 < mConnection.GetHost().length() ) )
            {
                Globals.PopupError( this, UITranslator.getString( R.string.host_addr_too_long ) );
            }
            else
            {
                // Attempt to persist the connection object
                int returnCode = mConnectionList.Save( mConnection );
        
                // Collects one translated line per error bit set in returnCode.
                String errorString = "";

                // Only an exact None counts as saved. Unpopulated is checked next and wins over
                // any other bits: the editor exits without persisting.
                if( returnCode == VpnConnectionValidationError.None.GetBitmask() )
                {
                    Toast.makeText( this, UITranslator.getString( R.string.vpn_connection_save_success ), Toast.LENGTH_SHORT ).show();
            
                    // When a connection is created or updated...
                    // return the connection name of the updated connection back to the main activity.
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra( "com.cisco.anyconnect.vpn.android.CONNECTION_EDITOR_SHOW_KEY_CONNECTION_NAME", mConnection.GetName() );

                    // The caller gets RESULT_OK with the saved connection's name under the same
                    // key it passed in.
                    this.setResult( RESULT_OK, resultIntent );
            
                    // A save occurred successfully. Exit
                    finish();
                    
                    // Return success
                    return true;
                }
                else if( ( VpnConnectionValidationError.Unpopulated.GetBitmask() & returnCode ) != 0 )
                {
                    // The connection was unpopulated and was not persisted
                    AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME, "connection unpopulated, not persising" );
    
                    // The connection wasn't populated with any data.  Leave the editor.
                    this.finish();
                    
                    // All clear, success
                    return true;
                }
                else
                {
                    // Give an informative error string about how the user should complete the connection before attempting
                    // to save again.
                    
                    if( ( VpnConnectionValidationError.InvalidHost.GetBitmask() & returnCode ) != 0 )
                    {
                        // Error bits are tested independently, so several can be reported
                        // together. For example, InvalidHost | DuplicateName yields two lines.
                        AppLog.logDebugMessage( AppLog.Severity.DBG_INFO, ENTITY_NAME, "invalid host" );
                        errorString = errorString + UITranslator.getString( R.string.vpn_connection_save_error_invalid_host ) + Globals.LINE_SEPARATOR;
                    }
                    
                    // If only the name is missing (null or "") and the host is valid, the host is
                    // copied into the name and the save is retried. The recursive call's result is
                    // returned directly.
                    if( ( VpnConnectionValidationError.InvalidName.GetBitmask() & returnCode ) != 0 )
                    {
                        // check to see if name was set before prompting for name, 
                        // use host as name
                        if ( ( ( VpnConnectionValidationError.InvalidHost.GetBitmask() & returnCode ) == 0 ) && ( ( mConnection.GetName() == null ) || ( mConnection.GetName().equals( "" ) ) ) )
                        {
                            // The inner call sets and clears mSaveInProgress itself. This call's
                            // finally then clears it again.
                            mConnection.SetName( mConnection.GetHost() );
                            // re-save connection with host as name
                            return validateAndSave();
                        }
                        else
                        {
                            AppLog.logDebugMessage( AppLog.Severity.DBG_INFO, ENTITY_NAME, "invalid Name" );
                            errorString = errorString + UITranslator.getString( R.string.vpn_connection_save_error_invalid_name ) + Globals.LINE_SEPARATOR;
                        }
                    }
                    
                    if( ( VpnConnectionValidationError.DuplicateName.GetBitmask() & returnCode ) != 0 )
                    {
                        AppLog.logDebugMessage( AppLog.Severity.DBG_INFO, ENTITY_NAME, "duplicate name" );
                        // The duplicate message includes the conflicting name.
                        errorString = errorString + String.format( UITranslator.getString( R.string.vpn_connection_save_error_duplicate_name ), mConnection.GetName() ) + Globals.LINE_SEPARATOR;
                    }

                    if( ( VpnConnectionValidationError.InvalidState.GetBitmask() & returnCode ) != 0 )
                    {
                        AppLog.logDebugMessage( AppLog.Severity.DBG_INFO, ENTITY_NAME, "invalid state" );
                        errorString = errorString + UITranslator.getString( R.string.vpn_connection_save_error_invalid_state ) + Globals.LINE_SEPARATOR;
                    }
                    
                    if( ( VpnConnectionValidationError.InvalidCertificate.GetBitmask() & returnCode ) != 0 )
                    {
                        AppLog.logDebugMessage( AppLog.Severity.DBG_INFO, ENTITY_NAME, "invalid certificate" );
                        errorString = errorString + UITranslator.getString( R.string.vpn_connection_save_error_invalid_certificate ) + Globals.LINE_SEPARATOR;
                    }
                    
                    // No known bit produced a line, so returnCode held only unrecognized bits.
                    // This is treated as unrecoverable.
                    if( errorString.equals( "" ) )
                    {
                        AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unknown returnCode from Connection save: " + returnCode );
                        
                        // Unknown return code: treat as a fatal error which kills the activity.
                        Globals.OnTerminalError( this, UITranslator.getString( R.string.vpn_connection_save_unrecoverable_error ) );
                    }
                    else
                    {
                        // Finally, help the user correct any mistakes in their connection
                        Globals.PopupError( this, errorString );
                    }
                }
            }
        }
        catch ( RemoteException ex ) 
        {
            // The save cannot proceed, so this is a fatal error.
            AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException occured during IVPNConnection save" );
            // A failed remote save cannot be retried here, so it ends the activity.
            Globals.OnTerminalError( this, UITranslator.getString( R.string.vpn_connection_save_unrecoverable_error ) );
        }
        finally
        {
            // Flag end of save when done.
            synchronized ( mSaveLock )
            {
                // Cleared on every path, including returns and exceptions, so later outside
                // updates are noticed again.
                mSaveInProgress = false;
            }
        }
        
        // Reached on every path that did not save or find the connection unpopulated: length
        // popups, validation popups and terminal errors.
        return false;
    }
    
    /**
     * setUpButtons is used to setup the Save ( positive ) and cancel ( negative ) buttons at the bottom of the activity layout
     */
    private void setUpButtons()
    {
        // Only reached after preferences inflated, so the button bar from connection_editor is
        // present.
        ButtonBar buttonBar = (ButtonBar) findViewById( R.id.connection_editor_buttonbar );
        
        // When the positive ( save/commit ) button is pressed, attempt to validate and save,
        // and exit if the connection was saved or was unpopulated.
        buttonBar.setPositiveButtonOnClickListener( new View.OnClickListener() 
        {
            @Override
            public void onClick( View v ) 
            {
                boolean stat = validateAndSave();
                
                if ( stat )
                {
                    // Finish the activity
                    ConnectionEditorActivity.this.finish();
                }
            }
        } );
        
        // When the negative ( abort ) button is selected, simply finish the activity without saving anything.
        buttonBar.setNegativeButtonOnClickListener( new View.OnClickListener() 
        {
            @Override
            public void onClick( View v ) 
            {
                // Finish the activity
                ConnectionEditorActivity.this.finish();
            }
        } );
    }
    
    @Override
    public SharedPreferences getSharedPreferences( String name, int mode ) 
    {
        // The preference framework asks the activity for SharedPreferences. Any name and mode get
        // mPreferences, which is null until OnServiceConnected.
        return mPreferences;
    }

    @Override
    protected void onStop() 
    {
        super.onStop();      
    }
    
    @Override
    protected void onRestart() 
    {
        super.onRestart();
    }
    
    /**
     * The visibility is reported before super. ConnectionUpdateCB uses it to choose between
     * closing quietly and showing an error.
     */
    @Override
    protected void onResume() 
    {
        // Visible when onResume is called, provide service connection manager with visibility update
        mServiceConnMgr.OnVisibilityChange( true );
        super.onResume();
    }

    @Override
    protected void onPause() 
    {
        // No longer in the foreground, provide service connection manager with visibility update
        mServiceConnMgr.OnVisibilityChange( false );
        super.onPause();
    }

    /**
     * Releases the service connection. mServiceConnMgr is always set in onCreate.
     */
    @Override
    protected void onDestroy() 
    {
        // Deactivate the service connection manager
        mServiceConnMgr.Deactivate();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) 
    {
        // Only results with request code 1337 and non-null data are handled; all others are
        // ignored.
        if( 1337 == requestCode && data != null )
        {
        	// An activity started by this activity has returned information ( VpnConnection settings, etc ) to this activity
            
            if( mPreferences == null )
            {
                // The preferences object isn't set up yet: save the intent, it is applied once the preferences are created.
                mPendingAdvancedSettings = data;
            }
            else
            {
                // This activity already has everything it needs to be able to apply advanced settings.
                applyAdvancedSettings( data );
            }
        }
    }
    
    /**
     * applyAdvancedSettings is used to apply advanced settings contained within the intent specified to update the preferences object in this activity.
     * 
     * It is called while the ConnectionEditorActivity is in various states:
     *    - OnServiceConnected: settings received before the preferences object existed are applied once it has been created
     *    - onActivityResult: when the preferences object already exists
     * 
     * @pre  After checking if mPreferences exists, you can correctly call this method to apply advanced settings.
     * @post Any advanced settings in the intent are persisted via mPreferences to the underlying VpnConnection object
     * @param data Intent
     */
    private void applyAdvancedSettings( Intent data )
    {
        // VpnConnection is currently parcelable, use it...
        VpnConnection advConnPref = data.getParcelableExtra( "VpnConnection" );
        
        if( advConnPref != null )
        {
            // Only the IPsec settings and certificate auth mode are copied from the returned
            // connection. Its other fields are ignored.
            mConnection.SetIsIPsecUsed( advConnPref.GetIsIPsecUsed() );
            mConnection.SetIPsecAuthMode( advConnPref.GetIPsecAuthMode() );
            mConnection.SetIKEIdentity( advConnPref.GetIKEIdentity() );

            CertAuthMode certauth = advConnPref.GetCertAuthMode();
            // Manual mode also carries the certificate common name and hash; the other modes set
            // only the mode.
            if ( CertAuthMode.Manual == certauth )
            {
                mConnection.SetManualCertAuthMode( advConnPref.GetCertCommonName(), advConnPref.GetCertHash() );
            }
            else
            {
                mConnection.SetCertAuthMode( certauth );
            }

            
            // Push the updated connection to the preferences object
            mPreferences.SetConnection( mConnection );
        }
        else
        {
            AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME, "error: no vpnconnection object returned by advanced preferences" );
        }
    }
}
