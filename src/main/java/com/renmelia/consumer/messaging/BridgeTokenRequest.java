/*
 * Opens the HTTP connection used to fetch a bridge messaging token. Both modes build the same
 * query parameters (client type, device, user, app version and, when present, API token) and the
 * same fixed headers. An upgrade uses GET; otherwise the request is a PUT with the parameters
 * appended to the URL and no body. The base URL comes from an override string for the current
 * release type if one exists, and otherwise from the city registry.
 */
package com.renmelia.consumer.messaging;

import android.util.Base64;
import android.util.Pair;

import com.renmelia.bridge.BridgeClient;
import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.utils.HttpRequestHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BridgeTokenRequest extends BridgeClient {

	/**
	 * Creates a connection to the bridge token endpoint.
	 */
	public static HttpURLConnection createBridgeTokenConnection(HailoApplication application, boolean forUpgrade)
			throws IOException {
		HttpURLConnection conn = null;
		List<Pair<String, String>> params = buildBridgeTokenParams(application);
		if (forUpgrade) {
			// For an upgrade the parameters go to the GET helper. The PUT branch folds them into
			// the query string itself, since it passes a null body. Both branches pass the same
			// 60000 timeout argument.
			conn = HttpRequestHelper.get(getBridgeBaseUrl(application) + "/messaging/bridge-token", 60000,
					params, buildRequestHeaders(application.getSettings()));
		} else {
			conn = HttpRequestHelper.put(
                    HttpRequestHelper.appendQuery(getBridgeBaseUrl(application) + "/messaging/bridge-token",
                            params), 60000, null,
                    buildRequestHeaders(application.getSettings()));
		}
		return conn;
	}

	/**
	 * The params to be sent into the request.
	 */
	private static List<Pair<String, String>> buildBridgeTokenParams(HailoApplication application) {
		CustomerPreferences settings = application.getSettings();

		List<Pair<String, String>> params = new LinkedList<Pair<String, String>>();
		params.add(new Pair<String, String>("clientType", settings.getStoreName()));
		// timeDelta is always sent as "0".
		params.add(new Pair<String, String>("timeDelta", "0"));
		params.add(new Pair<String, String>("device", settings.getDeviceId()));
		// Account details must be set in preferences, because their id is read without a check.
		params.add(new Pair<String, String>("userId", settings.getAccountDetails().getId()));
		params.add(new Pair<String, String>("pnDevice", "android"));
        params.add(new Pair<String, String>("version", AppUtils.getEffectiveAppVersion(application)));
		// apiToken is omitted entirely when none is stored.
		if (settings.getApiToken() != null) {
			params.add(new Pair<String, String>("apiToken", settings.getApiToken()));
		}
		return params;
	}

	private static Map<String, String> buildRequestHeaders(CustomerPreferences settings) {
		Map<String, String> headers = new HashMap<String, String>();
		// Flag 2 is Base64.NO_WRAP, which keeps the encoded credentials on one line, as a header
		// value requires.
		headers.put("Authorization", "Basic " + new String(Base64.encode(("BRIDGE_USER:BRIDGE_PASSWORD").getBytes(), 2)));
		headers.put("Content-Type", "text/plain");
		headers.put("Connection", "keep-alive");
		headers.put("Accept", "*/*");
		// Asking for identity encoding requests an uncompressed response.
		headers.put("Accept-Encoding", "identity");
		return headers;
	}

	protected static String getBridgeBaseUrl(HailoApplication application) {
		CustomerPreferences settings = application.getSettings();
		int releaseType = settings.getReleaseType();
		settings.getStagingHmsEndpointOverride();
		// A secondary string stored for this release type overrides the city registry's base URL.
		if (settings.hasSecondaryString(releaseType)) {
			return settings.getSecondaryString(releaseType);
		} else {
			return CityRegistry.getInstance(application).getBaseUrl(releaseType);
		}
	}
}
