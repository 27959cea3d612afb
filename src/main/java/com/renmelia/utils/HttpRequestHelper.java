package com.renmelia.utils;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Helper class for opening {@link HttpURLConnection}s through OkHttp.
 */
public class HttpRequestHelper {

    /**
     * One OkHttpClient backs every connection opened here, so they share its connection pool.
     */
    private static final OkUrlFactory urlFactory = new OkUrlFactory(new OkHttpClient());

    /**
     * When set, requests are logged as curl commands.
     */
    private static boolean logCurl = false;

    /**
     * Pairs with a null key or value are skipped, and '&' only separates kept pairs. Both parts
     * are form-encoded as UTF-8. For example, [("a","1"),("b",null),("c","x y")] gives
     * "a=1&c=x+y". A null or empty list gives "".
     */
    public static String encodeParams(List<Pair<String, String>> params)
            throws UnsupportedEncodingException {
        String encodedParams = "";
        if (params != null && !params.isEmpty()) {
            boolean firstParam = true;
            StringBuilder paramsString = new StringBuilder();
            for (Pair<String, String> param : params) {
                if (param.first != null && param.second != null) {
                    if (firstParam) {
                        firstParam = false;
                    } else {
                        paramsString.append("&");
                    }
                    paramsString.append(URLEncoder.encode(param.first, "UTF-8"));
                    paramsString.append("=");
                    paramsString.append(URLEncoder.encode(param.second, "UTF-8"));
                }
            }
            encodedParams = paramsString.toString();
        }
        return encodedParams;
    }

    /**
     * Performs a PUT request. Caching is not enabled.
     *
     * @param urlString Must not be null
     * @param timeoutMs timeout in milliseconds
     * @return A connection To read the response from.
     */
    public static HttpURLConnection put(String urlString, int timeoutMs,
            List<Pair<String, String>> params, Map<String, String> headers) throws IOException {
        return put(urlString, timeoutMs, params, headers, null);
    }

    /**
     * Performs a PUT request. Caching is not enabled.
     *
     * @param urlString Must not be null
     * @param timeoutMs timeout in milliseconds
     * @return A connection To read the response from.
     */
    public static HttpURLConnection put(String urlString, int timeoutMs,
            List<Pair<String, String>> params, Map<String, String> headers, String credentials) throws IOException {
        if (logCurl) {
            // The log line shows raw, unencoded values and never includes the credentials.
            StringBuffer curl = new StringBuffer("curl -X PUT " + urlString + " ");
            if (params != null) {
                for (Pair<String, String> pair : params) {
                    curl.append("--data-urlencode '" + pair.first + "=" + pair.second + "' ");
                }
            }
            FileLogger.logLong(curl.toString());
        }
        return execute(urlString, timeoutMs, params, headers, credentials, "PUT");
    }

