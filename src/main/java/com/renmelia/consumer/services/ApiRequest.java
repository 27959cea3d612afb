/*
 * Builds and opens HTTP requests to the backend API through a fluent interface. Callers collect
 * parameters with the addParam family, pick a verb and URL with post, put, get, delete or their
 * full-URL variants, and then call openConnection. Base URLs come from resolveBaseUrl, which
 * chooses between a debug override, a URL stored in preferences and the current city's configured
 * URL. When the verb method asked for it, openConnection appends device, city and location
 * parameters before handing the ordered parameter list and default headers to HttpRequestHelper.
 */
package com.renmelia.consumer.services;

import android.location.Location;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.util.DebugFlags;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.utils.LocationUtils;
import com.renmelia.utils.StringUtils;
import com.renmelia.utils.FileLogger;
import com.renmelia.utils.HttpRequestHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ApiRequest {
    /**
     * Keyed by parameter name, with the name stored again in each pair so getParamList can hand
     * out name/value pairs directly. The LinkedHashMap keeps first-insertion order, so parameters
     * are sent in the order they were first added.
     */
    private Map<String, Pair<String, String>> params;
    private HttpMethod method;
    private String url;
    private int timeout;
    private boolean includeCommonParams;
    private String logTag;
    /**
     * Cached by openConnection. Once it is set, later calls reuse it and neither re-add common
     * parameters nor pick up parameters added since.
     */
    private HttpURLConnection connection;
    /**
     * Milliseconds, sent as whole seconds in sensed_timestamp; it stays 0 unless withTimestamp is
     * called.
     */
    private long timestamp;
    /**
     * When set, this takes the place of the device location's latitude and longitude in the sensed
     * parameters.
     */
    private LatLng location = null;
    enum HttpMethod  {
        GET, PUT, DELETE, POST
    }

    public ApiRequest() {
        super();

        params = new LinkedHashMap<String, Pair<String, String>>(32);
    }

    public ApiRequest addParam(String key, long value) {
        return addParam(key, String.valueOf(value));
    }

    public ApiRequest addParam(String key, int value) {
        return addParam(key, String.valueOf(value));
    }

    public ApiRequest addParam(String key, boolean value) {
        // Booleans go out as "1" or "0", so true becomes "1".
        final int representation = value ? 1 : 0;
        return addParam(key, String.valueOf(representation));
    }

    public ApiRequest addParam(String key, String value) {
        // Never overwrites an existing key, so the first value added wins; an empty or null value
        // removes the key instead.
        return setParam(key, value, false, false);
    }


    public ApiRequest addNullableParam(String key, String value) {
        // Like addParam, except a null value is stored as a pair with a null second, which
        // describeRequest logs as "null".
        return setParam(key, value, true, false);
    }

    ApiRequest setParam(String key, String value, boolean allowNulls, boolean allowOverride) {
        final boolean keyIsValid = !TextUtils.isEmpty(key);
        // A value is stored when it is non-empty, or when it is null and nulls are allowed. An
        // empty string, or null without allowNulls, falls to the removal branch. Empty keys are
        // ignored entirely.
        if (keyIsValid && (!TextUtils.isEmpty(value) || (allowNulls && value == null))) {
            // Without allowOverride an existing entry is kept, which is why common parameters
            // added later in openConnection never replace values the caller set. With
            // allowOverride the new pair replaces the old one and keeps the key's original
            // position.
            if (!params.containsKey(key) || allowOverride) {
                params.put(key, new Pair<String, String>(key, value));
            }
        } else if (keyIsValid) {
            // Example: addParam("deviceId", "") after addParam("deviceId", "abc") deletes the
            // entry. In the same way, an empty preference value in addStandardParams removes a
            // caller's value for that key.
            params.remove(key);
        }
        return this;
    }

    public ApiRequest withTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public ApiRequest withLocation(LatLng location) {
        this.location = location;
        return this;
    }

    // base url implementations
    public static String getBaseUrl(HailoApplication application) {
        return resolveBaseUrl(application, false);
    }

    public static String getSecureBaseUrl(HailoApplication application) {
        return resolveBaseUrl(application, true);
    }

    /**
     * Precedence runs from the secure debug override, to the URL stored in preferences for this
     * release type, to the city configuration's base URL. For secure requests that base URL goes
     * through StringUtils.prefixHost with "secure-".
     */
    public static String resolveBaseUrl(HailoApplication application, boolean secure) {
        final CustomerPreferences settings = application.getSettings();
        final int releaseType = settings.getReleaseType();
        settings.getStagingApiEndpointOverride();

        String baseUrl = settings.getSecureApiEndpointOverride(releaseType);

        // highest precedence, debug override of the secure endpoint
        if (!DebugFlags.isEnabled() || !secure || TextUtils.isEmpty(baseUrl)) {
            if (hasStoredUrl(application, releaseType, secure)) {
                baseUrl = getStoredUrl(application, releaseType, secure);
            } else {
                if (!secure) {
                    baseUrl = CityRegistry.getConfig(application).getApiBaseUrl(releaseType);
                } else {
                    baseUrl = StringUtils.prefixHost(CityRegistry.getConfig(application).getApiBaseUrl(releaseType),
                            "secure-");
                }
            }
        }
        return baseUrl;
    }

    private static boolean hasStoredUrl(HailoApplication app, int releaseType, boolean secure) {
        final CustomerPreferences settings = app.getSettings();
        // Plain URLs are looked up in the primary string slot and secure ones in the tertiary
        // slot, each keyed by release type; getStoredUrl reads the same slots.
        return (!secure && settings.hasPrimaryString(releaseType))
                || (secure && settings.hasTertiaryString(releaseType));
    }

    private static String getStoredUrl(HailoApplication app, int releaseType, boolean secure) {
        final CustomerPreferences settings = app.getSettings();
        String url = null;
        if (!secure) {
            url = settings.getPrimaryString(releaseType);
        } else {
            url = settings.getTertiaryString(releaseType);
        }

        return url;
    }

    // request implementations
    private Map<String, String> defaultHeaders(HailoApplication app) {
        app.getSettings();
        Map<String, String> headers = new HashMap<String, String>();
        // Asks for gzip responses and keep-alive connections; the same headers go with every verb.
        headers.put("Accept-Encoding", "gzip");

        headers.put("Connection", "keep-alive");
        headers.put("Proxy-Connection", "keep-alive");
        return headers;
    }

    private CityConfig getConfig(HailoApplication application) {
        return CityRegistry.getConfig(application);
    }

    private void addCommonParams(HailoApplication app) {
        CityConfig cityConfig = getConfig(app);
        // The city id is sent in its decimal string form.
        String city = String.valueOf(cityConfig.getCityId());
        addStandardParams(app, city);
    }

    private void addStandardParams(HailoApplication application, String city) {
        final CustomerPreferences settings = application.getSettings();
        // Device location after LocationUtils.applyStoredLocation. When it is null, only an
        // explicit withLocation value can supply coordinates.
        final Location location = LocationUtils.applyStoredLocation(application, application.getCurrentLocation());

        addParam("city", city);
        addParam("locale", CityRegistry.getLocale());

        // identifiers
        addParam("deviceId", settings.getDeviceId());
        addParam("androidId", settings.getAndroidId());

        // os/platform details
        addParam("deviceType", AppUtils.getDeviceModel());
        addParam("appType", "android");
        addParam("appVersion", AppUtils.getAppVersion(application));
        addParam("osVersion", Build.VERSION.RELEASE);
        addParam("blackbox", settings.getAppId());

        // api_token is only added when preferences hold one, and describeRequest leaves it and
        // blackbox out of logs.
        if (settings.hasApiToken()) {
            addParam("api_token", settings.getApiToken());
        }

        // sensed
        if (location != null || this.location != null) {
            addParam("sensed_latitude", StringUtils.formatDouble((this.location != null) ? this.location.latitude : location.getLatitude()));
            addParam("sensed_longitude", StringUtils.formatDouble((this.location != null) ? this.location.longitude : location.getLongitude()));
            addParam("sensed_accuracy", (location != null) ? StringUtils.formatDouble(location.getAccuracy()) : "0.0");
        }

        // Whole seconds, truncated: a timestamp of 1,699 ms is sent as "1", and an unset timestamp
        // as "0".
        addParam("sensed_timestamp", TimeUnit.MILLISECONDS.toSeconds(timestamp));

        addParam("sunnyd", "1");
    }

    /**
     * Uses the non-secure base URL. The three-argument post below uses the secure base URL instead
     * and turns off logging by leaving logTag null.
     */
    public ApiRequest post(HailoApplication application, String pathFormat, int responseTimeoutMs, String logTag) {
        this.method = HttpMethod.POST;
        this.url = getBaseUrl(application) + pathFormat;
        this.timeout = responseTimeoutMs;
        this.includeCommonParams = true;
        this.logTag = logTag;
        return this;
    }

    public ApiRequest post(HailoApplication application, String pathFormat, int responseTimeoutMs) {
        this.method = HttpMethod.POST;
        this.url = getSecureBaseUrl(application) + pathFormat;
        this.timeout = responseTimeoutMs;
        this.includeCommonParams = true;
        this.logTag = null;
        return this;
    }

    /**
     * Takes a complete URL instead of a path and skips common parameters, so only the caller's own
     * parameters are sent; getUrl does the same for GET.
     */
    public ApiRequest postUrl(HailoApplication application, String fullpath, int responseTimeoutMs, String logTag) {
        this.method = HttpMethod.POST;
        this.url = fullpath;
        this.timeout = responseTimeoutMs;
        this.includeCommonParams = false;
        this.logTag = logTag;
        return this;
    }

    public ApiRequest put(HailoApplication application, String pathFormat, int responseTimeoutMs, String logTag) {
        this.method = HttpMethod.PUT;
        this.url = getBaseUrl(application) + pathFormat;
        this.timeout = responseTimeoutMs;
        this.includeCommonParams = true;
        this.logTag = logTag;
        return this;
    }

    public ApiRequest get(HailoApplication application, String pathFormat, int responseTimeoutMs, String logTag) {
        this.method = HttpMethod.GET;
        this.url = getBaseUrl(application) + pathFormat;
        this.timeout = responseTimeoutMs;
        this.includeCommonParams = true;
        this.logTag = logTag;
        return this;
    }

    public ApiRequest getUrl(HailoApplication application, String fullpath, int responseTimeoutMs, String logTag) {
        this.method = HttpMethod.GET;
        this.url = fullpath;
        this.timeout = responseTimeoutMs;
        this.includeCommonParams = false;
        this.logTag = logTag;
        return this;
    }

    public ApiRequest delete(HailoApplication application, String pathFormat, int responseTimeoutMs, String logTag) {
        this.method = HttpMethod.DELETE;
        this.url = getBaseUrl(application) + pathFormat;
        this.timeout = responseTimeoutMs;
        this.includeCommonParams = true;
        this.logTag = logTag;
        return this;
    }

    /**
     * One of the verb methods must be called first, because switching on a null method throws
     * NullPointerException. Common parameters are added here, after the caller's, so they only
     * fill keys the caller left unset.
     */
    public HttpURLConnection openConnection(HailoApplication application) throws IOException {
        if (connection == null) {
            if (includeCommonParams) {
                addCommonParams(application);
            }

            switch (this.method) {
                case GET:
                    connection = HttpRequestHelper.get(url, timeout, getParamList(), defaultHeaders(application));
                    break;
                case PUT:
                    connection = HttpRequestHelper.put(url, timeout, getParamList(), defaultHeaders(application));
                    break;
                case DELETE:
                    connection = HttpRequestHelper.delete(url, timeout, getParamList(), defaultHeaders(application));
                    break;
                case POST:
                    connection = HttpRequestHelper.post(url, timeout, getParamList(),
                            defaultHeaders(application));
                    break;
            }
        }

        // Logging runs on every call, including calls that return the cached connection.
        if (!TextUtils.isEmpty(logTag)) {
            FileLogger.logInfo(logTag, "Hailo Request: " + describeRequest(method, url));
        }

        return connection;
    }

    private List<Pair<String, String>> getParamList() {
        return new ArrayList<Pair<String, String>>(params.values());
    }

    private String describeRequest(HttpMethod method, String url) {
        StringBuilder builder = new StringBuilder(method.name());
        builder.append(" ").append(url).append(" ");
        // Output looks like "POST <url> , city=12, locale=..." because a comma comes before each
        // parameter. braintree_device values are replaced by their length, so a 40-character value
        // logs as "40 characters long".
        for (Pair<String, String> param : getParamList()) {
            if ("braintree_device".equalsIgnoreCase(param.first)) {
                builder.append(", ");
                builder.append(param.first).append("=")
                        .append(param.second == null
                                ? "null" : param.second.length() + " characters long");
            } else if ("api_token".equalsIgnoreCase(param.first)
                    || "blackbox".equalsIgnoreCase(param.first)) {
                // Do not log API tokens and blackbox
                continue;
            } else {
                builder.append(", ");
                builder.append(param.first).append("=").append(param.second);
            }
        }
        return builder.toString();
    }
}
