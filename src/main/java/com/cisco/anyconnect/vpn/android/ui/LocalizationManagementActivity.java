/*
 * Shows the locales the VPN service offers, with the active one marked, and lets the user restore
 * the default localization data or import it from a server. initializeToolList builds two tools.
 * The import tool's result Intent comes back through onToolResult, while the restore tool calls
 * onRequestOperation directly. onRequestOperation may ask for confirmation, then requestOperation
 * asks the service to start the work, shows a spinner and records mCurrentOp. The service later
 * reports completion through mImportListener, which posts to the UI thread so that
 * onOperationFinished can clear that state and report the outcome. Requests are refused until
 * OnServiceConnected has set mVpnService, and while another operation is pending.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.IImportListener;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.VpnServiceResult;
import com.cisco.anyconnect.vpn.android.ui.helpers.BaseToolsActivity;
import com.cisco.anyconnect.vpn.android.ui.helpers.IToolOnClickCB;
import com.cisco.anyconnect.vpn.android.ui.helpers.IToolOnResultCB;
import com.cisco.anyconnect.vpn.android.ui.helpers.ToolsAdapter;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Activity managing operations related to localization.
 */
@SuppressWarnings("nls")
public class LocalizationManagementActivity extends BaseToolsActivity {
   private static final String ENTITY_NAME = "LocalizationManagmentActivity";

   /**
    * Each constant bundles the request id that onToolResult matches, string resource ids for its
    * messages, and whether the user must confirm first; the -1 prompt id of ImportServerL10n is
    * never read, because getPromptMsg is only called when shouldPrompt is true.
    */
   enum Operation {
      RestoreDefaultL10n(0, R.string.tool_restore_localization_request_msg, 
                            R.string.tool_restore_localization_failure_msg, 
                            R.string.tool_restore_localization_success_msg, 
                            true, R.string.tool_restore_localization_prompt_msg),
      
      ImportServerL10n(1, R.string.tool_localization_server_import_request_msg, 
                          R.string.tool_localization_server_import_failure_msg, 
                          R.string.tool_localization_server_import_success_msg, 
                          false, -1);
      
      /**
       * The same id is passed to the tool list and to getDefaultOnClickHander in
       * initializeToolList, so a tool result can be matched back to its operation.
       */
      private final int mRequestId;
      private final int mRequestMsg;
      private final int mFailureMsg;
      private final int mSuccessMsg;
      private final boolean mPrompt;
      private final int mPromptMsg;
      
      Operation(int id, int requestMsg, int failureMsg, int successMsg, boolean prompt, int promptMsg) {
         mRequestId = id;
         mRequestMsg = requestMsg;
         mFailureMsg = failureMsg;
         mSuccessMsg = successMsg;
         mPrompt = prompt;
         mPromptMsg = promptMsg;
      }

      /**
       * @return the requestId
       */
      public int getRequestId() {
         return mRequestId;
      }

      /**
       * @return the requestMsg
       */
      public int getRequestMsg() {
         return mRequestMsg;
      }

      /**
       * @return the failureMsg
       */
      public int getFailureMsg() {
         return mFailureMsg;
      }

      /**
       * @return the successMsg
       */
      public int getSuccessMsg() {
         return mSuccessMsg;
      }
      
      /**
       * @return the prompt
       */
      public boolean shouldPrompt() {
         return mPrompt;
      }
      
      /**
       * @return the promptMsg
       */
      public int getPromptMsg() {
         return mPromptMsg;
      }
   }

   /**
    * Non-null only while a service operation is pending: it is set after the service accepts a
    * request and cleared in onOperationFinished, and it blocks any new request in the meantime.
    */
   private Operation mCurrentOp;

   /**
    * Progress dialog shown while mCurrentOp is pending; it is dismissed when the operation
    * finishes or the activity is destroyed.
    */
   private ProgressDialog mSpinner;

   /**
    * Stays null until OnServiceConnected has registered the listener and filled the list;
    * requestOperation treats null as no service.
    */
   private IVpnService mVpnService;

   /**
    * Kept so that onDestroy can dismiss a confirmation prompt that is still open.
    */
   private AlertDialog mDialog;

