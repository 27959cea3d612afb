/*
 * Runs a two-step number change inside one container. ChangeMobileFragment takes the new number
 * and reports through fragmentListener. That listener either finishes, or replaces the fragment
 * with a VerifyMobileFragment on the back stack. The verify fragment calls back through the
 * VerifyMobileListener methods: editing or cancelling pops back to the first step, and submitPin
 * starts PhoneConfirmTask tagged with this instance's action id. changeMobileReceiver handles the
 * result: success tracks the change and finishes, and failure clears the PIN and shows the error.
 * The Back key and the action-bar Up button go to the shown fragment's cancel prompt when it has
 * one.
 */
package com.renmelia.consumer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.renmelia.consumer.R;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.util.UniqueIdGenerator;
import com.renmelia.consumer.dialogs.ProgressDialogFragment;
import com.renmelia.consumer.fragments.CancelPrompter;
import com.renmelia.consumer.fragments.ChangeMobileFragment;
import com.renmelia.consumer.fragments.RefreshListener;
import com.renmelia.consumer.fragments.VerifyMobileFragment;
import com.renmelia.consumer.services.requests.PhoneConfirmTask;
import com.renmelia.consumer.utils.DialogUtils;

/**
 * Activity that enables the user to change their mobile number. The steps involved are entering a
 * new mobile number and then verifying it with a code.
 * 
 */
public class ChangeMobileActivity extends SubmitActivity implements VerifyMobileFragment.VerifyMobileListener {

  // unique action for mobile change
  private String changeMobileAction = UniqueIdGenerator.generateId();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fragment_container_layout);

    ChangeMobileFragment fragment;
    // On first creation the fragment is added. On recreation the fragment manager has restored the
    // container's fragment, so it is looked up instead of adding a second one.
    if (savedInstanceState == null) {
      fragment = new ChangeMobileFragment();
      getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
    } else {
      changeMobileAction = savedInstanceState.getString("save_key_change_mobile_action", changeMobileAction);
      Fragment viewedFragment = getSupportFragmentManager().findFragmentById(R.id.container);
      // fragmentListener is a field of this instance, so after recreation it must be set again on
      // the restored first-step fragment. When the verify step is showing, nothing is attached
      // here.
      if (viewedFragment instanceof ChangeMobileFragment) {
        fragment = (ChangeMobileFragment) viewedFragment;
      } else {
        fragment = null;
      }
    }

    if (fragment != null) {
      fragment.setVerificationListener(fragmentListener);
    }

    // Registered after the saved id is restored, so the filter matches the id a running
    // PhoneConfirmTask was given.
    broadcastManager.registerReceiver(changeMobileReceiver, new IntentFilter(changeMobileAction));
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("save_key_change_mobile_action", changeMobileAction);
  }

  @Override
  protected void onDestroy() {
    broadcastManager.unregisterReceiver(changeMobileReceiver);
    super.onDestroy();
  }

  @Override
  protected void onSubmit() {
    Fragment viewedFragment = getSupportFragmentManager().findFragmentById(R.id.container);
    // Submit goes to whichever fragment is showing, if it implements RefreshListener. Otherwise it
    // does nothing.
    if (viewedFragment instanceof RefreshListener) {
      ((RefreshListener) viewedFragment).onRefresh();
    }
  }

  /**
   * Shows the cancel prompt of the current fragment on back, if it has one
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      Fragment viewedFragment = getSupportFragmentManager().findFragmentById(R.id.container);
      // Returning true consumes Back, so the prompt shows instead of leaving the screen. Fragments
      // without a prompt fall through to default Back handling.
      if (viewedFragment instanceof CancelPrompter) {
        ((CancelPrompter) viewedFragment).showCancelPrompt();
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Back button in action bar
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      Fragment viewedFragment = getSupportFragmentManager().findFragmentById(R.id.container);
      // Up is treated the same as Back. Other menu items go to the superclass.
      if (viewedFragment instanceof CancelPrompter) {
        ((CancelPrompter) viewedFragment).showCancelPrompt();
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onEditNumber() {
    // go back to change number
    getSupportFragmentManager().popBackStack();
  }

  @Override
  public void onCancelVerification() {
    // go back to the previous fragment
    getSupportFragmentManager().popBackStack();
  }

  @Override
  public void submitPin(String oldMobile, String mobile) {
    // send task
    DialogUtils.showDialog(
        this,
        ProgressDialogFragment.newInstance(getString(R.string.android_validating_code), true, false,
            null), "dialog_validating_code");

    // confirm code
    new PhoneConfirmTask(application, changeMobileAction, oldMobile, mobile).execute(new Void[0]);
  }

  private ChangeMobileFragment.VerificationListener fragmentListener = 
          new ChangeMobileFragment.VerificationListener() {

        
    @Override
    public void onSuccess() {
      finish();
    }

    @Override
    public void onMobileChanged(String newMobile) {
      // addToBackStack(null) is what lets onEditNumber and onCancelVerification return to the
      // first step by popping. commitAllowingStateLoss lets the swap run even after state has been
      // saved, though the change can then be lost if the activity is recreated.
      VerifyMobileFragment fragment =
          VerifyMobileFragment.newInstance(newMobile);

      // Begin the transaction
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.container, fragment).addToBackStack(null).commitAllowingStateLoss();
    }

  };

  /**
   * Handles the result of confirming the code
   */
  private BroadcastReceiver changeMobileReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      int error = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
      // Closes the dialog submitPin opened, using the same tag, before either branch.
      DialogUtils.dismissDialog(ChangeMobileActivity.this, "dialog_validating_code");

      if (error == 0) {
        MixpanelTracker.track(application, "Mobile Changed", null);
        finish();
      } else {

        // report error 15 as error 3303
        if (error == 15) {
          // Code 15 is shown as 3303 and every other code is shown unchanged. For example, 15
          // becomes 3303 and 1405 stays 1405.
          error = 3303;
        }

        // clear the pin since it didn't work
        ((VerifyMobileFragment) getSupportFragmentManager().findFragmentById(R.id.container))
            .clearPin();
        // Shown after the PIN is cleared, so the user re-enters it in the verify fragment that is
        // still on screen.
        showErrorDialog(error);

      }

    }
  };

}
