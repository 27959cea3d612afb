/*
 * Lets the user replace the account email. onCreate fills the field from the stored account
 * details and listens on a broadcast action made for this instance. submitEmail is reached from
 * the Enter or D-pad key and from onSubmit; it checks the trimmed text twice before starting
 * CustomerEmailTask with that action. changeEmailReceiver takes the result, closes the progress
 * dialog, and either finishes or shows the error. The action id is saved and restored across
 * recreation, so the new instance listens on the same id the task was given.
 */
package com.renmelia.consumer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.renmelia.consumer.R;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.util.UniqueIdGenerator;
import com.renmelia.consumer.dialogs.ProgressDialogFragment;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.services.requests.CustomerEmailTask;
import com.renmelia.consumer.utils.DialogUtils;
import com.renmelia.consumer.utils.ValidationUtils;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.utils.StringUtils;

/**
 * Activity that enables the user to change their email address.
 * 
 */
public class ChangeEmailActivity extends SubmitActivity {
  
  private AccountDetails accountDetails;

  // input for the new email address
  private EditText emailInput;

  // unique action for email change
  private String changeEmailAction = UniqueIdGenerator.generateId();
  

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.change_email);
    
    // The view is tracked only on first creation, so recreation does not log a second view. On
    // recreation the saved action id replaces the one generated for the new instance.
    if (savedInstanceState == null)
        MixpanelTracker.track(application, "View Change Email", null);
    else
        changeEmailAction = savedInstanceState.getString("save_key_change_email_action", changeEmailAction);
    getSupportActionBar().setTitle(R.string.change_email_address);

   
    accountDetails = preferences.getAccountDetails();

    emailInput = ((EditText) findViewById(R.id.edittext_new_email)); 
    // Starts from the current address, so the user edits it rather than typing it from scratch.
    emailInput.setText((accountDetails.getEmailAddress()));
    
    emailInput.setOnKeyListener(new View.OnKeyListener() {
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only key-down is acted on, so one press submits once and the key-up is not a second
        // submit. Other keys return false and are handled as normal text input.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
              submitEmail();
              return true;
          }
        }
        return false;
      }
    });

    // Registered after the saved id is restored, so the filter matches the id handed to any
    // running task.
    broadcastManager.registerReceiver(changeEmailReceiver, new IntentFilter(changeEmailAction));
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("save_key_change_email_action", changeEmailAction);
  }

  @Override
  protected void onDestroy() {
    broadcastManager.unregisterReceiver(changeEmailReceiver);
    super.onDestroy();
  }

  private void submitEmail() {
    String newEmail = emailInput.getEditableText().toString().trim();

    // The two checks run in order, each with its own message. Only text that passes the pattern
    // check and then ValidationUtils is sent.
    if (!StringUtils.matchesEmailPattern(newEmail)) {
        ViewUtils.showToastRes(this, R.string.invalid_email);
    } else if (!ValidationUtils.isValidEmail(newEmail)) {
        ViewUtils.showToastRes(this, R.string.error_invalid_email_check);
    } else {
        
      CustomerEmailTask task = new CustomerEmailTask(application, changeEmailAction, newEmail, preferences);
      // The dialog stays up until changeEmailReceiver dismisses it by the tag "dialog_working".
      task.execute(new Void[0]);

      //show waiting dialog until receiver fires
      DialogUtils.showDialog(this, ProgressDialogFragment.newInstance(getString(R.string.android_processing), true, false, null), "dialog_working");
    }
  }
  
  @Override
  protected void onSubmit() {
      submitEmail();
  }


  /**
   * Receives the result of the email change task and handles accordingly with a Toast or Dialog 
   */
  private BroadcastReceiver changeEmailReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A broadcast without the error extra reads as -1, so it takes the failure branch.
      int error = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
      // Dismissed before both branches, so neither success nor failure leaves the spinner showing.
      DialogUtils.dismissDialog(ChangeEmailActivity.this, "dialog_working");

      if (error == 0) {
        ViewUtils.showToastRes(ChangeEmailActivity.this, R.string.android_email_request_succeeded);
        MixpanelTracker.track(application, "Email Changed", null);
        finish(); 
      } else {
        showErrorDialog(error);
      }
    }
  };

}
