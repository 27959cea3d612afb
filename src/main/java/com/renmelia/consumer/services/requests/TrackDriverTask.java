/*
 * Polls the driver's position for an order and feeds it into the shared order state. deliverResult
 * first checks the response against the state machine. If an order is present and the server
 * reports a different state, or the code is 5, it starts a JobStateCheckTask on the order-info
 * action instead of calling onResult or broadcasting. Otherwise onResult copies the ETA and driver
 * location into StateData and publishes a state snapshot.
 */
package com.renmelia.consumer.services.requests;

import com.google.android.gms.maps.model.LatLng;
import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.OrderDetails;
import com.renmelia.consumer.entities.responses.TrackDriverResponse;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.services.ApiRequest;

import org.json.JSONObject;

public class TrackDriverTask extends BaseApiTask {

	private final CustomerPreferences store;
	private final String orderId;

	public TrackDriverTask(HailoApplication application, String action, String orderId, CustomerPreferences store) {
		super(application, action);
		this.orderId = orderId;
		this.store = store;
	}

	@Override
	protected void deliverResult(TaskResult result) {
		
		OrderDetails orderDetails = stateData.getOrderDetails();
		
		TrackDriverResponse response = (TrackDriverResponse) result.getPayload();
		int code = result.getCode();
		// The state mismatch is tested only when a payload was parsed. With no current order
		// nothing is rechecked, and the result is delivered as usual.
		if ( orderDetails != null
				&& ((response != null && !stateMachine.isServerStateMatch(response.getState()))
				|| (code == 5))) {
			new JobStateCheckTask(application, "com.renmelia.consumer.broadcast.order_info", orderDetails.getJobId()).execute();
			return;
		}
		
		super.deliverResult(result);		
	}

	@Override
	protected ApiRequest buildRequest() {
		ApiRequest request = new ApiRequest();
		request.addParam("orderid", orderId);

		return request.get(application, "/track/driver", timeout, taskName);
	}

	@Override
	protected Object parseResponse(String body) {
		try {
			return TrackDriverResponse.fromJson(new JSONObject(body));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void onResult(TaskResult result) {
		int code = result.getCode();
		TrackDriverResponse response = (TrackDriverResponse) result.getPayload();
		OrderDetails orderDetails = stateData.getOrderDetails();
		if (code == 0) {
			if (orderDetails != null) {
				// A zero or negative ETA leaves both ETA fields untouched. A positive one, say 4,
				// becomes the current ETA, and becomes the promised ETA only if none is set yet.
				int minutesToNextDest = response.getMinutesToNextDestination();
				if(minutesToNextDest > 0){				
					orderDetails.setPromisedEtaMinutesIfUnset(minutesToNextDest);
					orderDetails.setCurrentEtaMinutes(minutesToNextDest);
				}

				// The flag is set only for the first location, when none was stored before this
				// update.
				if (stateData.getDriverLocation() == null) {
					stateData.setDriverLocationSet(true);
				}
				stateData.setDriverLocation(new LatLng(response.getLatitude(), response.getLongitude()));
				stateMachine.publishStateSnapshot();
			}
		}
	}
}
