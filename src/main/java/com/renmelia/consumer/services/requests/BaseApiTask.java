/*
 * Runs one HTTP API call off the main thread for a subclass and turns its outcome into a numbered
 * result. doInBackground calls runTask, which calls executeWithRetries; that method builds the
 * subclass's request once, sends it through performRequest, retries only on I/O failures, and
 * parses the JSON envelope, handing the success body to the subclass's parseResponse.
 * onPostExecute then either resets the application on an expired token or calls the subclass's
 * onResult and broadcasts the code and payload under the task's action. Each response can also
 * re-pin the stored API endpoints from its headers.
 */
package com.renmelia.consumer.services.requests;

import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.control.OrderStateMachine;
import com.renmelia.consumer.control.StateData;
import com.renmelia.consumer.entities.Cache;
import com.renmelia.consumer.messaging.BridgeTokenRequest;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.services.ApiRequest;
import com.renmelia.async.task.BackgroundTask;
import com.renmelia.utils.FileLogger;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public abstract class BaseApiTask extends BackgroundTask {

	protected final String taskName = this.getClass().getSimpleName();

	/**
	 * Outcome of a task: code 0 is success, -1 an I/O or parse failure, -2 another local failure,
	 * and any other value is the error code the server sent in a failed envelope.
	 */
	public static class TaskResult {

		private int code;
		private Object payload;

		public TaskResult() {
		}

		public TaskResult(int code, Object payload) {
			this.code = code;
			this.payload = payload;
		}

		public int getCode() {
			return code;
		}

		public void setCode(int code) {
			this.code = code;
		}

		public Object getPayload() {
			return payload;
		}

		public boolean isSuccess() {
			return code == 0;
		}

		public void setPayload(Parcelable position) {
			this.payload = position;
		}

	}

	private static final String logTag = BaseApiTask.class.getSimpleName();

	protected final HailoApplication application;
	protected final OrderStateMachine stateMachine;
	protected final StateData stateData;
	protected final CustomerPreferences store;
	protected final Cache cache;
	protected final String action;
	/**
	 * Extra attempts after the first one: executeWithRetries loops maxRetries + 1 times, so the
	 * default of 1 gives two attempts.
	 */
	protected final int maxRetries;
	protected final int timeout;
	/**
	 * -1 when the caller gives no task id; it is put into each broadcast so that receivers can
	 * tell the tasks apart.
	 */
	protected final int taskId;
	/**
	 * Taken at construction and stamped on the request, so every retry sends the same timestamp.
	 */
	protected final long startTime;

	private int responseCode;
	private String responseBody;
	protected FeaturesFlagsManager featureFlags;
	/**
	 * Built lazily on the first attempt and reused by later retries once it exists.
	 */
	private ApiRequest request;

	public BaseApiTask(HailoApplication application, String action) {
		this(application, action, -1);
	}

	public BaseApiTask(HailoApplication application, String action, int taskId) {
		this(application, action, taskId, 1, 10000);
	}

	public BaseApiTask(HailoApplication application, String action, int maxRetries, int timeout) {
		this(application, action, -1, maxRetries, timeout);
	}

	public BaseApiTask(HailoApplication application, String action, int taskId, int maxRetries, int timeout) {
		this.application = application;
		this.stateMachine = application.getStateManager();
		this.stateData = this.stateMachine.getStateData();
		this.store = application.getSettings();
		this.cache = application.getCache();
		this.featureFlags = application.getFeatureFlags();
		this.action = action;
		this.taskId = taskId;
		this.maxRetries = maxRetries;
		this.timeout = timeout;
		this.startTime = System.currentTimeMillis();
	}

	protected CityConfig getCityConfig() {
		return CityRegistry.get(application);
	}

	/**
	 * Example with maxRetries 1: if an attempt returns -1 (I/O failure), a second attempt follows;
	 * if that one also returns -1, the loop ends and -1 is returned. Any other non-zero code ends
	 * the loop at once, with no payload.
	 */
	public TaskResult executeWithRetries() {
		int code = -1;

		for (int i = 0; i <= maxRetries; ++i) {
			FileLogger.logInfo(logTag, "Executing task " + this.getClass() + ", attempt #" + i);

			code = performRequest();

			if (code != 0) {
				// -1 marks an I/O failure, which is worth another attempt
				if (code == -1) {
					continue;
				}
				return new TaskResult(code, null);
			}
			// On code 0, local tasks supply their own result. An empty body counts as success with
			// no payload; performRequest lets it through only when the subclass allows empty
			// bodies and the status is 200. Otherwise the envelope decides the code.
			return isLocal() ? localResult() : (TextUtils.isEmpty(responseBody) ? new TaskResult(0, null) : parseEnvelope(responseBody));
		}

		return new TaskResult(code, null);
	}

	protected TaskResult parseEnvelope(String body) {

		TaskResult result;
		try {
			JSONObject json = new JSONObject(body);
			// A missing or non-boolean status throws, and the catch below turns that into code -1.
			boolean success = json.getBoolean("status");
			if (!success) {
				result = new TaskResult(json.getInt("code"), null);
			} else {
				// The subclass parses the whole body, not just a payload field, so each subclass
				// picks out what it needs.
				result = new TaskResult(0, parseResponse(body));
			}
		} catch (Exception e) {
			// Any failure becomes -1, including a RuntimeException thrown from a subclass's
			// parseResponse. It is not retried, because the retry loop has already returned before
			// the envelope is parsed.
			result = new TaskResult(-1, null);
		}

		return result;
	}

	/**
	 * onResult runs before the broadcast, so a subclass can change the result's code there and
	 * receivers see the changed value.
	 */
	protected void deliverResult(TaskResult result) {
		onResult(result);
		broadcastResult(result);
	}

	/**
	 * Subclasses return true to skip the network entirely; performRequest then reports 0 and
	 * executeWithRetries returns localResult().
	 */
	protected boolean isLocal() {
		return false;
	}

	protected TaskResult localResult() {
		return null;
	}

	@Override
	public Object doInBackground(Object[] params) {
		return runTask((Void[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		TaskResult taskResult = (TaskResult) result;
		handleResponse(taskResult);
	}

	public TaskResult runTask(Void... params) {
		return executeWithRetries();
	}

	protected void handleResponse(TaskResult result) {

		// A cancelled task neither resets state nor delivers or broadcasts anything.
		if (isCancelled()) {
			return;
		}
		// The server rejected the api token: reset the application instead of delivering the result
		if (result.getCode() == 201 || result.getCode() == 1007) {
			FileLogger.logError(this.getClass().getSimpleName(), "api token expired");
			// In this branch the result is not delivered, so no broadcast goes out for the action.
			application.resetState();
		} else {
			deliverResult(result);
		}
	}

	protected abstract ApiRequest buildRequest() throws IOException;

	protected abstract Object parseResponse(String body);

	protected abstract void onResult(TaskResult result);

	/**
	 * traceId comes from the X-H-TRACEID header and is left out of the log line when the header is
	 * absent.
	 */
	private void logResponse(String traceId) {

		StringBuffer sb = new StringBuffer();
		sb.append("Read response ");
		if (traceId != null) {
			sb.append("(TraceID: ").append(traceId).append(") ");
		}
		sb.append("in ").append(getClass()).append(": [").append(responseBody).append("] ");

		FileLogger.logInfo(logTag, sb.toString());
	}

	/**
	 * Subclasses that expect an empty body return true. Then an empty 200 response counts as
	 * success, and any other empty response counts as -2.
	 */
	protected boolean allowsEmptyBody() {
		return false;
	};

	protected int getResponseCode() {
		return responseCode;
	}

	/**
	 * Returns 0 on success, -1 on an I/O failure (the only code that is retried), and -2 for an
	 * unexpected empty body or any other exception; local tasks get 0. responseCode and
	 * responseBody keep the values of the last attempt.
	 */
	private int performRequest() {

		int result = 0;

		if (!isLocal()) {
			HttpURLConnection connection = null;
			try {
				if (request == null) {
					request = buildRequest();
					request.withTimestamp(startTime);
				}
				connection = request.openConnection(application);
				connection.connect();

				responseCode = connection.getResponseCode();
				FileLogger.logInfo(taskName, "HTTP response code = " + responseCode);

				// Endpoints are re-pinned from the headers before the body is read, so a response
				// whose body is empty or fails to read can still update them.
				pinRegion(connection);

				responseBody = BridgeTokenRequest.readResponseBody(connection);

				if (TextUtils.isEmpty(responseBody)) {
					// Without the empty-body opt-in, an empty body is a failure with
					// getFailureCode's value, which is -2 in this class.
					result = allowsEmptyBody() ? ((responseCode == HttpURLConnection.HTTP_OK) ? 0 : -2) : getFailureCode(1);
					return result;
				}

				logResponse(connection.getHeaderField("X-H-TRACEID"));
			} catch (IOException e) {
				FileLogger.logDebugException(logTag, "Exception in task:" + this.getClass(), e);
				// Only an IOException is marked -1, and executeWithRetries retries only that code.
				result = -1;
			} catch (Exception e) {
				FileLogger.logDebugException(logTag, "Exception in task:" + this.getClass(), e);
				result = getFailureCode(2);
			} finally {
				if (connection != null) {
					try {
						// Errors from disconnect are ignored, so they cannot replace the result
						// already chosen.
						connection.disconnect();
					} catch (Exception ignored) {
					}
				}
			}
		}

		return result;
	}

	/**
	 * Errors anywhere in pinning are logged and swallowed, so the request's result never depends
	 * on it.
	 */
	private void pinRegion(HttpURLConnection connection) {
		try {

			int releaseType = store.getReleaseType();
			String apiHeader = connection.getHeaderField("X-H-ENDPOINT-API");
			String hmsHeader = connection.getHeaderField("X-H-ENDPOINT-HMS");
			String secureApiHeader = connection.getHeaderField("X-H-ENDPOINT-SECURE-API");

			String timeStamp = connection.getHeaderField("X-H-ENDPOINT-TIMESTAMP");

			// A missing or unparsable timestamp becomes -1. That value passes the check below and
			// lets the headers overwrite the stored endpoints.
			long timestamp = timeStamp == null ? -1 : parseTimestamp(timeStamp);

			// Example: with 500 stored for this release type, a header of 400 is ignored, while
			// 500 or 600 updates the endpoints and replaces the stored timestamp.
			if (timestamp >= 0 && timestamp < store.getLongSlot(releaseType)) {
				FileLogger.logDebug(logTag, "not updating endpoints, timestamp is lower than existing one");
			} else {
				updateEndpoints(releaseType, timestamp, apiHeader, hmsHeader, secureApiHeader);
			}

		} catch (Exception e) {
			FileLogger.logErrorException(logTag, "Region Pinning FAILURE!", e);
		}
	}

	private long parseTimestamp(String timeStamp) {
		try {
			return Long.parseLong(timeStamp);
		} catch (NumberFormatException e) {
			FileLogger.logInfo(logTag, String.format("Timestamp header came with the corrupted data: %s", timeStamp));
			return -1;
		}
	}

	private void updateEndpoints(int releaseType, long timestamp, String apiHeader, String hmsHeader, String secureApiHeader) {

		FileLogger.logInfo(logTag, String.format("updating endpoints, api: %s, hms: %s, secure-api: %s", apiHeader, hmsHeader, secureApiHeader));

		// The slots change only when at least one endpoint header arrives. In that case all three
		// slots are rewritten, and each missing header clears its slot to an empty string.
		if (apiHeader == null && hmsHeader == null && secureApiHeader == null) {
			FileLogger.logDebug(logTag, "not updating endpoints, none of the HTTP X-headers received");
		} else {
			store.setLongSlot(releaseType, timestamp);
			store.setPrimaryString(releaseType, TextUtils.isEmpty(apiHeader) ? "" : toHttps(apiHeader) + "/v1");
			store.setSecondaryString(releaseType, TextUtils.isEmpty(hmsHeader) ? "" : toHttps(hmsHeader));
			store.setTertiaryString(releaseType, TextUtils.isEmpty(secureApiHeader) ? "" : toHttps(secureApiHeader) + "/v1");
		}
	}

	private String toHttps(String api) {
		return "https://" + api;
	}

	protected int getFailureCode(int defaultCode) {
		// Subclasses can override this to report a different failure code; in this class every
		// caller gets -2.
		return -2;
	}

	protected void broadcastResult(TaskResult result) {
		broadcast(application, action, result.getCode(), result.getPayload(), taskId);
	}

	protected static void broadcast(HailoApplication application, String action, int errorCode, Object payload, int taskId) {
		// A task with a null action still runs and calls onResult, but it broadcasts nothing.
		if (action != null) {
			Intent broadcast = new Intent(action);
			broadcast.putExtra("com.renmelia.consumer.broadcast.broadcast_error_key", errorCode);
			// The payload travels only if it is Parcelable; other payloads reach onResult but not
			// the receivers.
			if (payload instanceof Parcelable) {
				broadcast.putExtra("com.renmelia.consumer.broadcast.broadcast_object_key", (Parcelable) payload);
			}
			broadcast.putExtra("com.renmelia.consumer.broadcast.broadcast_task_id_key", taskId);
			application.getBroadcastManager().sendBroadcast(broadcast);
		}
	}
}
