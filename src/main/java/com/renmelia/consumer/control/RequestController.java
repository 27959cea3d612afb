/*
 * Sends nearest-driver and reverse-geocode requests, either at once or after a delay on a
 * main-looper handler. Callers build the requests with the builders returned here and pass them to
 * executeRequests. Every call cancels any scheduled send, so a burst of delayed calls collapses
 * into the last one. The handler keeps the latest geocode request across these reschedules, so a
 * later call that brings only a nearest-driver request still carries the earlier geocode. An
 * immediate send happens only if the state manager accepts transitionTo(1, null).
 */
package com.renmelia.consumer.control;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.entities.PickupTime;
import com.renmelia.consumer.services.requests.NearestDriversTask;
import com.renmelia.consumer.services.requests.ReverseGeocodePickupAddressTask;
import com.renmelia.consumer.utils.WeakHandler;
import com.renmelia.utils.FileLogger;

public class RequestController {

	private static final String logTag = RequestController.class.getSimpleName();

	/**
	 * Delay used when preferDelay is true. The handler also falls back to it when asked to
	 * schedule with a non-positive delay.
	 */
	private static final long WAIT_FOR_MORE_COMING_MILLIS = 500L;

	private HailoApplication app;

	private NearbyDriversHandler nearbyDriversHandler;

	public RequestController(HailoApplication app) {
		this.app = app;
	}

	public NearestDriverRequest.NearestDriverRequestBuilder newNearestDriverRequestBuilder() {
		return new NearestDriverRequest.NearestDriverRequestBuilder(app);
	}

	public GeocodeRequest.GeocodeRequestBuilder newGeocodeRequestBuilder() {
		return new GeocodeRequest.GeocodeRequestBuilder();
	}

	public void executeRequests(@Nullable NearestDriverRequest nearestDriverRequest, @Nullable GeocodeRequest geocodeRequest, boolean preferDelay) {
		// Maps preferDelay onto the timed overload: true waits 500 ms and false sends now.
		executeRequests(nearestDriverRequest, geocodeRequest, preferDelay ? WAIT_FOR_MORE_COMING_MILLIS : 0);
	}

	public void executeRequests(@Nullable NearestDriverRequest nearestDriverRequest, @Nullable GeocodeRequest geocodeRequest, long delayMillis) {
		FileLogger.logVerbose(logTag, "executeRequests(), delayMillis = " + delayMillis + ", geocode = " + geocodeRequest + ", ND = " + nearestDriverRequest);
		// Any scheduled send is dropped before the new request is handled, whether this call
		// delays or sends immediately.
		if (nearbyDriversHandler != null) {
			nearbyDriversHandler.cancelScheduled();
		}
		// A positive delay only schedules a send. Otherwise both tasks start now, but only if the
		// state transition succeeds; if it fails, nothing is sent and nothing is kept. Either
		// request may be null, and a null one is skipped.
		if (delayMillis > 0) {
			if (nearbyDriversHandler == null) {
				// The handler is created lazily on the first delayed call and then reused.
				nearbyDriversHandler = new NearbyDriversHandler(this);
			}
			nearbyDriversHandler.schedule(nearestDriverRequest, geocodeRequest, delayMillis);
		}
		else if (app.getStateManager().transitionTo(1, null)) {
			if (geocodeRequest != null) {
				sendReverseGeocodeRequest(geocodeRequest);
			}
			if (nearestDriverRequest != null) {
				sendNearestDriverRequest(nearestDriverRequest);
			}
		}
	}

	public void cancelAll() {
		cancelPendingRequests();
		cancelReverseGeocode();
	}

	/**
	 * Drops scheduled sends and calls the nearest-driver task's invalidateRecentTask. The
	 * handler's retained geocode request is not cleared here.
	 */
	public void cancelPendingRequests() {
		if (nearbyDriversHandler != null) {
			nearbyDriversHandler.cancelScheduled();
		}
		NearestDriversTask.invalidateRecentTask();
	}

	public void cancelReverseGeocode() {
		ReverseGeocodePickupAddressTask.invalidatePickupTask();
		ReverseGeocodePickupAddressTask.setPickupStaleForced(false);
	}

