/*
 * Runs a swipeable tour whose images, background colours, titles and descriptions come from one of
 * two sets of parallel resource arrays, chosen by whether prebooking is enabled. The pager adapter
 * also listens for page changes through the page indicator. While the user scrolls it blends the
 * pager background and status bar colour between neighbouring slides, and on a new selection it
 * fades in that slide's text and logs a page view. A Builder stores optional enter and exit
 * animations in the launch intent; the enter animation is applied before resume and the exit
 * animation before a pause that finishes the activity. Leaving by the dismiss button or by back
 * logs a dismissal event first.
 */
package com.renmelia.consumer.activities;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.control.FeaturesFlagsManager.FlagId;
import com.renmelia.consumer.utils.ResourceUtils;
import com.renmelia.consumer.utils.ViewAnimations;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.ui.PageIndicator;
import com.renmelia.utils.ColorUtils;

import org.json.JSONObject;

public class HelpTourActivity extends BaseActivity {

    /**
     * Builder to configure the intent to launch the help tour activity.
     */
    public static class Builder {

        /**
         * Each setter writes into this same intent and build returns it, so a builder yields one
         * intent that later setter calls still change.
         */
        private final Intent intent;

        /**
         * @param context
         *            context
         */
        private Builder(Context context) {
            this.intent = new Intent(context, HelpTourActivity.class);
        }

        /**
         * Creates a new builder.
         *
         * @param context
         *            context
         * @return builder
         */
        public static Builder create(Context context) {
            return new Builder(context);
        }

        /**
         * Sets the enter animation.
         *
         * @param animId
         *            animation id
         * @return builder
         */
        public Builder setEnterAnim(int animId) {
            // onBeforeResume checks only that the extra exists before applying it.
            this.intent.putExtra("com.renmelia.consumer.activities.HelpTourActivity.ARG_ENTER_ANIM", animId);
            return this;
        }

        /**
         * Sets the exit animation.
         *
         * @param animId
         *            animation id
         * @return builder
         */
        public Builder setExitAnim(int animId) {
            this.intent.putExtra("com.renmelia.consumer.activities.HelpTourActivity.ARG_EXIT_ANIM", animId);
            return this;
        }

        /**
         * Builds the intent.
         *
         * @return intent
         */
        public Intent build() {
            return this.intent;
        }

    }

    /**
     * Keeps inflated slides by position in views so onPageSelected can find the current slide's
     * holder; currentPage is the last selected page and is used to skip repeated selections.
     */
    private class TourPagerAdapter extends PagerAdapter implements OnPageChangeListener {

        private class SlideViewHolder {

            final TextView titleView;
            final TextView descriptionView;
            final ImageView imageView;

            private SlideViewHolder(View root) {
                this.titleView = (TextView) ViewUtils.findViewIn(root, R.id.help_tour_title);
                this.descriptionView = (TextView) ViewUtils.findViewIn(root, R.id.help_tour_description);
                this.imageView = (ImageView) ViewUtils.findViewIn(root, R.id.help_tour_image);
            }
        }

        private final SparseArray<View> views = new SparseArray<View>();

        private final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
        private final LayoutInflater inflater;

        private int currentPage;

        public TourPagerAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Forwards the older View overload to the ViewGroup version.
            return instantiateItem((ViewGroup) container, position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A slide already in views is reused with the holder from its tag; otherwise it is
            // inflated and tagged.
            View v = this.views.get(position);
            SlideViewHolder holder;

            if (v == null) {
                v = this.inflater.inflate(R.layout.help_tour_slide, container, false);
                holder = new SlideViewHolder(v);
                v.setTag(holder);

                // Make invisible initially if moving to a different page
                if (this.currentPage != position) {
                    holder.titleView.setVisibility(View.INVISIBLE);
                    holder.descriptionView.setVisibility(View.INVISIBLE);
                }
            } else {
                holder = (SlideViewHolder) v.getTag();
            }

            // All four arrays are indexed by the same position, so each must be at least as long
            // as drawableIds, which sets getCount.
            holder.titleView.setText(HelpTourActivity.this.titles[position]);
            holder.descriptionView.setText(HelpTourActivity.this.descriptions[position]);
            holder.imageView.setImageResource(HelpTourActivity.this.drawableIds[position]);

            // Recorded in views after being added so onPageSelected and later calls can find it.
            container.addView(v, 0);
            this.views.put(position, v);

            return v;
        }

