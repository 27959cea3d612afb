/*
 * Shows the assigned driver's car photo with its colour, make and registration, using the order
 * held in stateData, and closes itself if there is no order or no driver details. The image comes
 * from a single CarImageTask; a broadcast from that task makes loadCarImage re-check the driver
 * details and show the photo, or the retry icon if it is still missing. The receiver is registered
 * in onResume and removed in onPause.
 */
package com.renmelia.consumer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.entities.DriverDetails;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.services.image.CarImageTask;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.ui.ShapeProgressBar;

public class CarPhotoActivity extends BaseActivity {

	private DriverDetails carDetails;

	private ImageView carImageView;
	private ImageView retryImageView;
	private ShapeProgressBar loadingProgressBar;

	/**
	 * Re-checks with startLoad false, so a broadcast shows the result but never starts another
	 * download.
	 */
	private BroadcastReceiver carImageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renmelia.consumer.broadcast.get_car_image".equals(action)) {
				loadCarImage(false);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_photo_activity_layout);

		OrderDetails orderDetails = stateData.getOrderDetails();
		carDetails = orderDetails != null ? orderDetails.getDriverDetails()
				: null;

		if (orderDetails != null && AppUtils.hasDriverDetails(carDetails)) {
			// A tap anywhere on the screen closes it.
			findView(R.id.group_root).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			carImageView = (ImageView) findView(R.id.imageview_car_photo);

			retryImageView = (ImageView) findView(R.id.imageview_retry);
			loadingProgressBar = (ShapeProgressBar) findView(R.id.progress_bar);

			TextView carColorMakeView = (TextView) findView(R.id.textview_car_color_make);
			TextView licensePlateView = (TextView) findView(R.id.textview_license_plate);
			carColorMakeView.setText(carDetails.getVehicleColour() + " "
					+ carDetails.getVehicleMake());
			licensePlateView.setText(carDetails.getVehicleRegistration());

			retryImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					reloadCarImage();
				}
			});
		} else {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The first load on resume may start the task; the receiver is registered after it.
		loadCarImage(true);

		broadcastManager.registerReceiver(carImageReceiver, new IntentFilter(
				"com.renmelia.consumer.broadcast.get_car_image"));
	}

	@Override
	protected void onPause() {
		super.onPause();

		broadcastManager.unregisterReceiver(carImageReceiver);
	}

	private void reloadCarImage() {
		loadCarImage(true);
	}

	/**
	 * The photo is shown if the bitmap is already on the driver details. Otherwise a running task
	 * means waiting, and with no task a new one starts only when startLoad is set and a URL
	 * exists; failing both, the retry icon appears.
	 */
	private void loadCarImage(boolean startLoad) {
		boolean hasCarImageLoaded = carDetails.getVehiclePhoto() != null;

		if (!hasCarImageLoaded) {
			// Only one task runs at a time, so a running one is waited on rather than restarted.
			boolean isTaskActive = CarImageTask.isInstantiated();
			if (isTaskActive) {
				showLoading();
			} else {
				boolean hasImageUrl = !TextUtils.isEmpty(carDetails
						.getVehiclePhotoUrl());
				if (startLoad && hasImageUrl) {
					DisplayMetrics displayMetrics = getResources()
							.getDisplayMetrics();
					// The screen size in pixels is passed so the task can fit the image to the
					// display.
					CarImageTask task = CarImageTask.getInstance(application,
							displayMetrics.widthPixels,
							displayMetrics.heightPixels);
					task.execute();

					showLoading();
				} else {
					showCarImageState(false);
				}
			}
		} else {
			showCarImageState(true);

			try {
				carImageView.setImageBitmap(carDetails.getVehiclePhoto());
			} catch (Error e) {
				// Errors such as running out of memory are ignored here
			}
		}

	}

	private void showLoading() {
		loadingProgressBar.startAnimation();
		loadingProgressBar.setVisibility(View.VISIBLE);
		carImageView.setVisibility(View.GONE);
		retryImageView.setVisibility(View.GONE);
	}

	/**
	 * Exactly one of the photo and the retry icon is visible, and the spinner is always stopped
	 * and hidden.
	 */
	private void showCarImageState(boolean hasCarImageLoaded) {
		loadingProgressBar.stopAnimation();
		loadingProgressBar.setVisibility(View.GONE);
		carImageView.setVisibility(hasCarImageLoaded ? View.VISIBLE
				: View.GONE);
		retryImageView.setVisibility(!hasCarImageLoaded ? View.VISIBLE
				: View.GONE);
	}

}
