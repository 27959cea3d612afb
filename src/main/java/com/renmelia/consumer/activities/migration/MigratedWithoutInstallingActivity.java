/*
 * Shows a three-page swipeable tour with a page indicator, then lets the user either open the
 * store listing for the other app or close the screen. setupPager wires the pager, adapter and
 * indicator together, and the indicator's listener passes each page event on to the adapter. Each
 * page selection and both button presses send an analytics event that carries the current tour
 * page, counted from one.
 */
package com.renmelia.consumer.activities.migration;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.renmelia.adapters.MigrationPagerAdapter;
import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.BaseActivity;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.utils.MyTaxiHelper;
import com.renmelia.ui.PageIndicator;
import com.renmelia.utils.FileLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class MigratedWithoutInstallingActivity extends BaseActivity {

    private static final String LOG_TAG = MigratedWithoutInstallingActivity.class.getSimpleName();

    /**
     * Each entry supplies an image, a message string and a colour for one page. The array length
     * sets how many pages the adapter and indicator show.
     */
    private static final MigrationPagerAdapter.PageInfo[] tourPages = {
            new MigrationPagerAdapter.PageInfo(R.drawable.migrated_tour_1, 0, R.string.great_almost_done_install_mytaxi, R.color.hailo_blue_a),
            new MigrationPagerAdapter.PageInfo(R.drawable.migrated_tour_2, 0, R.string.if_you_really_like_driver, R.color.hailo_leaf_a),
            new MigrationPagerAdapter.PageInfo(R.drawable.migrated_tour_3, 0, R.string.meeting_a_friend_cocktail, R.color.hailo_mint_a),
    };

    /**
     * Kept as a field because trackEvent reads its current item.
     */
    private ViewPager tourPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.migrated_without_installing_layout);

        setupPager();
        setupButtons();
    }

    private void setupPager() {

        tourPager = (ViewPager) findViewById(R.id.migration_pager);

        final MigrationPagerAdapter tourAdapter = new MigrationPagerAdapter(this,
                getSupportFragmentManager(), tourPager, tourPages);
        tourPager.setAdapter(tourAdapter);

        final PageIndicator indicator = (PageIndicator) findViewById(R.id.page_indicator);
        indicator.setViewPager(tourPager, tourAdapter.getCount());
        // The listener is set on the indicator rather than on the pager. Each callback is
        // forwarded to the adapter, so the adapter still sees every page change.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                tourAdapter.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                tourAdapter.onPageSelected(position);
                // The event carries the page that getCurrentItem reports at this point.
                trackEvent("View Install mytaxi Reminder Tour");
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                tourAdapter.onPageScrollStateChanged(state);
            }
        });
    }

    private void setupButtons() {
        findViewById(R.id.install_my_taxi).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                trackEvent("mytaxi Reminder Tour Install Button Pressed");
                // finish runs after the store is launched, so this tour is not left on the back
                // stack.
                MyTaxiHelper.openMyTaxiInStore(application);
                finish();
            }
        });

        findViewById(R.id.later_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                trackEvent("mytaxi Reminder Tour Later Button Pressed");
                finish();
            }
        });
    }

    private void trackEvent(String event) {
        try {
            JSONObject props = new JSONObject();
            // Pages are reported from one: the first page, index 0, is sent as 1.
            props.put("Tour Page", tourPager.getCurrentItem() + 1);
            MixpanelTracker.track(application, event, props);
        } catch (JSONException e) {
            FileLogger.logErrorException(LOG_TAG, "Failed to create mixpanel event", e);
        }
    }
}