        @Override
        public void destroyItem(View container, int position, Object view) {
            // Dropping the entry means the slide is inflated again if it is needed later; onCreate
            // sets the offscreen limit to the slide count to keep slides attached.
            this.views.remove(position);
            ((ViewPager) container).removeView((View) view);
        }


        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {
            // 100% on new page
            if (offsetPixels == 0) {
                // Settled on a page: its own colour fills the background and a darker shade of it
                // fills the status bar.
                int color = HelpTourActivity.this.colors[position];
                HelpTourActivity.this.viewPager.setBackgroundColor(color);
                setStatusBarColor(ColorUtils.darker(color));

            // Scroll through two pages
            } else if (offset > 0.0f && offset < 1.0f) {
                // Update background
                int color = (Integer) this.argbEvaluator.evaluate(offset,
                        HelpTourActivity.this.colors[position], HelpTourActivity.this.colors[position + 1]);
                // ArgbEvaluator blends by offset, the fraction moved from page position toward
                // position + 1, e.g. 0.25 gives a colour a quarter of the way from
                // colors[position] to colors[position + 1].
                HelpTourActivity.this.viewPager.setBackgroundColor(color);
                setStatusBarColor(ColorUtils.darker(color));
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Selecting the page that is already current does nothing, so the fade and the
            // tracking happen once per change.
            if (this.currentPage != position) {
                this.currentPage = position;

                // The slide may not exist yet, e.g. on the first call from onCreate, and then only
                // the event is logged.
                View currentView = this.views.get(this.currentPage);
                if (currentView != null) {
                    SlideViewHolder holder = (SlideViewHolder) currentView.getTag();
                    ViewAnimations.fadeInFromStart(holder.titleView, 400, false, null);
                    ViewAnimations.fadeInFromStart(holder.descriptionView, 400, false, null);
                }

                // Page numbers are logged counting from 1.
                JSONObject properties = MixpanelTracker.buildProperties("Guide Page", position + 1);
                MixpanelTracker.track(HelpTourActivity.this.application, "View Taxigo Guide Page", properties);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // NOOP
        }

        @Override
        public int getCount() {
            // The slide count comes from the drawable array, and the other arrays have to match
            // it.
            return HelpTourActivity.this.drawableIds.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the slide view itself as its key, so an identity check is
            // enough.
            return view == object;
        }
    }

    private int[] colors;
    private int[] drawableIds;
    private String[] titles;
    private String[] descriptions;

    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_tour);

        Resources resources = getResources();

        boolean canPrebook = this.featureFlagsManager.isEnabled(FlagId.ENABLE_PREBOOKING);
        // Both branches fill the same four fields from parallel arrays, so within each set the
        // arrays must list slides in the same order and count.
        if (canPrebook) {
            this.drawableIds = ResourceUtils.getResourceIds(resources, R.array.help_tour_drawables);
            this.colors = resources.getIntArray(R.array.help_tour_colors);

            this.titles = resources.getStringArray(R.array.help_tour_title_strings);
            this.descriptions = resources.getStringArray(R.array.help_tour_description_strings);

        } else {
            this.drawableIds = ResourceUtils.getResourceIds(resources, R.array.help_tour_no_prebook_drawables);
            this.colors = resources.getIntArray(R.array.help_tour_no_prebook_colors);

            this.titles = resources.getStringArray(R.array.help_tour_no_prebook_title_strings);
            this.descriptions = resources.getStringArray(R.array.help_tour_no_prebook_description_strings);
        }

        // Setup view pager
        this.viewPager = (ViewPager) findView(R.id.viewpager);
        TourPagerAdapter adapter = new TourPagerAdapter(this);
        this.viewPager.setAdapter(adapter);
        // An offscreen limit equal to the slide count keeps every slide attached once created, so
        // a slide's text visibility survives swiping away and back.
        this.viewPager.setOffscreenPageLimit(this.drawableIds.length /* Cache all slides */);

        // Setup page indicator
        PageIndicator pageIndicator = (PageIndicator) findView(R.id.page_indicator);
        pageIndicator.setViewPager(this.viewPager, this.drawableIds.length);
        // Page changes reach the adapter through the indicator's listener.
        pageIndicator.setOnPageChangeListener(adapter);

        // Set initial state
        if (savedInstanceState == null) {
            // Setting -1 gets onPageSelected(0) past its same-page check, so the first page is
            // logged and currentPage becomes 0; after a recreation this step is skipped.
            adapter.currentPage = -1;
            adapter.onPageSelected(0);
        }
    }

    @Override
    protected void onBeforeResume() {
        super.onBeforeResume();

        Intent intent = getIntent();
        if (intent.hasExtra("com.renmelia.consumer.activities.HelpTourActivity.ARG_ENTER_ANIM")) {
            int enterAnim = intent.getIntExtra("com.renmelia.consumer.activities.HelpTourActivity.ARG_ENTER_ANIM",
                    R.anim.activity_fade_in);
            // The outgoing screen holds still while this one plays its enter animation.
            overridePendingTransition(enterAnim, R.anim.hold);
        }
    }

    @Override
    protected void onBeforePause() {
        super.onBeforePause();

        Intent intent = getIntent();
        // Checked on every pause but applied only when finishing, so moving to the background
        // keeps the normal transition.
        if (isFinishing() && intent.hasExtra("com.renmelia.consumer.activities.HelpTourActivity.ARG_EXIT_ANIM")) {
            int exitAnim = intent.getIntExtra("com.renmelia.consumer.activities.HelpTourActivity.ARG_EXIT_ANIM",
                    R.anim.activity_fade_out);
            overridePendingTransition(R.anim.hold, exitAnim);
        }
    }

    public void dismissTour(View view) {
        // The dismiss button and back both log the same event before the screen closes.
        trackTourDismissed();

        finish();
    }

    @Override
    public void onBackPressed() {
        trackTourDismissed();

        super.onBackPressed();
    }

    private void trackTourDismissed() {
        MixpanelTracker.track(this.application, "Taxigo Guide Prompt Dismissed", null);
    }
}
