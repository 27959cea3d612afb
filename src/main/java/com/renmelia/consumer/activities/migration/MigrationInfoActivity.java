/*
 * Introduces the migration with a three-page tour and three buttons. Migrate now starts
 * MigrationTCActivity with the flow source, learn more opens a URL from the city configuration,
 * and remind later closes the screen. Opening the screen marks the migration as seen in
 * preferences and logs view events. Every analytics event carries the flow source and the current
 * tour page, counted from one. Back is blocked, and hard migrations hide the later button, leaving
 * only migrate and learn more.
 */
package com.renmelia.consumer.activities.migration;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.renmelia.adapters.MigrationPagerAdapter;
import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.BaseActivity;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.entities.AccountDetails;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.utils.MigrationEventLogger;
import com.renmelia.ui.PageIndicator;
import com.renmelia.utils.FileLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class MigrationInfoActivity extends BaseActivity {

    private static final String LOG_TAG = MigrationInfoActivity.class.getSimpleName();

    /**
     * Each entry supplies an image, a message string and a colour for one tour page.
     */
    private static final MigrationPagerAdapter.PageInfo[] tourPages = {
            new MigrationPagerAdapter.PageInfo(R.drawable.tour_img_slide1, 0, R.string.hailo_and_mytaxi_journey_together, R.color.hailo_yellow_a),
            new MigrationPagerAdapter.PageInfo(R.drawable.tour_img_slide2, 0, R.string.choose_favourite_driver_party_hail, R.color.hailo_leaf_a),
            new MigrationPagerAdapter.PageInfo(R.drawable.tour_img_slide3, 0, R.string.going_to_spain_paella_germany_beer, R.color.hailo_blue_a),
    };

    /**
     * Read from the starting intent, forwarded to the next activity and added to every analytics
     * event.
     */
    private String migrationSource;

    private ViewPager tourPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        migrationSource = getIntent().getStringExtra("extra_migration_flow_source");

        // Set on every creation, so the flag holds as soon as the tour opens, whichever button is
        // used later.
        preferences.setMigrationSeen(true);

        setContentView(R.layout.migration_info_layout);

        setupPager();
        setupButtons();

        MigrationEventLogger.logMigrationEvent(application, "viewMigrationTour",
                preferences.getAccountIdOrDefault());
        trackEvent("View Migration Tour");
        Adjust.trackEvent(new AdjustEvent(getString(R.string.adjust_event_migration_screen)));
    }

    private void setupPager() {

        tourPager = (ViewPager) findViewById(R.id.migration_pager);

        final MigrationPagerAdapter tourAdapter = new MigrationPagerAdapter(this,
                getSupportFragmentManager(), tourPager, tourPages);
        tourPager.setAdapter(tourAdapter);

        final PageIndicator indicator = (PageIndicator) findViewById(R.id.page_indicator);
        indicator.setViewPager(tourPager, tourAdapter.getCount());
        // Each callback is forwarded to the adapter; a selection also repeats the tour view event
        // with the page as reported then.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                tourAdapter.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                trackEvent("View Migration Tour");
                tourAdapter.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                tourAdapter.onPageScrollStateChanged(state);
            }
        });
    }

    private void setupButtons() {

        // Read once during setup; the hard-migration check below uses this snapshot.
        AccountDetails account = preferences.getAccountDetails();

        findViewById(R.id.migrate_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                trackEvent("Migrate Now Button Pressed");
                Adjust.trackEvent(new AdjustEvent(getString(R.string.adjust_event_migrate_now)));

                Intent intent = new Intent(MigrationInfoActivity.this, MigrationTCActivity.class);
                // The next activity receives the same flow source extra that this screen got.
                intent.putExtra("extra_migration_flow_source", migrationSource);
                startActivity(intent);
                // finish removes this tour from the back stack, so back from the next screen does
                // not return here.
                finish();
            }
        });

        findViewById(R.id.learn_more_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        trackEvent("mytaxi More Button Pressed");
                        // The URL comes from the current city configuration, and this screen
                        // closes after opening it.
                        AppUtils.openUrl((Application) application, getCityConfig().getMigrationMoreUrl());
                        finish();
                    }
                });

        View remindLaterButton = findViewById(R.id.remind_later_button);
        // Hard migrations hide this button, so the user must migrate or follow the info link.
        remindLaterButton.setVisibility(account.isHardMigration(application) ? View.GONE : View.VISIBLE);
        remindLaterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                trackEvent("Migrate Later Button Pressed");
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // swallow the back key
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void trackEvent(String event) {
        try {
            JSONObject props = MixpanelTracker.buildMigrationProperties(migrationSource, application);
            // Pages are reported from one: index 0 is sent as 1.
            props.put("Tour Page", tourPager.getCurrentItem() + 1);
            MixpanelTracker.track(application, event, props);
        } catch (JSONException e) {
            FileLogger.logErrorException(LOG_TAG, "Failed to create mixpanel event", e);
        }
    }
}
