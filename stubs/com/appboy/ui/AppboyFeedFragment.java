package com.appboy.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Stands in for the Appboy marketing SDK's news feed screen. The stand-in feed has no cards, so
 * the list is empty and says so.
 */
public class AppboyFeedFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        ListView feed = new ListView(inflater.getContext());
        TextView empty = new TextView(inflater.getContext());
        empty.setText("No news right now.");
        empty.setGravity(Gravity.CENTER);
        root.addView(feed);
        root.addView(empty);
        feed.setEmptyView(empty);
        return root;
    }
}
