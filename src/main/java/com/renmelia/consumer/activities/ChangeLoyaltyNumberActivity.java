/*
 * Edits the account's number for one loyalty programme, picked by the "extra_loyalty_key" extra.
 * If that programme is not found, the activity finishes at once, with no views set up and no
 * receiver registered. The field is filled with the number stored under the programme's label and
 * set to upper-case input without suggestions. The IME Send action, the Enter or D-pad key and
 * onSubmit all lead to submitLoyaltyNumber. That method checks the length, then starts
 * SetLoyaltyTask tagged with this instance's action id. loyaltyReceiver closes the progress
 * dialog, then finishes on success or shows the error dialog.
 */
package com.renmelia.consumer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.util.UniqueIdGenerator;
import com.renmelia.consumer.dialogs.ProgressDialogFragment;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.entities.Quote;
import com.renmelia.consumer.services.requests.SetLoyaltyTask;
import com.renmelia.consumer.utils.DialogUtils;
import com.renmelia.consumer.utils.LoyaltyPrograms;
import com.renmelia.consumer.utils.ViewUtils;

/**
 * Activity that enables the user to change their loyalty programme number.
 * 
 */
public class ChangeLoyaltyNumberActivity extends SubmitActivity {

  /** The selected loyalty program */
  private Quote loyaltyProgram;

  /** Editable loyalty text */
  private EditText loyaltyInput;

  /** Unique action for loyalty */
  private String loyaltyAction = UniqueIdGenerator.generateId();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.change_loyalty_number);

    // The lookup can return null, and that case ends the activity below.
    loyaltyProgram = LoyaltyPrograms.getProgramById(getIntent().getStringExtra("extra_loyalty_key"));

    if (loyaltyProgram == null) {
      finish();
    } else {
      // The title and hint both come from values on the selected programme object.
      getSupportActionBar().setTitle(loyaltyProgram.getMinValue());

      

      AccountDetails accountDetails = preferences.getAccountDetails();

      loyaltyInput = (EditText) findView(R.id.edittext_loyalty_number);
      // set inputType to capitalised text without suggestions
      loyaltyInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
          | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
      // The label is the key both for reading the stored number and for the task.
      loyaltyInput.setText(accountDetails.getLoyaltyNumber(loyaltyProgram.getLabel()));
      loyaltyInput.setHint(loyaltyProgram.getStepValue());

      loyaltyInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          boolean handled = false;
          // Other editor actions return false, so the framework's default handling still runs.
          if (actionId == EditorInfo.IME_ACTION_SEND) {
            submitLoyaltyNumber();
            handled = true;
          }
          return handled;
        }
      });

      loyaltyInput.setOnKeyListener(new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
          // Acts on key-down only, so a single press submits once.
          if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
              case KeyEvent.KEYCODE_DPAD_CENTER:
              case KeyEvent.KEYCODE_ENTER:
                submitLoyaltyNumber();
                return true;
            }
          }
          return false;
        }
      });

      // The saved id is restored before registering, so the filter matches the id a still-running
      // task will broadcast.
      if (savedInstanceState != null) {
        loyaltyAction = savedInstanceState.getString("save_key_loyalty_action", loyaltyAction);
      }
      // register broadcast receiver
      broadcastManager.registerReceiver(loyaltyReceiver, new IntentFilter(loyaltyAction));
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("save_key_loyalty_action", loyaltyAction);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    broadcastManager.unregisterReceiver(loyaltyReceiver);
  }

  /**
   * Sets the loyalty number on the account on the server.
   */
  private void submitLoyaltyNumber() {
    // Trimming means surrounding spaces don't count. " AB123456 " has length 8 and is sent, and
    // "AB12" shows the toast. An empty string skips the length check and is sent as it is.
    final String loyaltyNumber = loyaltyInput.getEditableText().toString().trim();

    // a non-empty number must have exactly 8 characters
    if (loyaltyNumber.length() > 0 && loyaltyNumber.length() != 8) {
      ViewUtils.showToastRes(this, R.string.invalid_iberia_plus_loyalty_number);
    } else {
      // The task carries loyaltyAction, so its result broadcast matches loyaltyReceiver's filter.
      new SetLoyaltyTask(application, loyaltyAction, loyaltyProgram.getLabel(), loyaltyNumber, preferences)
          .execute(new Void[0]);

      // show waiting dialog until receiver fires
      DialogUtils.showDialog(this,
          ProgressDialogFragment.newInstance(getString(R.string.android_processing), true, false, null), "dialog_working");
    }
  }
  
  @Override
  protected void onSubmit() {
      submitLoyaltyNumber();
  }

  /**
   * Receives the result of the loyalty set task and handles accordingly with a Toast or Dialog
   */
  private BroadcastReceiver loyaltyReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The error reads as -1 if the extra is missing, which counts as failure.
      int error = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
      // The progress dialog is dismissed before branching, so it closes on success and on failure
      // alike.
      DialogUtils.dismissDialog(ChangeLoyaltyNumberActivity.this, "dialog_working");

      if (error == 0) {
        ViewUtils.showToastRes(ChangeLoyaltyNumberActivity.this, R.string.your_iberia_number_was_successfully_changed);
        finish();
      } else {
        showErrorDialog(error);
      }
    }
  };

}
