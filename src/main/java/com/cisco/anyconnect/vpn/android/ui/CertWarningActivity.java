/*
 * Shows a full-screen warning that a server's certificate is untrusted and lets the user back out
 * or open settings. When the intent carries generic_untrusted_host, the page is drawn at once with
 * that host name; otherwise the activity binds to the VPN service and draws the page once
 * connected, naming the active connection. The keep-safe button, back, and any return from
 * settings go through rejectCertBanner, which in service mode answers the service's certificate
 * banner with a rejection and in generic mode sends nothing. A RESULT_FINISH_ACTIVITY from
 * settings is passed back to this activity's caller.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.IVpnConnectionList;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.VpnActivityGlobals;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.android.util.AppLog;

public class CertWarningActivity extends ACActivity
{
   /**
    * Intent extra key; its presence selects generic mode, which needs no VPN service.
    */
   public static final String GENERIC_UNTRUSTED_HOST = "generic_untrusted_host";
   
   private final static String ENTITY_NAME = "CertWarningActivity";
   
   /**
    * Null in service mode; onCreate, drawMainView and rejectCertBanner branch on it.
    */
   private String mGenericHostName;

   // Service Connectivity
   private ServiceConnectionManager mServiceConnMgr;
   
   /**
    * Action bar failures are logged and ignored so the warning still shows.
    */
   private void customizeActionBarIcon( Drawable rIcon)
   {
      try{
         if ( null != getSupportActionBar() )
         {
            getSupportActionBar().setIcon(rIcon);
         }
      }
      catch( Exception e)
      {
         AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "customizeActionBarIcon failed", e);
      }
   }

   private void customizeActionBarTitle( String sTitle)
   {
      try
      {  
         if ( null != getSupportActionBar() )
         {
            getSupportActionBar().setTitle( sTitle);
         }
      }
      catch( Exception e)
      {
         AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "customizeActionBarIcon failed", e);
      }
   }

   @Override
   public void onCreate(Bundle icicle)
   {
      super.onCreate(icicle);

      mGenericHostName = getIntent().getStringExtra(GENERIC_UNTRUSTED_HOST);

      customizeActionBarIcon(getResources().getDrawable(R.drawable.ic_dialog_alert ));

      if( mGenericHostName != null)
      {
         CertWarningActivity.this.customizeActionBarTitle(UITranslator.getString(R.string.cert_warning_title_generic));
         drawMainView();
      }
      else
      {
         CertWarningActivity.this.customizeActionBarTitle(UITranslator.getString(R.string.cert_warning_title));
         mServiceConnMgr = new ServiceConnectionManager(new ServiceConnectionCB(this) {
            @Override
            public void OnServiceConnected(IVpnService vpnService) {
               
               // Drawing is posted to the UI thread, since it calls setContentView and touches
               // views.
               runOnUiThread(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     drawMainView();
                  }
               });
            }
         });

         mServiceConnMgr.Activate();
      }

   }

   private void drawMainView()
   {
      setContentView(R.layout.cert_warning);
 
      /// Locate the active VPN Connection
      String sVPNName;
      if(mGenericHostName == null)
      {
         VpnConnection activeConnection = getActiveConnection();
         // Without an active connection there is no name to show, so the user gets a terminal
         // error and the service is told the certificate is rejected.
         if ( null == activeConnection )
         {
            Globals.OnTerminalError(this, UITranslator.getString(R.string.cert_warning_error_get_active ));
            rejectCertBanner();
            return;
         }
         sVPNName = activeConnection.GetName();
      }
      else
      {
         sVPNName = mGenericHostName;
      }

      TextView tv = (TextView) findViewById(R.id.cert_warning_tv_body_text_top);
      
      // The text goes through Html.fromHtml, so the br markers become line breaks, with the host
      // or connection name in the middle slot.
      String warningTextTop = String.format("%1$s" + " <br><br> " + "%2$s" + " <br><br> " + "%3$s",
            UITranslator.getString(R.string.untrusted_server_warning),
            sVPNName,
            UITranslator.getString(R.string.untrusted_server_warning_details_risks));
      
      tv.setText(Html.fromHtml(warningTextTop), TextView.BufferType.SPANNABLE);
           
      tv = (TextView) findViewById(R.id.cert_warning_tv_body_risks_explained );
      // Underlined text whose click listener below opens a help screen.
      String warningTextExplain = String.format("<br><u>%1$s</u><br>",
            UITranslator.getString(R.string.untrusted_server_warning_details_risks_uri));
      tv.setText(Html.fromHtml(warningTextExplain), TextView.BufferType.SPANNABLE);
      
      tv.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {   
             
             String helpString = String.format( "<b>%1$s</b><br><br>%2$s", 
                   UITranslator.getString(R.string.untrusted_server_cert_help_header),
                   UITranslator.getString( R.string.untrusted_server_cert_help_description  ));
             
             // The help text is passed as HTML markup under help_text.
             Intent intent = new Intent("com.cisco.anyconnect.vpn.android.HELP_SHOW_INTENT");
             intent.putExtra("help_text",
                   helpString);
             startActivity(intent);
          }
      });
      
      tv = (TextView) findViewById(R.id.cert_warning_tv_body_text_bottom );
      
      String warningTextBottom = String.format("%1$s" + " <br><br> " + "%2$s",
            UITranslator.getString(R.string.untrusted_server_warning_details_social_pressure),
            UITranslator.getString(R.string.untrusted_server_warning_details_future_repurcussions));
      
      tv.setText(Html.fromHtml(warningTextBottom), TextView.BufferType.SPANNABLE);
      
      setupButtons();
   }

   /**
    * Used only in service mode, where mServiceConnMgr exists. Walks service, connection list,
    * active index and connection, logging and returning null at the first missing piece or on a
    * RemoteException.
    */
   private VpnConnection getActiveConnection()
   {
      VpnConnection activeConnection = null;

      try
      {
         IVpnService vpnService = mServiceConnMgr.GetService();
         if ( null == vpnService )
         {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
                  "Unexpected null VpnService");
         }
         else
         {
            IVpnConnectionList connList = vpnService.GetConnectionList();
            if ( null == connList )
            {
               AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
                     "Unexpected null ConnectionList");
            }
            else
            {
               VpnConnection uiActiveConnection
                  = connList.GetConnection(connList.GetActive());

               if ( null == uiActiveConnection )
               {
                  AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
                        "Unexpected null active VpnConnection");
               }
               else
               {
                  activeConnection = uiActiveConnection;
               }
            }
         }
      }
      catch (RemoteException re)
      {
         AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
               "Failed to show cert warning due to RemoteException", re);
      }

      return activeConnection;
   }
   
   private void setupButtons()
   {
      boolean smallScreen = false;
      DisplayMetrics dm = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(dm);

      // Displays narrower than 500 pixels get 15 sp button text on both buttons.
      if (500 > dm.widthPixels)
      {
         smallScreen = true;
      }

      Button button = (Button) findViewById(R.id.cert_warning_btn_keep_me_safe);
      button.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
             // Rejects explicitly, then closes the warning.
             rejectCertBanner();
             finish();
          }
      });
      
      Button button2 = (Button) findViewById(R.id.cert_warning_btn_change_settings);

      if(smallScreen)
      {
         button.setTextSize(15);
         button2.setTextSize(15);
      }
      
      button2.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) 
         {  
            
            final Intent i = new Intent( "com.cisco.anyconnect.vpn.android.SETTINGS_SHOW_INTENT" );
            // The result comes back in onActivityResult, which rejects and finishes whatever
            // settings returns.
            startActivityForResult( i, VpnActivityGlobals.SETTINGS_ID);
         }
       });
   }
   
   /**
    * Only service mode answers; generic mode sends nothing, and a missing service is only logged.
    */
   private void rejectCertBanner()
   {
      if(mGenericHostName == null)
      {    
         if ( null == mServiceConnMgr.GetService() )
         {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null service");
         }
         else
         {
            try
            {
               mServiceConnMgr.GetService().SetCertBannerResponse(false, false);
            }
            catch (RemoteException re)
            {
               AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
                     "SetCertBannerResponse failed", re);
            }
         }
      }
   }

   @Override
   public void onBackPressed()
   {
      // Rejects before the default back handling finishes the activity.
      rejectCertBanner();

      super.onBackPressed();
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();

      // Null in generic mode, where no connection was made.
      if (null != mServiceConnMgr)
      {
         mServiceConnMgr.Deactivate();
      }
   }
  
   
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) 
   {
      // Result code RESULT_FINISH_ACTIVITY from settings is passed on to this activity's caller. Every other code
      // leaves the result unchanged.
      if(Globals.RESULT_FINISH_ACTIVITY == resultCode)
      {
         setResult(Globals.RESULT_FINISH_ACTIVITY);
      }
      // Any result arriving here, whatever its request code, rejects the certificate and closes
      // this screen.
      rejectCertBanner();
      finish();
   }

}
