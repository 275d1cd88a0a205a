/*
 * Base screen that shows a preference list defined by a subclass. onCreate backs a preference
 * manager with the private UserPreferences store, inflates the subclass's preference XML into the
 * list container and, if that works, wires the button bar; a failed inflation ends in a terminal
 * error and no buttons are wired. Subclasses decide in onUserSubmit what submitting means, and
 * both the positive button and the back key call it, while the negative button finishes with
 * RESULT_CANCELED.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectPreferenceManager;
import com.cisco.anyconnect.vpn.android.ui.preferences.LocalPersistenceManager;
import com.cisco.anyconnect.vpn.android.ui.view.ButtonBar;

abstract public class BaseUriImportActivity extends ACActivity
{
   /**
    * Protected so subclasses can reach the UserPreferences store the preference views write to.
    */
   protected LocalPersistenceManager mPersistMgr;
   
   private final AnyConnectPreferenceManager mPreferenceMgr = new AnyConnectPreferenceManager();

   /**
    * Abstract methods implemented by subclasses
    */
   public abstract int getPreferencesXml();
   public abstract void onUserSubmit();
   public abstract int getActivityLabel();
   
   /**
    * Back is treated as a submit, not a cancel, so edits still go through onUserSubmit.
    */
   public void onBackPressed()
   {
      onUserSubmit();
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState) 
   {
      super.onCreate(savedInstanceState);
      
      SharedPreferences sharedPrefs = getSharedPreferences("UserPreferences",MODE_PRIVATE);
      mPersistMgr = new LocalPersistenceManager(sharedPrefs);
      mPreferenceMgr.SetPersistenceManager(AnyConnectPreferenceManager.PersistenceType.LOCAL , mPersistMgr);
      
      setContentView(R.layout.base_uri_import);
      LinearLayout prefContainer = (LinearLayout) findViewById(R.id.base_uri_import_ll_list_container);
      // Cleared first so the container holds only the inflated preferences.
      prefContainer.removeAllViews();
      
      View prefs = mPreferenceMgr.InflatePreferencesFromXml(this,getPreferencesXml());
      
      if (prefs == null)
      {
         Globals.OnTerminalError(BaseUriImportActivity.this, getResources().getString(R.string.preferences_could_not_be_inflated));
         return;
      }
      else
      {
         prefContainer.addView(prefs);
         setUpButtons();
      } 
      
   }

   private void setUpButtons()
   {
      ButtonBar buttonBar = (ButtonBar) findViewById(R.id.base_uri_import_buttonbar);
      buttonBar.setPositiveButtonOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            onUserSubmit();
         }
      });
      
      buttonBar.setNegativeButtonOnClickListener(new View.OnClickListener()
      { 
         @Override
         public void onClick(View v)
         {
            setResult(RESULT_CANCELED);
            finish();
         }
      });
   }
   
   @Override
   protected void onDestroy()
   {
      super.onDestroy();
   } 
}
