/*
 * Runs the pay-with-hailo flow inside one content container and picks the first fragment from a
 * check-in type carried in the launching Intent. createIntent stores the type's ordinal, and
 * onCreate turns it back into the enum with values(), so both sides depend on CheckInType keeping
 * its order. One shared click listener is attached to every fragment placed here; depending on the
 * clicked id it swaps the fragment, returns home or finishes. The activity owns a Volley request
 * queue and image loader that it builds in onCreate, exposes through getImageLoader and stops in
 * onDestroy.
 */
package com.renmelia.consumer.paywithhailo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.renmelia.cache.BitmapCache;
import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.BaseActivity;
import com.renmelia.consumer.activities.HomeActivity;
import com.renmelia.consumer.fragments.BaseFragment;
import com.renmelia.consumer.paywithhailo.fragment.CheckInFragment;
import com.renmelia.consumer.paywithhailo.fragment.NearMerchantsFragment;
import com.renmelia.consumer.paywithhailo.strategy.CheckInType;

public class PayWithHailoActivity extends BaseActivity {

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    // Keys.
    private final static String KEY_TYPE = "com.renmelia.consumer.paywithhailo.activity.KEY_TYPE";

    /**
     * When implementing the creation of this component, use a convenience method such as this.
     *
     * @param context The context this activity is being started from.
     * @param type The type of pay-with-hailo flow needed.
     * @return The component ready to be launched.
     */
    public static Intent createIntent(Context context, CheckInType type) {
        Intent intent = new Intent(context, PayWithHailoActivity.class);
        // Only the ordinal is stored, so IBEACON travels as 1 and MANUAL as 0; reordering the enum
        // would change what an existing Intent means.
        intent.putExtra(KEY_TYPE, type.ordinal());
        return intent;
    }

    /**
     * Every fragment this activity places in R.id.content gets this listener, including fragments
     * it creates here, so later clicks keep coming back to this switch.
     */
    private BaseFragment.ClickListener fragmentListener = new BaseFragment.ClickListener() {
        @Override
        public void onClick(int id, Object data) {
            switch (id) {
                case R.id.not_your_driver: {
                    BaseFragment fragment = NearMerchantsFragment.newInstance();
                    fragment.setClickListener(fragmentListener);
                    getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
                    break;
                }
                case R.id.merchant_manually_selected: {
                    // The data for this id is cast to a Bundle and becomes the manual check-in's
                    // arguments; any other type throws ClassCastException.
                    BaseFragment fragment = CheckInFragment.newInstance(CheckInType.MANUAL, (Bundle) data);
                    fragment.setClickListener(fragmentListener);
                    getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
                    break;
                }
                case R.id.pwh_success: {
                    // The home screen is started before this activity finishes, so the user lands
                    // there rather than on whatever was below this activity.
                    startActivity(new Intent(application, HomeActivity.class));
                    finish();
                    break;
                }
                case R.id.button_dismiss_pwh: {
                    finish();
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_with_hailo);

        // Create the queue and image loader.
        requestQueue = Volley.newRequestQueue(application);
        imageLoader = new ImageLoader(requestQueue, new BitmapCache(application));

        // On first creation the start fragment is chosen here; after recreation the fragment
        // manager restores the existing fragment, so adding another would replace it.
        if (savedInstanceState == null) {
            // Start with the correct fragment.
            CheckInType type = CheckInType.values()[getIntent().getIntExtra(KEY_TYPE, 0)];
            BaseFragment fragment;
            switch (type) {
                case MANUAL:
                    fragment = NearMerchantsFragment.newInstance();
                    break;
                case IBEACON:
                    // All of the Intent's extras, including KEY_TYPE, become the check-in
                    // fragment's arguments.
                    fragment = CheckInFragment.newInstance(type, getIntent().getExtras());
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported type=" + type);
            }
            fragment.setClickListener(fragmentListener);
            getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
        } else {
            // Tie the listener up with the right fragment.
            BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.content);
            fragment.setClickListener(fragmentListener);
        }
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue here keeps it from running after the activity is gone.
        requestQueue.stop();
        super.onDestroy();
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
