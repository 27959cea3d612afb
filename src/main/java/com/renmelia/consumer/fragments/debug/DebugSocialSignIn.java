/*
 * Debug screen with two checkboxes that mirror sign-in enable flags in the shared store, plus a
 * button that starts the Google Now flow through the application object. Feature flag spinners are
 * then added to the whole inflated view.
 */
package com.renmelia.consumer.fragments.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.renmelia.consumer.R;
import com.renmelia.consumer.utils.DebugUtils;

public class DebugSocialSignIn extends BaseDebugFragment {

	@Override
	protected DebugUtils.DebugCategory getDebugCategory() {
		return DebugUtils.DebugCategory.SOCIAL_SIGNIN;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.debug_social_sign_in, container, false);

		// Google.
		CheckBox googleSignInCheckBox = (CheckBox) findView(v, R.id.checkbox_enable_google_sign_in);
		// The checked state is set before the listener is attached, so loading the stored value
		// does not write it back.
		googleSignInCheckBox.setChecked(store.isDebugGoogleSignInEnabled());
		googleSignInCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				store.setDebugGoogleSignInEnabled(isChecked);
			}
		});

		// Facebook.
		CheckBox facebookLoginCheckBox = (CheckBox) findView(v, R.id.checkbox_enable_facebook_login);
		facebookLoginCheckBox.setChecked(store.isDebugFacebookLoginEnabled());
		facebookLoginCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				store.setDebugFacebookLoginEnabled(isChecked);
			}
		});

		// Google Now.
		View getNowTokenButton = findView(v, R.id.get_google_now_access_code);
		getNowTokenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Starts the flow on the application object; nothing in this fragment waits for
				// its result.
				app.startGoogleNow();
			}
		});

		addFeatureFlagSpinners(v, null);

		return v;
	}
}