    private static void applyDefaults(HttpURLConnection conn, int timeoutMs,
            Map<String, String> headers) {
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs); // The timeout after connection established
        conn.setUseCaches(false); // Don't return any stale or cached content
        // Caller headers are set afterwards with setRequestProperty, which replaces earlier
        // values, so they can override Cache-Control.
        conn.addRequestProperty("Cache-Control", "no-cache");
        if (headers != null && headers.size() > 0) {
            for (String key : headers.keySet()) {
                conn.setRequestProperty(key, headers.get(key));
            }
        }
    }

    private static HttpURLConnection execute(String url, int timeoutMs, List<Pair<String, String>> params,
            Map<String, String> headers, String credentials, String method) throws IOException {
        HttpURLConnection connection = urlFactory.open(new URL(url));
        applyDefaults(connection, timeoutMs, headers);

        // Enable input / output
        if ("POST".equals(method) || "PUT".equals(method)) {
            connection.setDoOutput(true);
        }
        connection.setDoInput(true);

        connection.setRequestMethod(method);

        if (!TextUtils.isEmpty(credentials)) {
            // Encodes "user:password" style credentials with the platform default charset. NO_WRAP
            // keeps the header on one line. Because this is set after caller headers, it replaces
            // any Authorization header passed in.
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
        }

        // The body is form-encoded params. No Content-Type is set here, so callers needing one
        // must pass it in headers.
        if (params != null && params.size() > 0) {
            BufferedOutputStream bufferedOutput = null;
            try {
                bufferedOutput = new BufferedOutputStream(
                        connection.getOutputStream(), 8192);
                // After URL encoding the text is ASCII, so the default charset of getBytes does not
                // change the bytes.
                bufferedOutput.write(encodeParams(params).getBytes());
                bufferedOutput.flush();
                bufferedOutput.close();
            } catch (IOException e) {
                if (bufferedOutput != null) {
                    try {
                        bufferedOutput.close();
                    } catch (IOException ignored) {
                    }
                }
                connection.disconnect();
                throw e;
            }
        }
        // Returned with the body, if any, already sent. The caller reads the response and
        // disconnects.
        return connection;
    }

    /**
     * Performs a POST request. Caching is not enabled.
     *
     * @param urlString Must not be null
     * @param timeoutMs timeout in milliseconds
     * @return A connection To read the response from.
     */
    public static HttpURLConnection post(String urlString, int timeoutMs,
            List<Pair<String, String>> params, Map<String, String> headers) throws IOException {
        return post(urlString, timeoutMs, params, headers, null);
    }

    /**
     * Performs a POST request. Caching is not enabled.
     *
     * @param urlString Must not be null
     * @param timeoutMs timeout in milliseconds
     * @return A connection To read the response from.
     */
    public static HttpURLConnection post(String urlString, int timeoutMs,
            List<Pair<String, String>> params, Map<String, String> headers, String credentials) throws IOException {
        if (logCurl) {
            StringBuffer curl = new StringBuffer("curl " + urlString + " ");
            for (Pair<String, String> pair : params) {
                curl.append("--data-urlencode '" + pair.first + "=" + pair.second + "' ");
            }
            FileLogger.logLong(curl.toString());
        }
        return execute(urlString, timeoutMs, params, headers, credentials, "POST");
    }

    /**
     * Performs a GET request. Caching is not enabled.
     *
     * @param urlString Must not be null
     * @param timeoutMs timeout in milliseconds
     * @return An {@link HttpURLConnection} to read the response from.
     */
    public static HttpURLConnection get(String urlString, int timeoutMs,
            List<Pair<String, String>> params, Map<String, String> headers) throws IOException {
        return get(urlString, timeoutMs, params, headers, null);
    }

    /**
     * Performs a GET request. Caching is not enabled.
     *
     * @param urlString Must not be null
     * @param timeoutMs timeout in milliseconds
     * @return An {@link HttpURLConnection} to read the response from.
     */
    public static HttpURLConnection get(String urlString, int timeoutMs,
            List<Pair<String, String>> params, Map<String, String> headers, String credentials) throws IOException {
        // GET and DELETE carry params in the query string and never send a body.
        urlString = appendQuery(urlString, params);
        if (logCurl) {
            FileLogger.logLong("curl '" + urlString + "'");
        }
        return execute(urlString, timeoutMs, null, headers, credentials, "GET");
    }

    /**
     * Performs a DELETE request. Caching is not enabled.
     *
     * @param urlString Must not be null
     * @param timeoutMs timeout in milliseconds
     * @return An {@link HttpURLConnection} to read the response from.
     */
    public static HttpURLConnection delete(String urlString, int timeoutMs,
            List<Pair<String, String>> params, Map<String, String> headers) throws IOException {
        return delete(urlString, timeoutMs, params, headers, null);
    }

    /**
     * Performs a DELETE request. Caching is not enabled.
     *
     * @param urlString Must not be null
     * @param timeoutMs timeout in milliseconds
     * @return An {@link HttpURLConnection} to read the response from.
     */
    public static HttpURLConnection delete(String urlString, int timeoutMs,
            List<Pair<String, String>> params, Map<String, String> headers, String credentials) throws IOException {
        urlString = appendQuery(urlString, params);
        if (logCurl) {
            FileLogger.logLong("curl -X DELETE '" + urlString + "'");
        }
        return execute(urlString, timeoutMs, null, headers, credentials, "DELETE");
    }

    public static String appendQuery(String urlString, List<Pair<String, String>> params)
            throws UnsupportedEncodingException {
        if (params != null && params.size() > 0) {
            StringBuilder sb = new StringBuilder();
            // '?' is added whenever the list is non-empty, even if every pair is dropped. For
            // example, all-null values give "url?".
            sb.append(urlString).append("?").append(encodeParams(params));
            urlString = sb.toString();
        }
        return urlString;
    }
}
