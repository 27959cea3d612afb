/*
 * Confirms a prebooked airport trip and offers to book the return journey. createIntent packs the
 * trip's pickup, time and destination into extras. onCreate shows the pickup time. onResume starts
 * a one-time tick pop-in and looping plane and cloud animations, and onPause stops the loops.
 * Accepting returns the swapped trip as the result; dismissing or going back logs the same event
 * and closes.
 */
package com.renmelia.consumer.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.analytics.MixpanelTracker;
import com.renmelia.consumer.trips.PreBookedTrip;
import com.renmelia.utils.DateTimeUtils;
import com.renmelia.utils.PreDrawRunner;

public class ReturnAirportPrebookActivity extends BaseActivity
{
	/**
	 * The same three keys are used for the launch intent and for the result built in
	 * launchPrebookReturn.
	 */
	private static final String KEY_PICKUP = "com.renmelia.consumer.activities.prebook.airport.return.KEY_PICKUP";
	private static final String KEY_PICKUP_TIME = "com.renmelia.consumer.activities.prebook.airport.return.KEY_PICKUP_TIME";
	private static final String KEY_DESTINATION = "com.renmelia.consumer.activities.prebook.airport.return.KEY_DESTINATION";

	// Static interpolator objects that do not need to be recreated
	private static final Interpolator linearInterpolator = new LinearInterpolator();
	/**
	 * A tension of 2.0 makes the tick grow past full size and spring back.
	 */
	private static final Interpolator overshootInterpolator = new OvershootInterpolator(2.0f);

	private View tickImage;
	private View topCloudImage;
	private View bottomCloudImage;
	private View planeImage;

	private float screenWidth;
	private TextView bodyText;

	/**
	 * Helper method to create the Intent with all of the Extras required.
	 *
	 * @param context
	 * @param preBookedTrip Pre-Booked trip
	 * @return the intent for this activity
	 */
	public static Intent createIntent(Context context, PreBookedTrip preBookedTrip) {

		Intent intent = new Intent(context, ReturnAirportPrebookActivity.class);

		intent.putExtra(KEY_PICKUP, preBookedTrip.getPickup());
		intent.putExtra(KEY_PICKUP_TIME, preBookedTrip.getTime());
		intent.putExtra(KEY_DESTINATION, preBookedTrip.getDestination());

		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_return_airport_prebook);
		planeImage = findViewById(R.id.image_plane);
		topCloudImage = findViewById(R.id.image_top_cloud);
		bottomCloudImage = findViewById(R.id.image_bottom_cloud);
		bodyText = (TextView) findView(R.id.body_text);
		tickImage = findViewById(R.id.imageview_tick);
		
		// Used as the end of each cloud's travel, so the clouds exit past the right edge.
		screenWidth = getResources().getDisplayMetrics().widthPixels;

		topCloudImage.setScaleX(0.75f);
		topCloudImage.setScaleY(0.75f);

		// Falls back to 0 if the extra is missing.
		long pickupTime = getIntent().getLongExtra(KEY_PICKUP_TIME, 0L);
		bodyText.setText(Html.fromHtml(getString(R.string.we_ll_see_you_time_on_date,
				DateTimeUtils.formatTime(application, pickupTime),
				DateTimeUtils.formatShortDate(pickupTime))));
		
		// Hidden so the first onResume finds the tick not shown and plays its pop-in; once
		// visible, later resumes skip it.
		tickImage.setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected void onResume()
    {
		super.onResume();
		if (!tickImage.isShown()) {
			tickImage.setVisibility(View.VISIBLE);
			tickImage.setScaleX(0);
			tickImage.setScaleY(0);
			tickImage.setRotation(90);
			tickImage.animate()
				.setInterpolator(overshootInterpolator)
				.setDuration(600)
				.rotation(0f)
				.scaleX(1f)
				.scaleY(1f);
		}
		// The plane bobs between -10 and +10 px. The listener stays on the view's animator, so
		// each finished 1000 ms leg starts the opposite one.
		planeImage.animate()
					.translationY(-10.0f)
					.setDuration(1000)
					.setListener(new AnimatorListenerAdapter() {
						@Override public void onAnimationEnd(Animator animation) {
							if (planeImage.getTranslationY() == -10.0f) {
								planeImage.animate().translationY(10.0f);
							}
							else {
								planeImage.animate().translationY(-10.0f);
							}
						}
					});
		
		// Start the cloud animations once the views have been measured
		PreDrawRunner.PreDrawBuilder.of(topCloudImage).setAction(
				new Runnable() {
					@Override
					public void run() {
						// Starts one cloud width left of the screen, fully hidden: a 200 px cloud
						// on a 1080 px screen moves from -200 to 1080 over 7.5 s, then jumps back
						// and repeats.
						final float start = -topCloudImage.getWidth();
						final float end = screenWidth;
						
						topCloudImage.setTranslationX(start);
						topCloudImage.animate()
							.translationX(end)
							.setDuration(7500)
							.setInterpolator(linearInterpolator)
							.setListener(new AnimatorListenerAdapter() {
								@Override public void onAnimationEnd(Animator animation) {
									topCloudImage.setTranslationX(start);
									topCloudImage.animate().translationX(end);
								}
							});
					}
				}).execute();
		
		PreDrawRunner.PreDrawBuilder.of(bottomCloudImage).setAction(
				new Runnable() {
					@Override
					public void run() {
						// Starting two widths off-screen delays the bottom cloud's entry: a 200 px
						// cloud goes from -400 to 1080, looping every 6.5 s.
						final float start = -(bottomCloudImage.getWidth() * 2);
						final float end = screenWidth;
						
						bottomCloudImage.setTranslationX(start);
						bottomCloudImage.animate()
							.translationX(end)
							.setDuration(6500)
							.setInterpolator(linearInterpolator)
							.setListener(new AnimatorListenerAdapter() {
								@Override public void onAnimationEnd(Animator animation) {
									bottomCloudImage.setTranslationX(start);
									bottomCloudImage.animate().translationX(end);
								}
							});
					}
				}).execute();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// The listeners are cleared before cancelling because a cancelled animator also reports
		// its end, which would otherwise restart each loop.
		planeImage.animate().setListener(null).cancel();
		topCloudImage.animate().setListener(null).cancel();
		bottomCloudImage.animate().setListener(null).cancel();
	}
	
	/**
	 * Returns the reversed trip to the caller so the return journey can be prebooked.
	 * The current time is used if no pickup time was passed in.
	 */
	public void launchPrebookReturn(View view) 
	{
		MixpanelTracker.track(application, "Prebook Return Clicked", null);
		final Intent intent = getIntent();

        final Intent data = new Intent();
        // Pickup and destination are swapped for the return trip; the cast selects putExtra's
        // Parcelable overload.
        data.putExtra(KEY_PICKUP, (Parcelable)intent.getParcelableExtra(KEY_DESTINATION));
        // The original pickup time is passed back, or the current time if none was given.
        data.putExtra(KEY_PICKUP_TIME, intent.getLongExtra(KEY_PICKUP_TIME, System.currentTimeMillis()));
        data.putExtra(KEY_DESTINATION, (Parcelable)intent.getParcelableExtra(KEY_PICKUP));

        setResult(RESULT_OK, data);

        finish();
	}

	public void dismissPrebookReturn(View view) {
		MixpanelTracker.track(application, "No Thanks Prebook Return Clickedn", null);
		finish();
	}

	@Override
	public void onBackPressed()
	{
		// Back logs the same event as the dismiss button before closing.
		MixpanelTracker.track(application, "No Thanks Prebook Return Clickedn", null);
		super.onBackPressed();
	}
}
