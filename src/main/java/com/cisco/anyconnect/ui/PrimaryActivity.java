package com.cisco.anyconnect.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.ConnectPromptInfoParcel;
import com.cisco.anyconnect.vpn.android.service.VpnActivityGlobals;
import com.cisco.anyconnect.vpn.android.ui.ACActivity;
import com.cisco.anyconnect.vpn.android.ui.VpnFragment;
import com.cisco.anyconnect.vpn.android.ui.helpers.ActivityChangeListener;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.ConnectPromptInfo;
import com.cisco.anyconnect.vpn.jni.PromptEntry;
import com.cisco.anyconnect.vpn.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The primary activity of the application. It hosts the VPN fragment, prompts for the EULA
 * and hands received intents on to the VPN fragment.
 */
public class PrimaryActivity extends ACActivity implements ActivityChangeListener.IActivityChangeListenerCB,
                                                           UserAgreementFragment.UserAgreementCallback 
{
	/** The name of this entity for debug logging purposes */
	private static final String ENTITY_NAME         = "PrimaryActivity";
	
	/** Used for onNewIntent() to figure out this intent is for telling us to prompt the user to restart the AnyConnect app */
	public static final String ACTION_PROMPT_FIPS_RESTART = "ACTION_PROMPT_FIPS_RESTART";  
	
	/** Option menu item ids */
	private static final int OPTION_MENU_DIAGNOSTICS_ID	= 0x0000;
	/**
	 * These ids double as the menu item ids that onOptionsItemSelected switches on, so they must
	 * stay distinct from each other and from android.R.id.home.
	 */
	private static final int OPTION_MENU_SETTINGS_ID	= 0x0001;
	private static final int OPTION_MENU_ABOUT_ID		= 0x0002;
	private static final int OPTION_MENU_EXIT_ID		= 0x0003;
	
	/**
	 * onPrepareOptionsMenu finds the exit entry by position 3, not by id, so it must stay the
	 * fourth entry in this list.
	 */
	private static final List<ACOptionsMenuItem> OPTION_MENU_ITEMS = 
		Collections.unmodifiableList(new ArrayList<ACOptionsMenuItem>() {{
			add(new ACOptionsMenuItem(OPTION_MENU_DIAGNOSTICS_ID,	R.string.diagnostics,	R.drawable.diagnostics  ));
			add(new ACOptionsMenuItem(OPTION_MENU_SETTINGS_ID,		R.string.settings,		R.drawable.settings ));
			add(new ACOptionsMenuItem(OPTION_MENU_ABOUT_ID,			R.string.about, 		R.drawable.about    ));
			add(new ACOptionsMenuItem(OPTION_MENU_EXIT_ID,			R.string.exit,			R.drawable.exit));
		}});

	
	/**
	 * Called when the activity is started.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCreate");

	    super.onCreate(savedInstanceState);
	    // Up navigation is hidden, and onOptionsItemSelected swallows android.R.id.home in case it
	    // still arrives.
	    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	    
	    setOptionsMenu(OPTION_MENU_ITEMS);
	    drawContentView();
	}
	
	private void drawContentView()
	{
		/* Create default android view */
		setContentView(R.layout.primary_activity);
		updateFragments();
		AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Launched Successfully!");	
	}

	@Override
    public void onResume()
	{
        super.onResume();
        // Runs again after onCreate has already called it through drawContentView. promptEula's
        // guard keeps this second call from stacking a second EULA dialog.
        updateFragments();
    }
	
	/**
	 * Update the active fragments. Need to check settings and decide
	 * what needs to be hidden/shown/disabled/etc
	 */
	private void updateFragments()
	{
		// The file name and the "eula" key must match the ones OnUserAgreementSubmit writes, or
		// the prompt comes back on every resume.
		final SharedPreferences settings = getSharedPreferences("UserPreferences", MODE_PRIVATE);
        if (!settings.getBoolean("eula", false)) 
        {
        	promptEula();
        }
        boolean hideVPN  = settings.getBoolean("HideVpn", false);

        FragmentManager fm = getSupportFragmentManager();
        VpnFragment vpnFrag = (VpnFragment) fm.findFragmentById(R.id.vpn_main_fragment);
        if (vpnFrag != null) {
        	FragmentTransaction ft = fm.beginTransaction();
        	if (hideVPN) {
        		// Allowing state loss avoids an exception if state is already saved. A lost hide
        		// or show is recomputed from the preferences on the next resume.
        		ft.hide(vpnFrag).commitAllowingStateLoss();
        	} else {
        		ft.show(vpnFrag).commitAllowingStateLoss();
        	}
        }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Position 3 is the exit entry because of the order of OPTION_MENU_ITEMS.
		MenuItem item = menu.getItem(3);
		VpnFragment frag = (VpnFragment) getSupportFragmentManager().findFragmentById(R.id.vpn_main_fragment);
		if (frag != null) {
    		// With no VPN fragment, the item keeps whatever enabled state and alpha it had last
    		// time.
    		if (frag.CanExit()) {
    			item.setEnabled(true);
    			item.getIcon().setAlpha(255);
    		} else {
    			item.setEnabled(false);
    			// Alpha runs from 0 to 255, so 130 draws the disabled icon at about half opacity.
    			item.getIcon().setAlpha(130);
    		}
		}
        
		return true;
	}
	
    /**
     * This event is generated whenever the user selects an action from the options menu.  
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = true;
        switch(item.getItemId()) {
            case OPTION_MENU_DIAGNOSTICS_ID:
            	startActivity(new Intent("com.cisco.anyconnect.vpn.android.DIAGNOSTICS_SHOW_INTENT"));
            	break;
        		
            case OPTION_MENU_SETTINGS_ID:
            	// Only onActivityResult sees request code SETTINGS_ID, and it only logs it.
            	startActivityForResult(new Intent("com.cisco.anyconnect.vpn.android.SETTINGS_SHOW_INTENT"), VpnActivityGlobals.SETTINGS_ID);
            	break;
            	
            case OPTION_MENU_ABOUT_ID:
            	startActivity(new Intent("com.cisco.anyconnect.vpn.android.ABOUT_SHOW_INTENT"));
            	break;
            	    
            case OPTION_MENU_EXIT_ID:
            	VpnFragment frag = (VpnFragment) getSupportFragmentManager().findFragmentById(R.id.vpn_main_fragment);
                if (frag != null) {
                	// A non-interactive state exits at once. Otherwise the fragment asks the user
                	// to confirm first.
                	if (frag.isInteractiveState() == false) {
                		frag.exitApplication();
                	} else {
                		frag.exitIfConfirmed();    		
                	}
                }
                break;
                
            case android.R.id.home:
                handled = true;
            	break;
            	            
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
	@Override
	protected void onNewIntent(Intent intent) {
		// The dialog cannot be cancelled and its OK handler does nothing but dismiss. The intent
		// is still passed on to the VPN fragment below.
		if (ACTION_PROMPT_FIPS_RESTART.equals(intent.getAction())) {
			new AlertDialog.Builder(this)
		      .setTitle(UITranslator.getString(R.string.fips_exit_warning_title))
		      .setMessage(UITranslator.getString(R.string.fips_exit_request))
		      .setPositiveButton(UITranslator.getString(R.string.ok), new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int which){ }
		          })
		      .setCancelable(false)  
		      .show();  	        
		}
		VpnFragment frag = (VpnFragment) getSupportFragmentManager().findFragmentById(R.id.vpn_main_fragment);
        if (frag != null) {
        	frag.onNewIntent(intent);
        } else {
        	// We should be able to hand off intents to our VPN fragment to deal. If not, report it.
        	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unable to find vpn fragment, cannot call its onNewIntent");
        }
	}
	
    //==========================================================================
    // Implementation of the IActivityChangeListenerCB interface.
    //==========================================================================
    
	@Override
	public ActivityChangeListener getActivityChangeListener() {
		// A new listener is built on every call and nothing here keeps it.
		return new ActivityChangeListener(this, this);
	}

	@Override
	public void OnTranslationTableChanged() {
		VpnFragment vpnFrag = (VpnFragment) getSupportFragmentManager().findFragmentById(R.id.vpn_main_fragment);        
        if (vpnFrag != null) {
        	vpnFrag.OnTranslationTableChanged();
        }
		// The fragment is updated before the base activity.
		super.OnTranslationTableChanged();  // Propagate this event to the base activity class that may need to handle it as well
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onActivityResult");
		// Only the low 16 bits are logged, where the code the caller passed (such as SETTINGS_ID) sits.
		// The support library uses the upper bits for requests that come from fragments.
		AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Spawned Activity finished. RequestCode: " + (requestCode & 0xFFFF) + " resultCode: " + resultCode);
	}
	

	@Override
	public void OnUserAgreementSubmit(ConnectPromptInfoParcel filledOutPromptInfo, boolean response) 
	{
		// Clearing the reference lets a later promptEula show a fresh dialog.
		if (mEulaFrag != null) {
			mEulaFrag.dismiss();
			mEulaFrag = null;
		}
		if (response) {
			final SharedPreferences settings = getSharedPreferences("UserPreferences", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// commit() writes synchronously, so the next updateFragments already sees the
			// acceptance. A decline leaves the flag false, and the EULA is asked again on the next
			// launch.
			editor.putBoolean("eula", true);
			editor.commit();
		} else {
			finish();
		}
	}
	
	private UserAgreementFragment mEulaFrag = null;
	
	private void promptEula() 
	{
		// updateFragments runs on both create and resume. This guard keeps a dialog that is
		// already showing from being duplicated.
		if (mEulaFrag == null) {
			mEulaFrag = getEulaFragment(this);
			mEulaFrag.setCallback(this);
			mEulaFrag.show(getSupportFragmentManager(), "user_agreement_dialog");
		}
	}
	
	/**
	 * Get the EULA prompt fragment.
	 */
	public static UserAgreementFragment getEulaFragment(Context context)
	{
		// One visible banner entry carries the whole EULA text. BANNER_IS_HTML is set true below,
		// so that text is rendered as HTML.
		PromptEntry pe = new PromptEntry();
		pe.type = PromptEntry.PromptType.Prompt_Banner;
		pe.isVisible = true;
		pe.value = context.getString(R.string.eula_text_body);

		PromptEntry[] pe_array = {pe};
		ConnectPromptInfo eula_prompt = new ConnectPromptInfo();
		eula_prompt.entries = pe_array;
		eula_prompt.type = ConnectPromptInfo.ConnectPromptType.USER_AGREEMENT;
		// An empty message leaves the fragment's header line blank.
		eula_prompt.message = "";
		eula_prompt.submitButtonName  = UITranslator.getString(R.string.ok);
		eula_prompt.cancelButtonLabel = UITranslator.getString(R.string.cancel);
		eula_prompt.hasEnrollmentCA = false;
		eula_prompt.useEnrollmentCA = false;
		eula_prompt.isCancelled = false;
		
		Bundle b = new Bundle();
		// This key must match the one UserAgreementFragment reads in onCreateDialog.
		b.putParcelable("com.cisco.anyconnect.ui.AUTHENTICATION_SHOW_KEY_USER_AGREEMENT", new ConnectPromptInfoParcel(eula_prompt));
		b.putBoolean(UserAgreementFragment.BANNER_IS_HTML, true);
		UserAgreementFragment eula_frag = new UserAgreementFragment();
		eula_frag.setArguments(b);
		return eula_frag;		
	}

	/**
	 * Asks the VPN fragment to exit even if a connection is up.
	 */
	public void exitEvenIfConnected() 
	{
		VpnFragment frag = (VpnFragment) getSupportFragmentManager().findFragmentById(R.id.vpn_main_fragment);        
        if (frag != null) {
        	frag.exitEvenIfConnected();
        }
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
    	super.onConfigurationChanged(newConfig);
    }
}
