/*
 * Shows a banner text in an accept/cancel dialog and reports the user's choice. onCreate reads the
 * text, an optional certificate, confirm reasons and two flags from the launching intent; unless
 * GENERIC_USAGE is set, it first binds to the VPN service and builds the dialog only once the
 * service is connected. A banner certificate turns the dialog into a certificate banner whose
 * details button opens a certificate summary activity, and an import reported back from there
 * counts as acceptance with import. Accept, reject, back and import all end in submitUserResponse,
 * which sets the result, finishes, and hands the answer to the VPN service or, in generic usage,
 * to the TLS helper.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cisco.anyconnect.common.AnyConnectSslUtil;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.VpnCertificate;
import com.cisco.anyconnect.vpn.android.ui.helpers.CertConfirmReasons;
import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 * Banner activity for displaying Banners with optional Agent certificate details
 */
public class BannerActivity extends ACActivity
{
   private final static String ENTITY_NAME = "BannerActivity";
   /**
    * Request code for the certificate summary activity; onActivityResult acts only on results
    * carrying this code and logs any other.
    */
   private final static int REQUEST_SHOW_CERT_DETAILS = 55;
   
   /// this activity will send an intent back to its parent as a 
   /// notification that the user accepted the banner.
   private PackageItemInfo mParentInfo = null;
   
   /**
    * Non-null selects the certificate variant of the dialog, is forwarded to the details activity
    * and to the parent, and makes the service receive SetCertBannerResponse instead of
    * SetBannerResponse.
    */
   private VpnCertificate mBannerCert = null;
   
   /// reasons shown for confirming the certificate
   private String[] mConfirmReasons = null;
   
   /**
    * Passed to the certificate summary activity as allow_import; nothing else here reads it.
    */
   private boolean mAllowImport = false;
   
   /// whether to use the Generic Usage API variant 
   /// (i.e. do not interact with native agent to set response(s))
   private boolean mGenericUsage = false;
   
   /// Raw string to use for displayed banner
   private String mBannerString = null;

   /// service connection manager for IPC to service
   private ServiceConnectionManager mServiceConnMgr;

   /// banner dialog currently shown, if any
   private AlertDialog mBannerDialog = null;

   @Override
   public void onCreate( Bundle savedInstanceState )
   {
      super.onCreate(savedInstanceState);
      
      /// handle Parent Info object
      Parcelable pkgObject = getIntent().getParcelableExtra( "ParentInfo" );
      if ( null != pkgObject )
      {
         // Only these two types are kept because sendUserAcceptNotification starts an activity for
         // ActivityInfo and a service otherwise; any other parcel is logged and leaves mParentInfo
         // null, so no acceptance notification is sent.
         if ( pkgObject instanceof ServiceInfo  || pkgObject instanceof ActivityInfo )
         {
            mParentInfo = (PackageItemInfo)pkgObject;
         }
         else
         {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
                  "Parent Info specified but is of invalid type- must be ActivityInfo or ServiceInfo");
         }
      }
      