	public boolean hasPendingRequests() {
		// Reports only a scheduled, unsent message, not tasks that have already started.
		return nearbyDriversHandler != null && nearbyDriversHandler.hasScheduled();
	}

	private void sendNearestDriverRequest(@NonNull NearestDriverRequest request) {
		// The task receives the inverse of useCache, so a request built with setUseCache(true)
		// passes false in that position.
		new NearestDriversTask(app, "com.renmelia.consumer.broadcast.nearest_driver", request.getLatitude(), request.getLongitude(), request.isAccessible(), request.getPassengersNumber(), request
                .getPickupTime(), !request.isUseCache(), request.isCrossSellOptIn()).execute();
	}

	private void sendReverseGeocodeRequest(@NonNull GeocodeRequest request) {
		new ReverseGeocodePickupAddressTask(app, "com.renmelia.consumer.broadcast.reverse_geocode_pickup_address", request.getLatitude(), request.getLongitude(), request.getRefinementOverride(),
				request.isFallbackGeocoderEnabled()).execute();
	}

	/**
	 * Runs on the main looper, so handleMessage and the immediate sends it triggers happen on the
	 * main thread.
	 */
	private static final class NearbyDriversHandler extends WeakHandler<RequestController> {

		private static final int SCHEDULED_MSG = 1;
		private GeocodeRequest pendingGeocode;

		public NearbyDriversHandler(RequestController controller) {
			super(controller, Looper.getMainLooper());
		}

		public void schedule(@Nullable NearestDriverRequest nearestDriverRequest, @Nullable GeocodeRequest geocodeRequest, long delayMillis) {
			// the latest geocode request is kept until the scheduled message is handled
			if (geocodeRequest != null) {
				pendingGeocode = geocodeRequest;
			}
			// If A(nd1, geo1) is scheduled and B(nd2, null) follows before it fires, B cancels A's
			// message and schedules (nd2, geo1).
			GeocodeRequest geocodeToExecute = pendingGeocode != null ? pendingGeocode : geocodeRequest;
			sendMessageDelayed(Message.obtain(this, SCHEDULED_MSG, new PendingRequest(nearestDriverRequest, geocodeToExecute)), delayMillis > 0 ? delayMillis : WAIT_FOR_MORE_COMING_MILLIS);
		}

		public void cancelScheduled() {
			removeMessages(SCHEDULED_MSG);
		}

