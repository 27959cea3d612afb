/*
 * Hosts a tabbed debug screen and, while debug flags are on, acts on launch extras to sign in with
 * given credentials or to set a debug city index. A FragmentPagerAdapter builds four debug
 * fragments once and feeds a ViewPager that is linked to a TabLayout. A login runs as a LoginTask
 * that replies on an action string unique to this instance. The receiver registered for that
 * action in onCreate closes the screen with RESULT_OK when the error code is 0 and shows an error
 * dialog for any other code. The receiver is unregistered in onDestroy.
 */
package com.renmelia.consumer.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.renmelia.consumer.R;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.dialogs.GenericDialogFragment;
import com.renmelia.consumer.fragments.debug.BaseDebugFragment;
import com.renmelia.consumer.fragments.debug.DebugAppboyFragment;
import com.renmelia.consumer.fragments.debug.DebugMainFragment;
import com.renmelia.consumer.fragments.debug.DebugOtherFragment;
import com.renmelia.consumer.fragments.debug.DebugProjectAFragment;
import com.renmelia.consumer.services.requests.LoginTask;
import com.renmelia.consumer.util.DebugFlags;
import com.renmelia.consumer.util.UniqueIdGenerator;
import com.renmelia.consumer.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class DebugActivity extends BaseActivity {

    /**
     * Serves a fixed list of tabs whose fragment instances are created once, in the constructor,
     * so getItem returns the same object for a given position on every call.
     */
    private class DebugPagerAdapter extends FragmentPagerAdapter {

        /**
         * Fragment and title of a tab.
         */
        private class TabInfo {
            BaseDebugFragment fragment;
            String title;

            public TabInfo(BaseDebugFragment fragment, String title) {
                this.fragment = fragment;
                this.title = title;
            }
        }

        /**
         * Tabs shown in the pager.
         */
        private List<TabInfo> tabs = new ArrayList<TabInfo>();

        /**
         * The order of adds is the tab order: position 0 is the main fragment, titled from a
         * string resource, and positions 1 to 3 use literal titles.
         */
        public DebugPagerAdapter(FragmentManager fm) {
            super(fm);
            this.tabs.add(new TabInfo(new DebugMainFragment(), getString(R.string.android_debug_uppercase_spaces)));
            this.tabs.add(new TabInfo(new DebugOtherFragment(), "Other"));
            this.tabs.add(new TabInfo(new DebugProjectAFragment(), "Project A"));
            this.tabs.add(new TabInfo(new DebugAppboyFragment(), "Appboy"));
        }

        @Override
        public Fragment getItem(int position) {
            // Valid positions run from 0 to getCount() - 1; any other index throws from the list
            // lookup.
            return this.tabs.get(position).fragment;
        }

        @Override
        public int getCount() {
            return this.tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return this.tabs.get(position).title;
        }

    }

    /**
     * Generated once per activity instance; performLogin passes it to LoginTask and onCreate uses
     * it as the receiver's filter, so errorReceiver only matches broadcasts sent under this
     * action.
     */
    private final String broadcastAction = UniqueIdGenerator.generateId();

    private BroadcastReceiver errorReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as -1 and takes the error branch; only 0 counts as success.
            int errorCode = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
            if (errorCode == 0) {
                DebugActivity.this.setResult(Activity.RESULT_OK);
                finish();
            } else {
                showErrorDialog(errorCode);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.debug_layout);

        // finish() does not stop onCreate, so the rest of setup still runs; the second isEnabled
        // check is what keeps intent extras from being acted on.
        if (!DebugFlags.isEnabled()) {
            finish();
        }

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new DebugPagerAdapter(getSupportFragmentManager()));

        tabLayout.setupWithViewPager(viewPager);

        getSupportActionBar().setTitle(R.string.android_debug_uppercase_spaces);

        // Registered for the whole lifetime up to onDestroy rather than only while resumed, so a
        // login result that arrives while paused still reaches the receiver.
        application.getBroadcastManager().registerReceiver(errorReceiver, new IntentFilter(broadcastAction));

        if (DebugFlags.isEnabled()) {
            handleIntentExtras(getIntent());
        }
    }

    @Override
    protected void onDestroy() {
        application.getBroadcastManager().unregisterReceiver(errorReceiver);
        super.onDestroy();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, after the base class has handled it, whether or not the activity is
        // finishing.
        featureFlagsManager.refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_debug, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
        case R.id.menu_reset_debugs: {
            // The reset happens only inside the confirmation's listener, which clears the debug
            // settings and then closes the screen.
            DialogUtils.showDialog(
                    this,
                    GenericDialogFragment.newInstance("Reset Debugs",
                            "Are you sure you want to Reset all the Debugs?",
                            getString(R.string.yes),
                            getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Reset debug
                                    preferences.resetDebugSettings();
                                    finish();
                                }
                            }, null, null));
            ret = true;
        }
            break;
        default:
            // Any other item is left to the base class, and its return value is passed back.
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * Reads the "login", "password" and "city" extras. A city change ends with finish(), a login
     * finishes the screen once it succeeds, and both can happen in one call.
     */
    private void handleIntentExtras(Intent intent) {
        String login = intent.getStringExtra("login");
        String password = intent.getStringExtra("password");

        String city = intent.getStringExtra("city");

        // Perform login.
        boolean loginStarted = false;
        // A login needs both extras; with only one of them no request is sent.
        if (login != null && password != null) {
            performLogin(login, password);
            loginStarted = true;
        }

        if (city != null) {
            int cityIndex = Integer.MAX_VALUE; // Stays when the city is not found
            try {
                // A numeric extra is taken as the index as it is, e.g. "2" stores index 2 and
                // skips the name search.
                cityIndex = Integer.valueOf(city);
            } catch (NumberFormatException e) {
                // Try getting by text.
                for(int i = 0; i < CityRegistry.getCityNameIds().length; i++) {
                    // Otherwise the text is compared, ignoring case, with each localized city
                    // name, and the first match gives its position, e.g. a match on the second
                    // name gives 1.
                    if (city.equalsIgnoreCase(getString(CityRegistry.getCityNameIds()[i]))) {
                        cityIndex = i;
                        break;
                    }
                }
            }

            // Update city.
            if (cityIndex != Integer.MAX_VALUE) {
                this.preferences.setDebugCityIndex(cityIndex);
                // When a login was started, closing is left to errorReceiver once the result comes
                // back as success.
                if (!loginStarted) {
                    finish();
                }
            }

        }
    }

    private void performLogin(String login, String password) {
        // Stored account details are cleared before the new login starts; its outcome arrives
        // through broadcastAction at errorReceiver.
        this.preferences.clearAccountDetails();
        new LoginTask(this.application, broadcastAction, login, password).execute();
    }
}