      /// handle cert object
      mBannerCert = getIntent().getParcelableExtra( "KEY_BANNER_CERTIFICATE" );
      mConfirmReasons = getIntent().getStringArrayExtra( "CONFIRM_REASONS" ); 
      mBannerString = getIntent().getStringExtra( "KEY_BANNER_STRING" );
      // Without text there is nothing to show, so the activity ends before any service connection
      // is made; onDestroy therefore tolerates a null connection manager.
      if ( null == mBannerString )
      {
         AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "No banner string passed, finishing()");
         finish();
         return;
      }
      
      mAllowImport = getIntent().getBooleanExtra("IMPORT_ALLOWED", false);
      mGenericUsage = getIntent().getBooleanExtra( "GENERIC_USAGE", false);
      
      // In service mode the dialog waits for the connection callback, because submitUserResponse
      // needs the bound service to deliver the answer.
      if( false == mGenericUsage)
       {
       mServiceConnMgr = new ServiceConnectionManager( new ServiceConnectionCB( this ) {
          public void OnServiceConnected(IVpnService vpnService) {
             initializeBanner();
          }
       });

       mServiceConnMgr.Activate();
       
       return;
       }
      
      initializeBanner();
      
      return;
   }
   
    private void initializeBanner()
    {
       ViewGroup container = (ViewGroup) getLayoutInflater().inflate(R.layout.banner_activity, null);
       
       TextView tvBanner = (TextView) container.findViewById(R.id.banner_content);
       if ( null != tvBanner )
       {
          tvBanner.setText( mBannerString );
       }
       
       // The cancel button calls dialog.cancel() so that it and a back press on the dialog both
       // reach the same OnCancelListener, which rejects the banner.
       AlertDialog d = new AlertDialog.Builder(this).setView(container).setTitle(UITranslator.getString(R.string.anyconnect_label))
       .setPositiveButton(UITranslator.getString(R.string.banner_accept_button), mPositiveButtonListener)
       .setNegativeButton(UITranslator.getString(R.string.cancel), new DialogInterface.OnClickListener()
       {
         public void onClick(DialogInterface dialog, int which)
         {
           dialog.cancel();
         }
       })
       .setOnCancelListener(new DialogInterface.OnCancelListener()
       {
         public void onCancel(DialogInterface dialog)
         {
           dialog.dismiss();
           onBannerReject();
         }
       })
       .create();
       
       if (null != mBannerCert)
       {
         initializeCertificateBanner(container, d);
       }
       else
       {
         initializeNormalBanner(container);
       }
       
       // Kept so that an import completed in the details activity can dismiss the dialog before
       // accepting.
       mBannerDialog = d;
       d.show();
       
       return;
    }
    
    /**
     * Nothing happens when the dialog's view has no title.
     */
    private void initializeNormalBanner(final View view)
    {
       TextView bannerTitle = (TextView) view.findViewById(R.id.banner_title_bar);
       
       if (bannerTitle != null)
       {
          bannerTitle.setText(UITranslator.getString(R.string.prompt_banner_title));
       }
    }
    private void initializeCertificateBanner(final View view, final AlertDialog d)
    {
       TextView bannerTitle = (TextView) view.findViewById(R.id.banner_title_bar);
       if (null != bannerTitle) 
             {  
       bannerTitle.setText(UITranslator.getString(R.string.prompt_certbanner_title)); 
             }  
       
       /// add details button
       d.setButton(DialogInterface.BUTTON_NEUTRAL, UITranslator.getString(R.string.banner_details_button),(DialogInterface.OnClickListener) null);
       // The handler is attached in onShow, when the buttons exist, and set directly on the Button
       // so a click opens the details without the dialog's default dismiss; the dialog stays up
       // while the summary activity runs.
       d.setOnShowListener(new DialogInterface.OnShowListener() {
          @Override
          public void onShow(DialogInterface dialog) {
           
              Button b = d.getButton(AlertDialog.BUTTON_NEUTRAL);
              b.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                  
                     Intent i = new Intent("com.cisco.anyconnect.vpn.android.CERTIFICATE_SUMMARY_SHOW_INTENT");
                     
                     i.putExtra("allow_import", mAllowImport);
                     i.putExtra("VpnCertificate", mBannerCert);
                     // Absent or empty reasons are left out of the intent.
                     if(mConfirmReasons != null && mConfirmReasons.length != 0)
                     {
                     i.putExtra("CONFIRM_REASONS", mConfirmReasons);
                     }
                    
                     startActivityForResult(i,REQUEST_SHOW_CERT_DETAILS);
                  
                  }
              });
          }
      });
      
       // Relabels the positive button for the certificate case while keeping the same accept
       // listener.
       d.setButton(AlertDialog.BUTTON_POSITIVE, UITranslator.getString(R.string.continue_send), mPositiveButtonListener);

       
       /// confirm reasons
       ViewGroup confirmContainer = (ViewGroup) view.findViewById(R.id.banner_cert_confirm_ll_container);
       CertConfirmReasons.initializeConfirmationReasons(this, confirmContainer, mConfirmReasons);

       /// cert warnings
       TextView bannerText = (TextView)view.findViewById(R.id.banner_cert_warnings);
       if( null != bannerText)
       {
          bannerText.setText(UITranslator.getString(R.string.most_users_cert_prompt_advice));
          bannerText.setVisibility(View.VISIBLE);
       }
       
       return;
    }

   /// send intent back to parent
   private void sendUserAcceptNotification()
   {
      // With no valid parent from the intent no notification is sent; the answer is still reported
      // through submitUserResponse.
      if ( null != mParentInfo )
      {
         Intent responseIntent = new Intent("com.cisco.anyconnect.vpn.android.BANNER_RESULT_BANNER_ACCEPTED" );
         // An explicit component built from the parent's package and class name, so the intent
         // goes only to that component.
         responseIntent.setComponent( new ComponentName(mParentInfo.packageName, mParentInfo.name));
         
         if ( null != mBannerCert )
         {
            responseIntent.putExtra("com.cisco.anyconnect.vpn.android.BANNER_RESULT_BANNER_ACCEPTED_KEY_CERT", mBannerCert);
         }
         
         // A failure to start the parent is only logged and does not stop the acceptance from
         // being submitted.
         try
         {
            if ( mParentInfo instanceof ActivityInfo ) 
            {
               startActivity(responseIntent);
            }
            else
            {
               startService(responseIntent);
            }
         }
         catch ( Exception e)
         {
            AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                  "Failed to send send Banner Notification to parent", e);
         }
      }
   }
   
   
  
    
   /**
    * Accept listener shared by the plain and certificate dialogs; it never requests import, which
    * only the details activity path does.
    */
   private DialogInterface.OnClickListener mPositiveButtonListener = new DialogInterface.OnClickListener()
   {
     public void onClick(DialogInterface dialog, int which)
     {
         onBannerAccept(false);
         dialog.dismiss();
     }
   };


   
   private void onBannerAccept( boolean importCert)
   {
      // The parent is notified before the result is submitted.
      sendUserAcceptNotification();
      submitUserResponse(true, importCert );
   }
   

   private void onBannerReject()
   {
      submitUserResponse(false, false);
   }
   
   /**
    * Does not call the superclass; submitUserResponse treats back as a rejection and finishes the
    * activity itself.
    */
   @Override
   public void onBackPressed()
   {
      AppLog.logDebugBuildDebugMessage( AppLog.Severity.DBG_INFO, ENTITY_NAME, "onBackPressed" );
      submitUserResponse( false, false );
   }
   
   private void submitUserResponse( boolean bAccept, boolean importCert )
   {
      AppLog.dt( "Submitting user response: " + bAccept + " " + importCert  );
      
      // RESULT_OK on accept, RESULT_CANCELED otherwise, for whatever started this activity for a
      // result.
      setResult(bAccept?RESULT_OK:RESULT_CANCELED);

      // finish() only schedules teardown, so the connection manager is still active for the
      // service call below.
      finish();
      
      if ( bAccept )
      {
         AppLog.logDebugMessage( AppLog.Severity.DBG_TRACE, ENTITY_NAME, "User accepted banner" );
      }
      else
      {
         AppLog.logDebugMessage( AppLog.Severity.DBG_TRACE, ENTITY_NAME, "User rejected banner" );
      }
      
      // Generic usage reports through setResult, the parent intent and the TLS helper's trust
      // prompt; the service is never called.
      if( mGenericUsage == false)
      {
         try
         {
            IVpnService vpnService = mServiceConnMgr.GetService();
            
            // With no bound service the user sees an error popup and the answer is not delivered.
            if ( null == vpnService )
            {
               Globals.PopupError(this, UITranslator.getString(R.string.connection_to_vpn_service_failed));
               AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, 
                     ENTITY_NAME, "Unexpected NULL VpnService; cannot submit user response.");
               return;
            }
            
            if ( null == mBannerCert )
            {
               vpnService.SetBannerResponse( bAccept );
            }
            else
            {
               vpnService.SetCertBannerResponse( bAccept, importCert );
            }
         }
         catch ( RemoteException re )
         {
            // Only logged; the activity is already finishing.
            AppLog.logDebugMessage( AppLog.Severity.DBG_INFO, 
                  ENTITY_NAME, "Cannot submit user response due to RemoteException");
         }
      }
      else
      {
         AnyConnectSslUtil.getInstance(this).notifyCertPromptResult(bAccept);
      }

      return;
   }

   protected void onResume()
   {
      // Visibility changes are forwarded only in service mode, where the connection manager
      // exists.
      if(mGenericUsage == false)
      {
         mServiceConnMgr.OnVisibilityChange( true );
      }
      super.onResume();
   }
   
   protected void onPause()
   {
      if ( mGenericUsage == false )
      {
         mServiceConnMgr.OnVisibilityChange( false );
      }
      
      super.onPause();
   }
   
   
   protected void onDestroy()
   {
      // the connection manager is not created when onCreate finishes early
      if( false == mGenericUsage && null != mServiceConnMgr)
      {
         mServiceConnMgr.Deactivate();
      }
      
      super.onDestroy();
   }
   @Override
   public void onActivityResult( int requestCode, int resultCode, Intent resultIntent )
   {
      super.onActivityResult( requestCode, resultCode, resultIntent );
      switch ( requestCode )
      {
         case REQUEST_SHOW_CERT_DETAILS:
         {
            // Only an OK result with import_cert true acts; a cancel or an OK without import
            // leaves the banner dialog open for the user to decide.
            if ( RESULT_OK == resultCode )
            {
               /// Check the boolean extra from the certificate summary activity
               boolean importCert = resultIntent.getBooleanExtra( "import_cert", false );
               if( importCert )
               {
                  AppLog.logDebugMessage( AppLog.Severity.DBG_INFO, ENTITY_NAME, "Component installation successful." );
                  // Dismissed here because this acceptance path bypasses the dialog's own buttons.
                  if ( null != mBannerDialog )
                  {
                     mBannerDialog.dismiss();
                  }
                  // The details button exists only for a certificate banner, so in service mode
                  // this reaches the service as SetCertBannerResponse(true, true).
                  onBannerAccept( true );
               }
            }
            break;
         }
         default:
         {
            AppLog.logDebugMessage( AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Received result for unexpected request: " + requestCode );
            break;
         }
      }
      return;
   }
}
