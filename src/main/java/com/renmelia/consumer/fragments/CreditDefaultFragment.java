/*
 * Shows the referral description and code only when the RAF feature flag is on and the stored
 * account's referral is incentivised; tapping either view shares the referral. Otherwise both
 * views are hidden and lose their click listeners.
 */
package com.renmelia.consumer.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.raf.Referral;
import com.renmelia.consumer.utils.ShareUtils;
import com.renmelia.consumer.utils.ViewUtils;

public class CreditDefaultFragment extends BaseFragment {

    private TextView rafDescription;

    private TextView rafCode;

    public static Fragment newInstance() {
        return new CreditDefaultFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.credit_default_fragment, container, false);
        rafDescription = (TextView) ViewUtils.findViewIn(root, R.id.textview_raf_description);
        rafCode = (TextView) ViewUtils.findViewIn(root, R.id.textview_raf_code);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, so both views exist, and after BaseFragment.onCreate, so store
        // and featureFlags are set.
        super.onActivityCreated(savedInstanceState);
        Referral referral = store.getAccountDetails().getReferral();
        // The null check on referral comes before isIncentivised to avoid a NullPointerException.
        if (featureFlags.isEnabled(FeaturesFlagsManager.FlagId.RAF_ENABLED) && referral != null && referral.isIncentivised()) {
            rafDescription.setVisibility(View.VISIBLE);
            rafCode.setVisibility(View.VISIBLE);
            rafDescription.setOnClickListener(rafClickListener);
            rafCode.setOnClickListener(rafClickListener);
            rafCode.setText(referral.getCode());
        } else {
            // INVISIBLE keeps the views' layout space, unlike GONE.
            rafDescription.setVisibility(View.INVISIBLE);
            rafCode.setVisibility(View.INVISIBLE);
            // Clearing the listeners stops hidden views from still starting a share.
            rafDescription.setOnClickListener(null);
            rafCode.setOnClickListener(null);
        }
    }

    /**
     * Resolves the activity only at click time.
     */
    private final View.OnClickListener rafClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ShareUtils.shareReferral(getActivity());
        }
    };
}