   /**
    * Import Listener
    */
   private IImportListener mImportListener = new IImportListener.Stub()
   {

      // Binder callbacks arrive off the UI thread, so each result is posted with runOnUiThread
      // before it touches dialogs or mCurrentOp.
      @Override
      public void RestoreDefaultL10nDataCB(final boolean result) throws RemoteException
      {
         runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
               onOperationFinished(Operation.RestoreDefaultL10n, result);
            }
         });
      }

      @Override
      public void ImportServerL10nDataCB(final boolean result) throws RemoteException
      {
         runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
               onOperationFinished(Operation.ImportServerL10n, result);
            }
         });
      }
   };

   /**
    * Connection to VPN Service
    */
   private ServiceConnectionManager mServiceConnection = new ServiceConnectionManager(new ServiceConnectionCB(this) {
      // The listener is registered before mVpnService is published, so no operation can start
      // before completions can be received. If registration throws, populateLocaleList is skipped
      // and mVpnService stays null, so later requests show the connection error.
      @Override
      public void OnServiceConnected(IVpnService vpnService)
      {
         try
         {
            vpnService.RegisterImportListener(mImportListener);
            populateLocaleList();
            mVpnService = vpnService;
         }
         catch (RemoteException e)
         {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected RemoteException", e);
         }
      }

      @Override
      public void OnServiceWillDisconnect(IVpnService vpnService, boolean isForcedShutdown, String shutdownMsg)
      {
         try
         {
            // Unregistering before the service goes away stops further completion callbacks to
            // this activity.
            vpnService.UnregisterImportListener(mImportListener);
         }
         catch (RemoteException e)
         {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected RemoteException", e);
         }
      }
   });

   /**
    * Only the import tool registers this callback (the restore tool passes null); it returns true
    * whether or not the request id is recognized.
    */
   private IToolOnResultCB onToolResult = new IToolOnResultCB() {
      @Override
      public boolean onResult(int request, Intent resultIntent)
      {
         if (Operation.ImportServerL10n.getRequestId() == request) {
            onRequestOperation(Operation.ImportServerL10n, resultIntent);    
         } else {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
                  "Unknown request id: " + request);
         }
         return true;
      }
   };

   /**
    * A callback whose operation differs from mCurrentOp is ignored, including one that arrives
    * when nothing is pending. Otherwise the state is cleared first, then the failure popup is
    * shown, or on success the changes are applied and a toast is shown.
    */
   private void onOperationFinished(Operation op, boolean result)
   {
      if (mCurrentOp == op)
      {
         mCurrentOp = null;
         if (mSpinner != null)
         {
            mSpinner.dismiss();
         }
         if (!result)
         {
            Globals.PopupError(this, UITranslator.getString(op.getFailureMsg()));
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Operation failed for " + op);
         }
         else
         {
            mChangeListener.ApplyChanges();
            Toast.makeText(this, UITranslator.getString(op.getSuccessMsg()), Toast.LENGTH_SHORT).show();
         }
      }
   }

   /**
    * Reads the "address" and "langcode" extras from the Intent returned by the import tool; if
    * either is missing, it returns OPERATION_FAILED without calling the service.
    */
   private VpnServiceResult importServerLocalization(Intent resultIntent) throws RemoteException
   {
      VpnServiceResult result;
      String sgUrl = resultIntent.getStringExtra("address");
      String langCode = resultIntent.getStringExtra("langcode");
      if (sgUrl != null && langCode != null)
      {
         result = mVpnService.ImportServerL10nData(sgUrl, langCode);
      }
      else
      {
         AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "importSGLocalization failed due to null data");
         result = VpnServiceResult.OPERATION_FAILED;
      }
      return result;
   }

   /**
    * The service call only starts the work: SUCCESS means the request was accepted, and the real
    * outcome arrives later through mImportListener.
    */
   private void requestOperation(Operation op, Intent data)
   {
      if (mVpnService == null)
      {
         Globals.PopupError(this, UITranslator.getString(R.string.failed_to_connect_to_service));
         AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unexpected null");
         return;
      }

      if (mCurrentOp != null)
      {
         Globals.PopupError(this, UITranslator.getString(R.string.service_operation_in_progress));
         AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "An operation is currently in progress.");
         return;
      }

      try
      {
         // Preset to failure so that the result is defined even if the switch matches no case.
         VpnServiceResult result = VpnServiceResult.OPERATION_FAILED;

         switch (op)
         {
         case RestoreDefaultL10n:
            result = mVpnService.RestoreDefaultL10nData();
            break;
         case ImportServerL10n:
            result = importServerLocalization(data);

         }

         // Both failure branches and the RemoteException path return before the spinner is shown,
         // so mCurrentOp stays null and the user can retry.
         if (VpnServiceResult.SUCCESS != result)
         {
            switch (result)
            {
            case OPERATION_IN_PROGRESS:
               Globals.PopupError(this, UITranslator.getString(R.string.service_operation_in_progress));
               AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Another operation is currently in progress.");
               return;
            default:
               Globals.PopupError(this, UITranslator.getString(op.getFailureMsg()));
               AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Operation failed");
               return;
            }
         }
      }
      catch (RemoteException e)
      {
         AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected RemoteException", e);
         return;
      }

      mSpinner = ProgressDialog.show(this, null, UITranslator.getString(R.string.please_wait), true);
      // This is set after the service call; because listener results are posted to the UI thread,
      // where this method is called from click and result callbacks, onOperationFinished runs only
      // after this assignment.
      mCurrentOp = op;
   }

   /**
    * Operations without a prompt run at once; the others run only when the user taps Yes in the
    * confirmation dialog.
    */
   private void onRequestOperation(final Operation op, final Intent data) {
      
      if ( !op.shouldPrompt() ) {
         requestOperation(op, data);
      }
      else 
      {
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         // With no arguments, String.format only processes format escapes in the prompt text.
         String alertText = String.format(UITranslator.getString(op.getPromptMsg()));
         builder.setMessage(alertText);
         builder.setTitle(UITranslator.getString(R.string.tool_localization_management_dialog_title));
         builder.setCancelable(true);
         builder.setPositiveButton(UITranslator.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
               requestOperation(op, data);
            }
         });
         builder.setNegativeButton(UITranslator.getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
               dialog.dismiss();
               // Clearing the field stops onDestroy from dismissing a dialog that is already gone.
               mDialog = null;
            }
         });
         mDialog = builder.create();
         mDialog.show();         
      }
      
   }
   
   /**
    * Fetches the service's locales, sorts them, and puts the localized default label at index 0
    * after sorting so it always stays first. An empty active locale string means the default is
    * active. For example, ["fr","de"] with active "" becomes rows [default, de, fr], and the
    * default row is marked active.
    */
   private void populateLocaleList()
   {
      try
      {
         // The service is taken from mServiceConnection rather than from mVpnService, because this
         // runs from OnServiceConnected before mVpnService is set.
         IVpnService vpnService = mServiceConnection.GetService();
         List<String> localeList = vpnService.GetAvailableLocales();

         if (localeList == null)
         {
            Globals.PopupError(this, UITranslator.getString(R.string.localization_management_error_get_all_locales));
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to get list of available locales");
            return;
         }
         Collections.sort(localeList);

         String activeLocale = vpnService.GetActiveLocale();

         if (activeLocale == null)
         {
            Globals.PopupError(this, UITranslator.getString(R.string.localization_management_error_get_active_locale));
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to get the active locale");
            return;
         }

         // None is considered the default pack
         String defaultLocale = UITranslator.getString(R.string.localization_management_locale_default);
         localeList.add(0, defaultLocale);

         // Indicate that the default locale is active should we get an empty string
         if (activeLocale.length() == 0)
         {
            activeLocale = defaultLocale;
         }

         LinearLayout linear = (LinearLayout) findViewById(R.id.localization_management_locales_list);
         // Clearing existing rows first means that repopulating replaces the list instead of
         // appending duplicates.
         linear.removeAllViews();
         for (String locale : localeList)
         {
            View view = getLayoutInflater().inflate(R.layout.locale_list_item, null);
            TextView textLabel = (TextView) view.findViewById(R.id.locale_list_label_text);
            TextView textValue = (TextView) view.findViewById(R.id.locale_list_value_text);
            textLabel.setText(locale);
            // Only the row equal to the active locale gets the active marker; the other rows keep
            // the layout's default value text.
            if (locale.equals(activeLocale))
            {
               textValue.setText(UITranslator.getString(R.string.localization_management_locale_active));
            }
            linear.addView(view);
         }         
      }
      catch (RemoteException e)
      {
         AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected RemoteException", e);
         Globals.OnTerminalError(this, UITranslator.getString(R.string.failed_to_connect_to_service));
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      setLayoutResource(R.layout.localization_management_activity);
      super.onCreate(savedInstanceState);
      // If activation fails, that is treated as a terminal error. On success, the list and
      // mVpnService are filled in later by OnServiceConnected.
      boolean stat = mServiceConnection.Activate();
      if (!stat)
      {
         Globals.OnTerminalError(this, UITranslator.getString(R.string.failed_to_connect_to_service));
      }
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
      // Deactivating the connection lets it stop delivering callbacks; the spinner and prompt are
      // then dismissed so that no dialog outlives the activity's window.
      mServiceConnection.Deactivate();
      if (mSpinner != null)
      {
         mSpinner.dismiss();
      }
      if (mDialog != null)
      {
         mDialog.dismiss();
      }
   }

   @Override
   protected LinkedList<ToolsAdapter.Tool> initializeToolList()
   {
      // The import tool's click handler is built from the action string and the same request id
      // that onToolResult checks, so its result is routed back there.
      LinkedList<ToolsAdapter.Tool> list = new LinkedList<ToolsAdapter.Tool>();
      list.add(new ToolsAdapter.Tool(UITranslator.getString(R.string.tool_localization_server_import_name),
                                     UITranslator.getString(R.string.tool_localization_server_import_description),
                                     Operation.ImportServerL10n.getRequestId(),
                                     getDefaultOnClickHander("com.cisco.anyconnect.vpn.android.LOCALIZATION_SERVER_IMPORT_SHOW_INTENT", new Bundle(), Operation.ImportServerL10n.getRequestId()),
                                     onToolResult));
      
      list.add(new ToolsAdapter.Tool(UITranslator.getString(R.string.tool_restore_localization_name), 
                                     UITranslator.getString(R.string.tool_restore_localization_description), 
                                     Operation.RestoreDefaultL10n.getRequestId(), 
                                     new IToolOnClickCB() {
                                       @Override
                                       public void onClick()
                                       {
                                          // Restore needs no input data, so an empty Intent is
                                          // passed only to satisfy the shared signature.
                                          onRequestOperation(Operation.RestoreDefaultL10n, new Intent());
                                       }
                                     }, 
                                     null));
      
      return list;
   }
}
