/*
 * Runs a swipeable onboarding tour whose pages pair an image and a caption from resource arrays,
 * with the pager background blending between per-page colours during a swipe. onCreate loads three
 * parallel arrays and hands them to an inner adapter that also acts as the page-change listener;
 * the adapter sets the background and status bar colours, fades in captions and logs page views.
 * Depending on an expiry check, the bottom buttons either offer rating and sharing or are wired to
 * a sign-up helper whose callbacks close the tour and log the page the user left from. Closing by
 * the cross or back also logs the page, and finishing sends an attribution event from onPause.
 */
package com.renmelia.consumer.activities;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.renmelia.consumer.R;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.signup.SignUpButtonsHelper;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.utils.ExpiryChecker;
import com.renmelia.consumer.utils.ResourceUtils;
import com.renmelia.consumer.utils.ShareUtils;
import com.renmelia.consumer.utils.ViewAnimations;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.ui.PageIndicator;
import com.renmelia.utils.ColorUtils;

import org.json.JSONObject;

public class TourActivity2 extends BaseActivity {

    private ViewPager viewPager;
    private TourPagerAdapter pagerAdapter;
    /**
     * The three arrays are indexed by page position, and drawableIds.length sets the page count,
     * so colors and texts need at least that many entries.
     */
    private int[] drawableIds;
    private int[] colors;
    private String[] texts;
    private PageIndicator pageIndicator;
    /**
     * Created only when the expiry check fails; in the expired branch it stays null.
     */
    private SignUpButtonsHelper paymentManager;

