/*
 * Shows one account credit: its name, its terms, and one line saying when it was used or when it
 * expires. newInstance puts only the credit id into the arguments. onCreateView inflates the
 * layout and keeps its three text views. onActivityCreated looks the credit up by that id in the
 * application's account settings and fills those views, so it relies on the framework calling
 * onCreateView first. If no credit is found, the views keep their inflated content.
 */
package com.renmelia.consumer.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.entities.Credits;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.utils.TimestampFormatter;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.utils.StringUtils;

import java.util.concurrent.TimeUnit;

public class CreditDetailFragment extends BaseFragment {

    private TextView offerView;
    private TextView expiryView;
    private TextView termsView;

    public static CreditDetailFragment newInstance(@NonNull Credits.Credit credit) {
        CreditDetailFragment fragment = new CreditDetailFragment();
        Bundle data = new Bundle();
        // Only the id is stored, under the same key that onActivityCreated reads, so the credit is
        // fetched fresh from the settings when shown.
        data.putString("com.renmelia.consumer.fragments.credit.KEY_DATA", credit.getCreditId());
        fragment.setArguments(data);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.credit_detail_fragment, container, false);
        offerView = (TextView) ViewUtils.findViewIn(view, R.id.textview_offer);
        expiryView = (TextView) ViewUtils.findViewIn(view, R.id.textview_expiry);
        termsView = (TextView) ViewUtils.findViewIn(view, R.id.textview_terms_and_conditions);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final HailoApplication app = HailoApplication.from(getActivity());
        final Bundle data = getArguments();

        Credits.Credit credit = null;
        Credits credits = app.getSettings().getAccountDetails().getCredits();
        // With no arguments or no credits in the account, credit stays null and nothing below
        // runs.
        if (data != null && credits != null) {
            credit = credits.findCreditById(data.getString("com.renmelia.consumer.fragments.credit.KEY_DATA"));
        }

        if (credit != null) {
            offerView.setText(credit.getName());
            termsView.setText(credit.getTerms());

            // The used value is a string of seconds, e.g. "60" becomes 60000 ms; a non-numeric
            // string makes Long.parseLong throw NumberFormatException. A positive value means the
            // credit was used, and this takes priority over any expiry.
            long used = TimeUnit.SECONDS.toMillis(Long.parseLong(credit.getUsed()));
            if (used > 0) {
                String usedText = TimestampFormatter.formatDuration(app, used);
                String usedString = StringUtils.capitalize(getString(R.string.used));
                expiryView.setText(usedString + " " + usedText);
            } else {
                // -1 marks "no expiry", which leaves the expiry line untouched.
                long expiry = -1;
                if (credit.hasExpiry()) {
                    expiry = TimeUnit.SECONDS.toMillis(Long.parseLong(credit.getExpiry()));
                }

                if (expiry > 0) {
                    // A future expiry gets the "expires" label and a past one gets "expired"; both
                    // are followed by the formatted timestamp.
                    if (expiry > System.currentTimeMillis()) {
                        String late = getString(R.string.android_expires);
                        String formattedTime = TimestampFormatter.formatTimestamp(app, expiry);
                        expiryView.setText(AppUtils.joinWithSpace(late, formattedTime));

                    } else {
                        String late = getString(R.string.expired);
                        String formattedTime = TimestampFormatter.formatTimestamp(app, expiry);
                        expiryView.setText(AppUtils.joinWithSpace(late, formattedTime));
                    }
                }
            }
        }
    }
}
