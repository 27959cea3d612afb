/*
 * Shows a sign-in and sign-up panel inside a sliding container at the bottom of the home screen.
 * The panel expands on resume when it has no anchor. It collapses on a tap, on back, or when a
 * sign-up or sign-in action is chosen, and reaching level 0 pops the back stack. A PayPal nonce
 * from the helper starts account creation, and activity results are forwarded to the helper.
 */
package com.renmelia.consumer.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.braintreepayments.api.models.PayPalAccountNonce;
import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.registration.AccountCreationActivity;
import com.renmelia.consumer.signup.SignUpButtonsHelper;
import com.renmelia.consumer.widgets.SlidingLayout;

public class Home2BottomSignInFragment extends HomeBaseFragment {

  private SlidingLayout slidingContainer;
  private SignUpButtonsHelper signupFlowController;

  private SignUpButtonsHelper.SignUpActions signupFlowListener = new SignUpButtonsHelper.SignUpActions() {

    @Override
    public void onPayPalNonce(PayPalAccountNonce payPalAccountNonce) {
      // A PayPal nonce starts account creation with that nonce and "Profile Button" as the source.
      // The other three actions only collapse the panel.
      startActivity(AccountCreationActivity.createIntent(getContext(), "Profile Button",
          payPalAccountNonce));
    }

    @Override
    public void onCreateAccount() {
      collapsePanel();
    }

    @Override
    public void onPayPalSignUp() {
      collapsePanel();
    }

    @Override
    public void onSignIn() {
      collapsePanel();
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Inflate the layout for this fragment
    View v =
        inflater.inflate(R.layout.home2_bottom_signin_fragment_layout, container, false);

    slidingContainer = findView(v, R.id.signup_sliding_container);
    slidingContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        collapsePanel();
      }
    });
    slidingContainer.setOnLevelChangedListener(new SlidingLayout.OnLevelChangedListener() {
      @Override
      public void onLevelChanged(final int level) {

        // Reaching level 0 while resumed pops one back stack entry. This is what removes the panel
        // once a collapse finishes, and it is skipped when the stack is empty.
        if (level == 0 && isResumed()) {
          FragmentManager fm = getFragmentManager();
          if (fm != null && fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
          }
        }
      }
    });

    return v;
  }

  @Override
  public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Built here rather than in onCreateView because it takes getView(), which is set only after
    // onCreateView returns. onActivityResult relies on it being set.
    signupFlowController =
        new SignUpButtonsHelper(getView(), null, this, signupFlowListener, featureFlags);
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    signupFlowController.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onResume() {
    super.onResume();
    // A negative anchor index means the container is not resting on any anchor, so the panel is
    // opened.
    if (slidingContainer.getCurrentAnchor() < 0) {
      expandPanel();
    }
  }

  @Override
  public boolean onKey(int keyCode, KeyEvent event) {
    // Back is consumed while the panel is off anchor 0 and collapses it. Once collapsed, back
    // falls through to the base handling.
    if (keyCode == KeyEvent.KEYCODE_BACK && isAdded() && slidingContainer.getCurrentAnchor() != 0) {
      collapsePanel();
      return true;
    } else {
      return super.onKey(keyCode, event);
    }
  }

  public void expandPanel() {
    // Posted to the view's queue rather than run inline, so the slide to the last level happens
    // after the current work on the UI thread finishes.
    this.slidingContainer.post(new Runnable() {
      @Override
      public void run() {
        slidingContainer.slideToLast(true).execute();
      }
    });
  }

  public void collapsePanel() {
    this.slidingContainer.slideToAnchor(0, true).execute();
  }
}
