/*
 * Shows alert messages described by Intent extras and queues them in a PopupManager, so that
 * several messages can be shown one after another. Each Intent, from onCreate or onNewIntent, adds
 * one popup when it carries non-empty text, taken from the main text extra or from HTML help text
 * converted to plain text. Extras also set a neutral button with its Intent, a negative label, a
 * disabled positive button and whether the popup can be cancelled. When a popup finishes, the
 * listener shows the next queued one, or finishes the activity once the queue is empty.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.support.v4.app.FragmentActivity;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.ui.helpers.PopupManager;
import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 * An alert popup activity to deal with one or more messages. 
 * <p> 
 * The activity can be customized by providing a simple "Intent". 
 */
@SuppressWarnings("nls")
public class PopupActivity extends FragmentActivity
{
   private static final String ENTITY_NAME = "PopupActivity";   
   
   /**
    * This listener refers to mPopupMgr, which is assigned after it. That works because the
    * callback only runs after construction, once a popup has finished.
    */
   private PopupManager.IPopupListener mPopupListener = new PopupManager.IPopupListener()
   {
      @Override
      public void onPopupFinished()
      {
         if (mPopupMgr.hasPopupToShow())
         {
            mPopupMgr.showNextPopup();
         }
         else
         {
            finish();
         }
      }
   };
     
   private final PopupManager mPopupMgr = new PopupManager(mPopupListener);
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      handleIntent(getIntent());      
   }

   private void showPopup(String title, 
                          String text, 
                          String neutralButtonLabel,
                          Intent neutralAction,
                          boolean disablePositiveButton,
                          boolean isCancelable, 
                          String negativeButtonLabel)
   {
      PopupManager.AlertPopup popupEvt = new PopupManager.AlertPopup(mPopupMgr, 
                                                      title, 
                                                      text, 
                                                      neutralButtonLabel,
                                                      neutralAction, 
                                                      this, 
                                                      disablePositiveButton,
                                                      isCancelable, 
                                                      negativeButtonLabel);
      // The popup is queued first and then shown only if the manager reports one pending, so
      // popups from several intents are shown in order.
      mPopupMgr.addPopup(popupEvt);
      if (mPopupMgr.hasPopupToShow())
      {
         mPopupMgr.showNextPopup();
      }
   }
   
   private void handleIntent(Intent intent)
   {
      // Popups can be cancelled unless the sender sets this extra to false.
      final boolean isCancelable = intent.getBooleanExtra("com.cisco.anyconnect.vpn.android.POPUP_IS_CANCELABLE", true);
      
      String text = intent.getStringExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY");
      // The HTML help text is used only when the main text extra is absent, and Html.fromHtml
      // strips its markup to plain text.
      if (text == null && intent.hasExtra("help_text"))
      {
         // a help text (HELP_SHOW_INTENT) comes as HTML
         text = Html.fromHtml(intent.getStringExtra("help_text")).toString();
      }
      // A null or empty message is only logged, and no popup is queued.
      if (text != null && !text.equals(""))
      {
         
         String neutralLabel = intent.getStringExtra("com.cisco.anyconnect.vpn.android.POPUP_NEUTRAL_BUTTON_LABEL_KEY");
         Intent neutralIntent = intent.getParcelableExtra("com.cisco.anyconnect.vpn.android.POPUP_NEUTRAL_BUTTON_INTENT_KEY");
         String negativeLabel = intent.getStringExtra("com.cisco.anyconnect.vpn.android.POPUP_NEGATIVE_BUTTON_LABEL_KEY");
         // The positive button stays enabled unless the sender asks for it to be disabled.
         boolean isPositiveButtonDisabled = 
               intent.getBooleanExtra("com.cisco.anyconnect.vpn.android.POPUP_POSITIVE_BUTTON_DISABLED", false);
         
         // Every popup uses the app name as its title, whatever the Intent carries.
         final String title = UITranslator.getString(R.string.app_name);
         showPopup(title, text, neutralLabel, neutralIntent, isPositiveButtonDisabled, isCancelable, negativeLabel);
      }
      else
      {
         AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "popup intent doesnt contain a message");
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      
      // Shows any popup still queued when the activity returns to the foreground.
      if (mPopupMgr.hasPopupToShow())
      {
         mPopupMgr.showNextPopup();
      }            
   }

   @Override
   protected void onNewIntent(Intent intent)
   {
      // Each new Intent adds another popup to the same activity; setIntent is not called, so
      // getIntent still returns the original Intent.
      handleIntent(intent);
   }
}