    /**
     * Sign-in and create-account close the tour and log a 1-based page number plus the first-tour
     * flag from the launching intent; the PayPal callbacks are ignored here.
     */
    private SignUpButtonsHelper.SignUpActions paymentListener = new SignUpButtonsHelper.SignUpActions() {
        @Override
        public void onSignIn() {
            // finish() only asks for the activity to close, so the pager and intent are still
            // readable for the tracking call that follows.
            finish();
            // getCurrentItem() is 0-based, so the first page is reported as 1.
            JSONObject props = MixpanelTracker.buildProperties(
                    "Tour Page", viewPager.getCurrentItem() + 1,
                    "Tour First Time",
                    getIntent().getBooleanExtra("com.renmelia.consumer.activities.tour.FIRST_TOUR", false));
            MixpanelTracker.track(application, "Login Quick Tour", props);
        }

        @Override
        public void onCreateAccount() {
            finish();
            JSONObject props = MixpanelTracker.buildProperties(
                    "Tour Page", viewPager.getCurrentItem() + 1,
                    "Tour First Time",
                    getIntent().getBooleanExtra("com.renmelia.consumer.activities.tour.FIRST_TOUR", false));
            MixpanelTracker.track(application, "Sign Up Quick Tour", props);
        }

        @Override
        public void onPayPalNonce(PayPalAccountNonce payPalAccountNonce) {
            // do nothing
        }

        @Override
        public void onPayPalSignUp() {
            // do nothing
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tour2_layout);
        Resources resources = getResources();
        drawableIds = ResourceUtils.getResourceIds(resources, R.array.tour2_drawables);
        colors = resources.getIntArray(R.array.tour2_colors);
        texts = resources.getStringArray(R.array.tour2_strings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        View imageCross = findViewById(R.id.image_cross);
        imageCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackCloseQuickTour();
                finish();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new TourPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // An offscreen limit equal to the page count keeps every slide alive, so pageViews can
        // hold each one and onPageSelected can find the caption to fade.
        viewPager.setOffscreenPageLimit(drawableIds.length);

        pageIndicator = (PageIndicator) findViewById(R.id.page_indicator);
        // The indicator is given the page count, and the adapter is passed to it as its
        // page-change listener rather than added to the pager here.
        pageIndicator.setViewPager(viewPager, drawableIds.length);
        pageIndicator.setOnPageChangeListener(pagerAdapter);

        // When expired, the create-account button becomes a rate-the-app button and sign-in
        // becomes share, the PayPal button is hidden, and no sign-up helper is made.
        if (ExpiryChecker.isExpired(preferences)) {
            TextView textViewCreateAccount = (TextView) findView(R.id.button_create_account);
            TextView textViewSignIn = (TextView) findView(R.id.button_sign_in);
            textViewCreateAccount.setVisibility(View.VISIBLE);
            textViewSignIn.setVisibility(View.VISIBLE);
            textViewCreateAccount.setText(R.string.android_rate_hailo);
            textViewCreateAccount.setBackgroundResource(R.drawable.button_white_border);
            textViewCreateAccount.setTextColor(getResources()
                    .getColorStateList(R.color.button_white_text_color_blue));
            textViewCreateAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    preferences.setRatingReminder(-1L);
                    MixpanelTracker.track(application, "Rated App", null);
                    // The tour is closed right after handing off to the store, as the share button
                    // does after sharing.
                    AppUtils.openPlayStore(TourActivity2.this);
                    finish();
                }
            });
            textViewSignIn.setText(R.string.share_with_friends);
            textViewSignIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareUtils.shareReferral(TourActivity2.this);
                    finish();
                }
            });
            ((TextView) findView(R.id.button_signup_paypal)).setVisibility(View.GONE);

        } else {
            // The sign-up helper gets paymentListener, so its sign-in and create-account actions
            // reach the callbacks above.
            paymentManager = new SignUpButtonsHelper(this, null, paymentListener,
                                                     featureFlagsManager);
        }

        // The pager does not report the first page on its own, so page 0 is selected by hand here,
        // which fades in its title and tracks the view. After a restore the current page is only
        // noted, so its title shows without fading in or tracking again.
        if (savedInstanceState == null) {
            pagerAdapter.onPageSelected(0);
        } else {
            pagerAdapter.currentPage = viewPager.getCurrentItem();
        }
    }

    @Override
    protected void onBeforePause() {
        // On pause the tour slides out to the right while the screen beneath holds still;
        // onBeforeResume plays the reverse.
        overridePendingTransition(R.anim.hold, R.anim.tour_slide_out_to_right);
    }

    @Override
    protected void onBeforeResume() {
        overridePendingTransition(R.anim.tour_slide_in_from_right, R.anim.hold);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isFinishing() is true only when the activity is leaving for good, so the
        // tutorial-complete event fires once on close and not on every pause.
        if (isFinishing()) {
            Adjust.trackEvent(new AdjustEvent(getString(R.string.adjust_event_tutorial_complete)));
        }
    }

    @Override
    public void onBackPressed() {
        trackCloseQuickTour();
        super.onBackPressed();
    }

    /**
     * Shared by the cross button and the back key, so both close paths log the same event with the
     * same properties.
     */
    private void trackCloseQuickTour() {
        JSONObject props = MixpanelTracker.buildProperties(
                "Tour Page", viewPager.getCurrentItem() + 1,
                "Tour First Time",
                getIntent().getBooleanExtra("com.renmelia.consumer.activities.tour.FIRST_TOUR", false));
        MixpanelTracker.track(application, "Close Quick Tour", props);
    }

    private void trackViewTourPage(int currentPage) {
        JSONObject props = MixpanelTracker.buildProperties(
              "Tour Page", currentPage + 1,
              "Tour First Time",
              getIntent().getBooleanExtra("com.renmelia.consumer.activities.tour.FIRST_TOUR", false));
        MixpanelTracker.track(application, "View Tour Page", props);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes each result on to the sign-up helper.
        paymentManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Caches inflated slides by position in pageViews so that instantiateItem reuses a slide
     * instead of inflating it again. currentPage starts at -1, which means no page is selected
     * yet, so the first onPageSelected(0) always passes its change check.
     */
    private class TourPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

        private LayoutInflater inflater;
        private SparseArray<View> pageViews;
        private ArgbEvaluator colorEvaluator;
        private int currentPage = -1;

        private TourPagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            pageViews = new SparseArray<>(drawableIds.length);
            colorEvaluator = new ArgbEvaluator();
        }

        @Override
        public int getCount() {
            return drawableIds.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // The older View-based overload just casts and delegates to the ViewGroup version.
            return instantiateItem((ViewGroup) container, position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View slide = pageViews.get(position);
            ViewHolder holder;
            if (slide == null) {
                slide = inflater.inflate(R.layout.tour2_slide, container, false);
                holder = new ViewHolder(slide);
                slide.setTag(holder);
            } else {
                holder = (ViewHolder) slide.getTag();
            }

            // The caption is hidden unless this is the selected page, so onPageSelected can fade
            // it in; a page already selected when its slide is built shows its caption at once.
            holder.title.setVisibility(currentPage == position ? View.VISIBLE : View.INVISIBLE);
            holder.title.setText(texts[position]);
            holder.image.setImageResource(drawableIds[position]);

            // Index 0 places the slide first among the container's children.
            container.addView(slide, 0);
            pageViews.put(position, slide);

            return slide;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            // Dropping the cache entry means a later instantiateItem for this position inflates a
            // new slide.
            pageViews.remove(position);
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Zero pixel offset means the pager rests exactly on page position, so that page's own
            // colour is used, with a darker shade for the status bar.
            if (positionOffsetPixels == 0) {
                viewPager.setBackgroundColor(colors[position]);
                setStatusBarColor(ColorUtils.darker(colors[position]));
            } else if (!(positionOffset <= 0) && !(positionOffset >= 1)) {
                // blend the background between this page's colour and the next one
                int color = (Integer) colorEvaluator
                        .evaluate(positionOffset, colors[position], colors[position + 1]);
                // With an offset of 0.25 while swiping from page 1 towards page 2, the evaluator
                // returns a colour a quarter of the way from colors[1] to colors[2].
                // colors[position + 1] is read only when the offset lies strictly between 0 and 1.
                viewPager.setBackgroundColor(color);
                setStatusBarColor(ColorUtils.darker(color));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int position) {
            // Ignores reselecting the same page, so a page view is tracked only when the selection
            // really changes.
            if (currentPage != position) {
                currentPage = position;
                View currentView = pageViews.get(currentPage);
                if (currentView != null) {
                    ViewHolder holder = (ViewHolder) currentView.getTag();
                    // Fades the caption in over 300 ms.
                    ViewAnimations.fadeInFromStart(holder.title, 300, false, null);
                }
                trackViewTourPage(currentPage);
            }
        }

        /**
         * Stored in each slide's tag so that caption and image lookups happen once per inflation.
         */
        private class ViewHolder {

            private final TextView title;
            private final ImageView image;

            private ViewHolder(View rowView) {
                title = (TextView) ViewUtils.findViewIn(rowView, R.id.tour_text);
                image = (ImageView) ViewUtils.findViewIn(rowView, R.id.tour_image);
            }
        }
    }

    /**
     * Builds an intent aimed only at this activity; it sets no first-tour extra, so the tracking
     * calls read false unless the caller adds one.
     */
    public static final class IntentBuilder {

        private final Intent intent;

        private IntentBuilder(Context context) {
            intent = new Intent(context, TourActivity2.class);
        }

        public static IntentBuilder create(Context context) {
            return new IntentBuilder(context);
        }

        public Intent build() {
            return intent;
        }
    }

}