		public boolean hasScheduled() {
			return hasMessages(SCHEDULED_MSG);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SCHEDULED_MSG:
					// Cleared before executing because the geocode request now travels in the
					// message. Later scheduling then starts without a carried-over geocode.
					pendingGeocode = null;
					final PendingRequest pendingRequest = (PendingRequest) msg.obj;
					// Passing false gives a zero delay, so executeRequests sends immediately
					// instead of scheduling again.
					getTarget().executeRequests(pendingRequest.nearestDriverRequest, pendingRequest.geocodeRequest, false);
					break;
				default:
					FileLogger.logError(logTag, "Request Near Drivers Handler - Unknown message : msg = " + msg);
			}
		}

	}

	/**
	 * Immutable to callers. It is filled only through its builder, which writes the private fields
	 * directly.
	 */
	public static final class NearestDriverRequest {

		private double latitude;
		private double longitude;
		private int passengersNumber;
		private boolean accessible;
		private PickupTime pickupTime;
		private boolean useCache;
		private boolean crossSellOptIn;

		private NearestDriverRequest() {
		}

		public double getLatitude() {
			return latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		public int getPassengersNumber() {
			return passengersNumber;
		}

		public boolean isAccessible() {
			return accessible;
		}

		public PickupTime getPickupTime() {
			return pickupTime;
		}

		public boolean isUseCache() {
			return useCache;
		}

		public boolean isCrossSellOptIn() {
            return crossSellOptIn;
        }

        @Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("latitude: ").append(latitude);
			sb.append(" longitude: ").append(longitude);
			sb.append(" passengersNumber: ").append(passengersNumber);
			sb.append(" accessible: ").append(accessible);
			sb.append(" pickupTime: ").append(pickupTime);
			sb.append(" useCache: ").append(useCache);
            sb.append(" isCrossSellOptIn: ").append(crossSellOptIn);
			return sb.toString();
		}

		/**
		 * build returns the same instance each time, so setter calls made after build also change
		 * any request already returned.
		 */
		public static class NearestDriverRequestBuilder {

			private HailoApplication app;
			private NearestDriverRequest request;

			public NearestDriverRequestBuilder(Context context) {
				request = new NearestDriverRequest();
				app = HailoApplication.from(context);
			}

			public NearestDriverRequestBuilder setLocation(double latitude, double longitude) {
				request.latitude = latitude;
				request.longitude = longitude;
				return this;
			}

			public NearestDriverRequestBuilder setPassengers(int passengers, boolean wheelchair) {
				request.passengersNumber = passengers;
				request.accessible = wheelchair;
				return this;
			}

			public NearestDriverRequestBuilder setPassengersFromProfile() {
				// Sets passengersNumber from the feature flags' effective service type id, not
				// from a passenger count.
				request.passengersNumber = app.getFeatureFlags().getEffectiveServiceTypeId();
				// Wheelchair access is set only when the isForServiceTypes flag is on and the
				// stored account details are marked wheelchair accessible.
				request.accessible = app.getFeatureFlags().isForServiceTypes() && app.getSettings().getAccountDetails().isWheelchairAccessible();
				return this;
			}

			public NearestDriverRequestBuilder clearPassengers() {
				request.passengersNumber = 0;
				request.accessible = false;
				return this;
			}

			public NearestDriverRequestBuilder setPickupTime(PickupTime pickupTime) {
				request.pickupTime = pickupTime;
				return this;
			}

			public NearestDriverRequestBuilder setUseCache(boolean useCache) {
				request.useCache = useCache;
				return this;
			}

            public NearestDriverRequestBuilder setCrossSellOptIn(boolean isCrossSellOptIn) {
                request.crossSellOptIn = isCrossSellOptIn;
                return this;
            }

			public NearestDriverRequest build() {
				return request;
			}
		}
	}

	public static final class GeocodeRequest {

		private double latitude;
		private double longitude;
		private String refinementOverride;
		private boolean fallbackGeocoderEnabled;

		private GeocodeRequest() {
		}

		public double getLatitude() {
			return latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		public String getRefinementOverride() {
			return refinementOverride;
		}

		public boolean isFallbackGeocoderEnabled() {
			return fallbackGeocoderEnabled;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("latitude: ").append(latitude);
			sb.append(" longitude: ").append(longitude);
			sb.append(" refinementOverride: ").append(refinementOverride);
			sb.append(" fallbackGeocoderEnabled: ").append(fallbackGeocoderEnabled);
			return sb.toString();
		}

		/**
		 * Like the nearest-driver builder, build hands out the single request this builder keeps
		 * mutating.
		 */
		public static class GeocodeRequestBuilder {
			private GeocodeRequest request;

			public GeocodeRequestBuilder() {
				request = new GeocodeRequest();
			}

			public GeocodeRequestBuilder setLocation(double latitude, double longitude) {
				request.latitude = latitude;
				request.longitude = longitude;
				return this;
			}

			public GeocodeRequestBuilder setRefinementOverride(String refinementOverride) {
				request.refinementOverride = refinementOverride;
				return this;
			}

			public GeocodeRequestBuilder setFallbackGeocoderEnabled(boolean enabled) {
				request.fallbackGeocoderEnabled = enabled;
				return this;
			}

			public GeocodeRequest build() {
				return request;
			}
		}
	}

	/**
	 * Payload of the scheduled handler message. Either field may be null, and executeRequests
	 * skips a null one.
	 */
	private static final class PendingRequest {
		private final NearestDriverRequest nearestDriverRequest;
		private final GeocodeRequest geocodeRequest;

		private PendingRequest(@Nullable NearestDriverRequest nearestDriverRequest, @Nullable GeocodeRequest geocodeRequest) {
			this.nearestDriverRequest = nearestDriverRequest;
			this.geocodeRequest = geocodeRequest;
		}

	}

}
