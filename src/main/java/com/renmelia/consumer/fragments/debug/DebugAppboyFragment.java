/*
 * Builds a scrolling debug screen in code, with no layout file: a counts line, three buttons and
 * the in-app message flag spinners, stacked in one vertical layout. onCreateView creates the
 * counts TextView that showCounts later writes to, and onResume fills it each time the tab comes
 * back to the front. The buttons act through appboyManager, and the clear button redraws the
 * counts at once so the text does not wait for the next resume.
 */
package com.renmelia.consumer.fragments.debug;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renmelia.consumer.utils.DebugUtils;

/**
 * Debug tab for the marketing SDK: news feed card counts, an in-app message refresh, a button that
 * opens DebugTranslucentActivity to show a pending in-app message, and the in-app message flags.
 */
public class DebugAppboyFragment extends BaseDebugFragment {

    /**
     * Set in onCreateView; onResume and the clear button read it, which works because the fragment
     * lifecycle runs onCreateView before onResume.
     */
    private TextView countsText;

    @Override
    protected DebugUtils.DebugCategory getDebugCategory() {
        return DebugUtils.DebugCategory.IAM;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Holds every row, in the order they are added: counts text, the buttons in call order,
        // then the spinners.
        final LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        countsText = new TextView(getActivity());
        layout.addView(countsText);

        addButton(layout, "Refresh in-app messages", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appboyManager.requestInAppMessageRefresh();
            }
        });
        addButton(layout, "Show pending in-app message", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), DebugTranslucentActivity.class));
            }
        });
        addButton(layout, "Clear unread cards", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appboyManager.clearUnreadCount();
                // Redraws right after clearing; without this the old unread count would stay on
                // screen until the next onResume.
                showCounts();
            }
        });

        // With after null the spinners go after the three buttons, at the end of the layout.
        addFeatureFlagSpinners(layout, null);

        // A ScrollView takes a single child, so the whole layout goes in as one view and every row
        // can scroll.
        final ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(layout);
        return scrollView;
    }

    @Override
    public void onResume() {
        super.onResume();
        showCounts();
    }

    private void showCounts() {
        countsText.setText("News feed cards: " + appboyManager.getCardCount() + ", unread: " + appboyManager.getUnreadCardCount());
    }

    /**
     * Each call appends at the end of layout, so buttons appear in the order addButton is called.
     */
    private void addButton(ViewGroup layout, String text, View.OnClickListener listener) {
        final Button button = new Button(getActivity());
        button.setText(text);
        button.setOnClickListener(listener);
        layout.addView(button);
    }
}
