// Stand-in for Google Play services' GoogleApiClient: connects at once when the device has the
// system service of each added Api (calling onConnected), else reports SERVICE_MISSING.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	private final Context context;
	private final List<Api> apis = new ArrayList<Api>();
	private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
	private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
	private boolean connected;

	private GoogleApiClient(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Listeners run inside connect(), on the caller's thread, before it returns, unlike Play
	 * services, where connect() returns at once and onConnected or onConnectionFailed arrives
	 * later on the main thread.
	 */
	public void connect() {
		if (connected) {
			return;
		}
		for (Api api : apis) {
			if (context.getSystemService(api.systemService) == null) {
				ConnectionResult result = new ConnectionResult(ConnectionResult.SERVICE_MISSING);
				for (OnConnectionFailedListener listener : failedListeners) {
					listener.onConnectionFailed(result);
				}
				return;
			}
		}
		connected = true;
		for (ConnectionCallbacks callbacks : connectionCallbacks) {
			callbacks.onConnected(null);
		}
	}

	public void disconnect() {
		connected = false;
	}

	public interface ConnectionCallbacks {

		void onConnected(android.os.Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {

		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final GoogleApiClient client;

		public Builder(Context context) {
			client = new GoogleApiClient(context.getApplicationContext());
		}

		public Builder addApi(Api api) {
			client.apis.add(api);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			client.connectionCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			client.failedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build() {
			return client;
		}
	}
}
