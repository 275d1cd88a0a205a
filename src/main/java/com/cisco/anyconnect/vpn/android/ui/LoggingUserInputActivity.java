/*
 * Collects a problem description and reproduction steps, prefilled from the launching Intent's
 * EMAIL_PROB and EMAIL_STEPS extras, and returns the edited text to the caller. Submit returns
 * only when both fields are non-empty; Cancel and Back return at once. Every exit goes through
 * sendResultBack, which always uses RESULT_OK, so the caller must read the EMAIL_SUBMIT flag to
 * tell a submit from a cancel.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.ui.view.ButtonBar;

public class LoggingUserInputActivity extends ACActivity {

   /**
    * These keys are used both for the incoming Intent and for the result Intent, so the caller can
    * pass earlier text back in.
    */
   public final static String EMAIL_PROB = "problem_statement";  // problem statement in text
   public final static String EMAIL_STEPS = "reproduce_steps"; // reproducing steps in text
   public final static String EMAIL_SUBMIT = "submit"; // submit the user input
   private final String ENTITY_NAME = "LoggingUserInputActivity";
   private String mEmailProblem;
   private EditText mProblemET;
   private String mEmailReproSteps;
   private EditText mReproduceET;
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // 1. get info from the input intent
      Intent intent = getIntent();
      mEmailProblem = intent.getStringExtra(EMAIL_PROB);
      mEmailReproSteps = intent.getStringExtra(EMAIL_STEPS);
      
      // 2. show the layout     
      initLayout();
   }
   
   private void initLayout() {
      setContentView(R.layout.user_desc_email_log);
      mProblemET = (EditText)findViewById(R.id.problem_desc);
      mReproduceET = (EditText)findViewById(R.id.reproduce_steps);
      
      // The fields are prefilled only with non-empty extras, so a missing extra leaves the
      // layout's default text in place.
      if (mEmailProblem != null && mEmailProblem.length() > 0) {
         mProblemET.setText(mEmailProblem);
      }
      
      if (mEmailReproSteps != null && mEmailReproSteps.length() > 0) {
         mReproduceET.setText(mEmailReproSteps);
      }
      
      ButtonBar buttonBar = (ButtonBar) findViewById(R.id.logging_user_input);
      buttonBar.setPositiveButtonOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v)
         {
            String probText = mProblemET.getText().toString();
            String reproduceText = mReproduceET.getText().toString();
            // Both fields must have text before a submit; otherwise an info popup asks for the
            // steps and the activity stays open.
            if ( (probText.length() > 0) && (reproduceText.length() > 0) ) { 
               sendResultBack(true);
            } else {
               Globals.PopupInfo(LoggingUserInputActivity.this, 
                                 UITranslator.getString(R.string.user_desc_email_log_title), 
                                 UITranslator.getString(R.string.prompt_user_to_enter_steps));
            }
           
         } 
      });
      
      buttonBar.setNegativeButtonOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v)
         {
            sendResultBack(false);
         } 
      });
   }
   
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      if (KeyEvent.KEYCODE_BACK == keyCode)
      {
         // sendResultBack sets the result and calls finish; super.onKeyDown then still handles the
         // Back key.
         sendResultBack(false);
      }
      return super.onKeyDown(keyCode, event);
   }
   
   // Returns the user input to the caller, with the submit flag set in the intent
   private void sendResultBack(boolean submit) {
      // The field checks fall back to the values read from the Intent if the views were never
      // inflated.
      if (mProblemET != null) {
         mEmailProblem = mProblemET.getText().toString();
      }
      if (mReproduceET != null) {
         mEmailReproSteps = mReproduceET.getText().toString();
      }
      
      Intent intent = new Intent();
      intent.putExtra(EMAIL_PROB, mEmailProblem);
      intent.putExtra(EMAIL_STEPS, mEmailReproSteps);
      intent.putExtra(EMAIL_SUBMIT, submit);
      // The result code is RESULT_OK even on cancel, so the submit extra is the only signal of the
      // user's choice.
      setResult(RESULT_OK, intent);
      finish();
   }
}
