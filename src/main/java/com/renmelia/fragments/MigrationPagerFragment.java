package com.renmelia.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelia.R;

/**
 * One page of the migration tour: an image with a title and a subtitle. A text given as 0 is
 * hidden. The page has no background of its own, so the pager's blended page colour shows through.
 */
public class MigrationPagerFragment extends Fragment {

    private static final String ARG_TITLE = "arg_title_res";
    private static final String ARG_SUBTITLE = "arg_subtitle_res";
    private static final String ARG_IMAGE = "arg_image_res";

    /**
     * colorRes is not kept: MigrationPagerAdapter paints the page colour on the pager itself.
     */
    public static MigrationPagerFragment newInstance(int titleRes, int subtitleRes, int imageRes, int colorRes) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleRes);
        args.putInt(ARG_SUBTITLE, subtitleRes);
        args.putInt(ARG_IMAGE, imageRes);
        MigrationPagerFragment fragment = new MigrationPagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.migration_pager_page, container, false);
        Bundle args = getArguments();

        ((ImageView) view.findViewById(R.id.migration_page_image)).setImageResource(args.getInt(ARG_IMAGE));
        setTextOrHide((TextView) view.findViewById(R.id.migration_page_title), args.getInt(ARG_TITLE));
        setTextOrHide((TextView) view.findViewById(R.id.migration_page_subtitle), args.getInt(ARG_SUBTITLE));
        return view;
    }

    private static void setTextOrHide(TextView textView, int textRes) {
        if (textRes == 0) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(textRes);
        }
    }
}
