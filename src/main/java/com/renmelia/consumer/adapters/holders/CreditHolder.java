/*
 * Renders one credit as a list row with a title and a status line that says how long ago the
 * credit was used, or else when it expires or expired. The constructor keeps the inflater's
 * context and looks up both labels. bind reads the used and expiry values as counts of seconds and
 * converts them to milliseconds before choosing which status text to build.
 */
package com.renmelia.consumer.adapters.holders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.adapters.SectionedPairAdapter.SectionViewHolder;
import com.renmelia.consumer.entities.Credits;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.utils.TimestampFormatter;
import com.renmelia.consumer.utils.ViewUtils;

import java.util.concurrent.TimeUnit;

public final class CreditHolder extends SectionViewHolder<Credits.Credit> {

    final Context context;
    final TextView creditTitle;
    final TextView creditExpiry;

    public CreditHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater, parent);
        context = inflater.getContext();
        creditTitle = (TextView) ViewUtils.findViewIn(itemView, R.id.credit_title);
        creditExpiry = (TextView) ViewUtils.findViewIn(itemView, R.id.credit_expiry);
    }

    @Override
    public void bind(Credits.Credit item) {

        Context context = itemView.getContext();

        creditTitle.setText(item.getName());

        StringBuilder expiry = new StringBuilder();

        // getUsed must hold a decimal number of seconds, and a null or non-numeric value makes
        // parseLong throw; for example "90" becomes 90000 ms.
        long duration = TimeUnit.SECONDS.toMillis(Long.parseLong(item.getUsed()));
        // Any positive used duration wins over the expiry, so a credit that has been used never
        // shows expiry text.
        if (duration > 0l) {
            expiry.append(context.getString(R.string.ios_used,
                    TimestampFormatter.formatDuration(context, duration)));
            creditExpiry.setText(expiry);
        } else {
            // -1 marks a credit with no expiry. In that case the expiry text is cleared.
            long timestamp = item.hasExpiry() ? TimeUnit.SECONDS.toMillis(Long
                    .parseLong(item.getExpiry())) : -1l;
            if (timestamp > 0l) {
                // The comparison uses the device clock at bind time, so a row does not switch from
                // expires to expired until it is bound again.
                if (timestamp > System.currentTimeMillis()) {
                    expiry.append(AppUtils.joinWithSpace(
                            context.getString(R.string.android_expires),
                            TimestampFormatter.formatTimestamp(this.context, timestamp)));
                } else {
                    expiry.append(AppUtils.joinWithSpace(
                            context.getString(R.string.expired),
                            TimestampFormatter.formatTimestamp(this.context, timestamp)));
                }
            }
            // This runs even when nothing was appended, so any text set by an earlier bind on this
            // holder is replaced with the empty string.
            creditExpiry.setText(expiry);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_credits;
    }
}
