package com.renmelia.consumer.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.entities.responses.ABTestsAckResponse;
import com.renmelia.consumer.entities.responses.ABTestsReadAllVariantsStringResponse;
import com.renmelia.consumer.entities.responses.ExperimentVariants;
import com.renmelia.consumer.entities.responses.ExperimentVariants.ExperimentVariant;
import com.renmelia.consumer.persistence.CustomerPreferences;
import com.renmelia.consumer.services.requests.ABTestsReadAllVariantsTask;
import com.renmelia.consumer.services.requests.AbTestsAckRequest;
import com.renmelia.consumer.utils.SafeNumbers;
import com.renmelia.utils.FileLogger;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Manages A/B tests (a.k.a. experiments) configured on the server side. When a
 * newer timestamp is seen, the pending experiments are downloaded as JSON and
 * stored. They are validated and applied later by
 * {@link #refreshExperiments()}, which makes them the current list, persists
 * it per customer and city, and acknowledges the experiments to the server.
 */
public class AbTestManager {

	private static final String TAG = AbTestManager.class.getSimpleName();

	/**
	 * Keys listed in valueTypes also have to be in knownKeys, because validateExperiment rejects
	 * unknown keys before it checks value types.
	 */
	private static enum ValueType {
		INTEGER_NON_NEGATIVE,
	}

	/**
	 * A variant with any feature flag key outside this set is marked invalid, and findValue, the
	 * summary and the ack check then skip it.
	 */
	private static final Set<String> knownKeys = new HashSet<String>();
	private static final Map<String, ValueType> valueTypes;
	static {
		knownKeys.add("pa_4-40_hide_initial_eta");

		valueTypes = new HashMap<String, ValueType>();
		// no feature flags requiring custom value types now
	}

	/**
	 * These numbers are persisted through setNextAbTestsState, so changing them would misread the
	 * state stored by an earlier run.
	 */
	private static final int STATE_IDLE = 0;
	private static final int STATE_DOWNLOADING = 1;
	private static final int STATE_FAILED = 2;
	private static final int STATE_SUCCEEDED = 3;
	private static final int STATE_VALIDATION_FAILED = 4;

	private final List<ExperimentVariant> experiments;
	private HailoApplication app;
	private final CustomerPreferences prefs;
	private String customerId;
	private String cityCode;

	/** The current state (idle, downloading, failed, succeeded, validation failed). */
	private int state = STATE_IDLE;

	/** ID of currently running read-all-variants request. */
	private int readRequestId;
	/** ID of currently running ack-variants request. */
	private int ackRequestId;
	/** Is there a currently running ack request? */
	private boolean ackInFlight = false;

	public AbTestManager(HailoApplication app) {
		this.experiments = new ArrayList<ExperimentVariant>();
		this.customerId = null;
		this.cityCode = null;

		this.app = app;
		this.prefs = app.getSettings();

		reloadExperiments();

		// A download cannot survive a process restart, so a persisted DOWNLOADING state would
		// block any retry, because onTimestampReceived only retries from IDLE. FAILED is reset to
		// IDLE for the same reason.
		if (this.state == STATE_DOWNLOADING || this.state == STATE_FAILED) {
			this.state = STATE_IDLE;
			app.getSettings().setNextAbTestsState(this.state);
		}

		app.getBroadcastManager().registerReceiver(ackReceiver, new IntentFilter("com.renmelia.consumer.broadcast.ab_tests_ack"));
		app.getBroadcastManager().registerReceiver(readReceiver, new IntentFilter("com.renmelia.consumer.broadcast.ab_tests_read_all_variants"));
	}

	// =========================
	// Expose business model
	// =========================

	public List<ExperimentVariant> getExperiments() {
		// This returns the internal list itself, not a copy, and makes no identity check first.
		return experiments;
	}

	/** Are there any experiment variants at all for current customer and city? */
	public boolean hasExperiments() {
		invalidateIfIdentityChanged();
		return this.experiments.size() > 0;
	}

	/** Is there an experiment key with any values for the current customer and city? */
	public boolean hasExperimentKey(String key) {
		invalidateIfIdentityChanged();
		return findValue(experiments, key) != null;
	}

	public boolean isFlagEnabled(String key) {
		// Like hasExperimentKey, this first calls invalidateIfIdentityChanged.
		invalidateIfIdentityChanged();
		return isTrueValue(experiments, key);
	}

	public int getIntExperimentValue(String key, int defaultValue) {
		invalidateIfIdentityChanged();
		return getIntValue(experiments, key, defaultValue);
	}

	// =========================
	// Download handling
	// =========================

	/**
	 * Process the timestamp to check whether it was updated. If it was,
	 * schedule an asynchronous request downloading pending experiments.
	 * 
	 * Only a download is triggered here; the downloaded experiments are
	 * applied later by {@link #refreshExperiments()}.
	 */
	public void onTimestampReceived(long timestamp) {
		OrderStateMachine sm = app.getStateManager();

		// ignore missing timestamps and timestamps received while a driver is assigned
		if ((timestamp < 0) || sm.isDriverAssigned()) {
			return;
		}

		long currentTimestamp = this.prefs.getCurrentAbTestsTimestamp();
		long nextTimestamp = this.prefs.getNextAbTestsTimestamp();

		// if timestamp is not newer than already processed one, ignore it
		if (timestamp <= currentTimestamp) {
			return;
		}

		boolean shouldDownload = false;

		if (timestamp > nextTimestamp) {
			shouldDownload = true;
			FileLogger.logInfo(TAG, "new timestamp received (" + timestamp + "), starting a download...");
		}
		else if (nextTimestamp >= 0 && this.state == STATE_IDLE) {
			// a pending timestamp exists but no download is in progress, so try again
			shouldDownload = true;
		}

		if (shouldDownload) {
			// remember this as received timestamp (copied to the current
			// timestamp once the downloaded list gets applied)
			prefs.setNextAbTestsTimestamp(timestamp);

			this.state = STATE_DOWNLOADING;
			// Incrementing the ID makes readReceiver drop the response of any earlier download
			// still in flight.
			ABTestsReadAllVariantsTask readTask = new ABTestsReadAllVariantsTask(app, getCustomerId(), ++this.readRequestId);
			readTask.execute();
		}
	}

	private BroadcastReceiver readReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			int resultStatus = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
			int taskId = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_task_id_key", -1);
			ABTestsReadAllVariantsStringResponse response = (ABTestsReadAllVariantsStringResponse) intent
					.getParcelableExtra("com.renmelia.consumer.broadcast.broadcast_object_key");

			FileLogger.logDebug(TAG, "readABTestsHandler, got result status = " + resultStatus);

			// A stale response leaves state and stored JSON untouched.
			if (AbTestManager.this.readRequestId != taskId) {
				FileLogger.logInfo(TAG, "ignored irrelevant response in readABTestsHandler, got = " + taskId + ", expected = "
						+ AbTestManager.this.readRequestId);
				return;
			}

			// Missing extras default to -1, which counts as failure. The state is persisted so
			// that a SUCCEEDED download can still be applied after a restart.
			if (resultStatus == 0 && response != null) {
				String json = response.getData();
				AbTestManager.this.prefs.setNextAbTestsJson(json);

				AbTestManager.this.state = STATE_SUCCEEDED;
			}
			else {
				AbTestManager.this.state = STATE_FAILED;
			}
			AbTestManager.this.prefs.setNextAbTestsState(AbTestManager.this.state);
		};
	};

	/**
	 * Checks whether JSON was previously downloaded and is waiting to be
	 * applied, and if so validates and applies it.
	 * 
	 * @return True if the downloaded experiments were applied, false otherwise.
	 */
	public boolean refreshExperiments() {

		OrderStateMachine sm = app.getStateManager();
		long currentTimestamp = this.prefs.getCurrentAbTestsTimestamp();
		long nextTimestamp = this.prefs.getNextAbTestsTimestamp();

		invalidateIfIdentityChanged();

		FileLogger.logDebug(TAG, "state = " + this.state + ", currentTimestamp = " + currentTimestamp + ", nextTimestamp = " + nextTimestamp
				+ ", app state = " + sm.getStateName());

		// Downloaded experiments are applied only when the pending timestamp is newer, the
		// download succeeded, no driver is assigned and that confirm screen is not visible.
		// Otherwise they stay stored until a later call.
		if (currentTimestamp < nextTimestamp && this.state == STATE_SUCCEEDED && !sm.isDriverAssigned() && !prefs.isSunnydConfirmScreenVisible()) {
			String json = prefs.getNextAbTestsJson();

			// nothing usable was stored
			if (json == null || json.length() == 0) {
				FileLogger.logError(TAG, "received experiments JSON is invalid (empty)");
				this.state = STATE_VALIDATION_FAILED;
				prefs.setNextAbTestsState(state);
				return false;
			}

			try {
				JSONObject obj = new JSONObject(json);
				List<ExperimentVariant> variants = ExperimentVariants.fromJson(obj).getVariants();

				if (!validateExperiments(variants)) {
					FileLogger.logError(TAG, "validating received experiments JSON failed");
					this.state = STATE_VALIDATION_FAILED;
					prefs.setNextAbTestsState(state);
					return false;
				}

				applyExperiments(variants);
				return true;
			}
			catch (Exception e) {
				FileLogger.logErrorException(TAG, "parsing received experiments JSON failed", e);
				prefs.setDebugAbValidationRejectedMessage(e.getMessage());
				this.state = STATE_VALIDATION_FAILED;
				this.prefs.setNextAbTestsState(state);
				return false;
			}
		}

		// nothing new to apply: send any missing acks and save the current list
		if (currentTimestamp >= 0 && !sm.isDriverAssigned() && !prefs.isSunnydConfirmScreenVisible()) {
			refreshState();
		}

		// a failed download goes back to IDLE, so the next timestamp can retry it
		if (this.state == STATE_FAILED) {
			this.state = STATE_IDLE;
			app.getSettings().setNextAbTestsState(this.state);
		}

		return false;
	}

	/** Checks that current customerId + cityCode is same as we have experiments for. 
	 * If not, invalidate the experiments. */
	private void invalidateIfIdentityChanged() {
		// getCustomerId never returns null ("-1" without an account), so equals is safe even while
		// this.customerId is null. City codes are compared case-insensitively.
		if (!getCustomerId().equals(this.customerId)) {
			FileLogger.logWarn(TAG, "current customer ID = " + app.getSettings().getAccountIdOrDefault()
					+ " but loaded experiments are for ID = " + this.customerId);
			// Requests are reset before the reload, so an ack answer for the previous identity is
			// ignored and the new identity can send its own. readRequestId is not changed, so a
			// running download still counts.
			resetRequests();
			reloadExperiments();
		}
		else if (!CityRegistry.getCityConfig(app).getCityCode().equalsIgnoreCase(this.cityCode)) {
			FileLogger.logWarn(TAG, "current city code = " + CityRegistry.getCityConfig(app).getCityCode()
					+ " but loaded experiments are for = " + this.cityCode);
			resetRequests();
			reloadExperiments();
		}
	}

	/** Common method which must be called when identity of current customer changes. */
	private void resetRequests() {
		this.ackRequestId++;
		this.ackInFlight = false;
	}

	/**
	 * Validate whole list of experiments before adding it to saved list.
	 */
	private boolean validateExperiments(List<ExperimentVariant> experiments) {
		// if list of experiments is empty, this is wrong
		if (experiments.size() == 0) {
			FileLogger.logWarn(TAG, "Experiments list is empty");
			return false;
		}

		// This edits the list in place. Incomplete variants are removed, while variants with bad
		// keys stay but are marked invalid.
		removeInvalidExperiments(experiments);

		if (!checkForDuplicates(experiments)) {
			return false;
		}

		return true;
	}

	/**
	 * Go through the experiment variants, remove the ones with incomplete
	 * fields, and mark as invalid the ones with unknown feature flag keys or
	 * values not matching the types defined in valueTypes.
	 */
	private void removeInvalidExperiments(List<ExperimentVariant> experiments) {
		// The loop runs backwards so that remove(i) does not shift entries that have not been
		// visited yet.
		for (int i = experiments.size() - 1; i >= 0; --i) {
			ExperimentVariant variant = experiments.get(i);

			if (!variant.isComplete()) {
				FileLogger.logWarn(TAG, "Invalid fields in experiment: " + variant);
				experiments.remove(i);
			}

			validateExperiment(variant);
		}
	}

	private void revalidateExperiments() {
		if (!this.experiments.isEmpty()) {
			for (ExperimentVariant variant : this.experiments) {
				validateExperiment(variant);
			}
		}
	}

	private void validateExperiment(ExperimentVariant variant) {
		Map<String, String> featureFlags = variant.getFeatureFlags();
		// The variant is set valid first, so revalidating after a change to knownKeys can
		// re-enable a variant that failed before. Only the first failing key is logged.
		variant.setValid(true);
		for (String key : featureFlags.keySet()) {

			// if this is an unknown key, that's failure
			if (!knownKeys.contains(key)) {
				variant.setValid(false);
				FileLogger.logWarn(TAG, "Invalid key \"" + key + "\" in experiment: " + variant);
				break;
			}
			
			// if this feature flag has defined specific value types, validate them
			if (valueTypes.containsKey(key) && !matchesValueType(variant.getFeatureFlag(key), valueTypes.get(key))) {
				variant.setValid(false);
				FileLogger.logWarn(TAG, "Invalid value type for key : \"" + key + "\" and value " 
						+ "\"" + variant.getFeatureFlag(key) + "\" in experiment: " + variant);
				break;
			}
		}
	}

	private boolean matchesValueType(String value, ValueType valueType) {
		boolean ok = false;
		switch (valueType) {
		case INTEGER_NON_NEGATIVE:
			// An unparsable value becomes -1 and fails. For example, "5" passes, while "-3" and
			// "abc" do not.
			long parsedLong = SafeNumbers.parseLong(value, -1L);
			ok = parsedLong >= 0;
			break;
		}
		return ok;
	}

	private boolean checkForDuplicates(List<ExperimentVariant> experiments) {
		HashSet<String> experimentIds = new HashSet<String>();
		Map<String, String> allFeatureFlags = new HashMap<String, String>();

		for (ExperimentVariant eve : experiments) {
			// Invalid variants take no part in duplicate checks.
			if (!eve.isValid()) {
				continue;
			}
			
			if (experimentIds.contains(eve.getExperimentId())) {
				String errorMsg = "Validation REJECT! 2 experiments detected with same ID = " + eve.getExperimentId();
				FileLogger.logError(TAG, errorMsg);
				app.getSettings().setDebugAbValidationRejectedMessage(errorMsg);
				return false;
			}
			else {
				experimentIds.add(eve.getExperimentId());
			}

			for (String featureKey : eve.getFeatureFlags().keySet()) {
				String newVal = eve.getFeatureFlags().get(featureKey);
				// The same key with an equal value in two experiments is allowed: x=1 and x=1
				// passes, but x=1 and x=2 rejects the whole list. A null value never conflicts but
				// replaces the value remembered for that key.
				if (allFeatureFlags.containsKey(featureKey) && newVal != null && !newVal.equals(allFeatureFlags.get(featureKey))) {
					String errorMsg = "Validation REJECT! 2 experiments detected with same feature flag key = \"" + featureKey
							+ "\", exp1 ID = " + eve.getExperimentId();
					FileLogger.logError(TAG, errorMsg);
					app.getSettings().setDebugAbValidationRejectedMessage(errorMsg);
					return false;
				}
				else {
					allFeatureFlags.put(featureKey, newVal);
				}
			}
		}

		return true;
	}

	/**
	 * Given a feature flag key, check whether there is a value for it in any of
	 * the experiments, and whether it's in form which can equal true
	 * (true/yes/1).
	 */
	private boolean isTrueValue(List<ExperimentVariant> experiments, String key) {
		String value = findValue(experiments, key);
		// A missing key gives null and so false. Matching ignores case, so "TRUE" and "Yes" both
		// count.
		return ("true".equalsIgnoreCase(value) || "1".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value));
	}

	private int getIntValue(List<ExperimentVariant> experiments, String key, int defaultValue) {
		int value = defaultValue;
		String strValue = findValue(experiments, key);
		if (strValue != null) {
			try {
				// Non-numeric values and values outside int range, such as "3000000000", fall back
				// to defaultValue.
				value = Integer.valueOf(strValue);
			}
			catch (NumberFormatException e) {
				// ignore parsing failure; just return default value
			}
		}
		return value;
	}

	/**
	 * Given a feature flag key, return its value from the first valid
	 * experiment which has that key configured.
	 */
	private String findValue(List<ExperimentVariant> experiments, String key) {
		if (experiments == null) {
			return null;
		}

		for (ExperimentVariant record : experiments) {
			// The first valid variant in list order wins, so list order decides which value is
			// returned.
			if (record.isValid() && record.hasFeatureFlag(key)) {
				return record.getFeatureFlag(key);
			}
		}

		return null;
	}

	// ==============
	// Applying experiments
	// ==============

	private void applyExperiments(List<ExperimentVariant> updatedExperiments) {
		// Passing null leaves an empty list.
		this.experiments.clear();

		if (updatedExperiments != null) {
			this.experiments.addAll(updatedExperiments);
		}

		this.customerId = getCustomerId();
		this.cityCode = CityRegistry.getCityConfig(app).getCityCode();

		// this clears out any stale received experiments
		this.state = STATE_IDLE;
		// The next timestamp has to be copied to current before next is reset to -1. Swapping
		// these steps would store -1 as the current timestamp.
		this.prefs.setCurrentAbTestsTimestamp(this.prefs.getNextAbTestsTimestamp());
		this.prefs.setNextAbTestsJson(null);
		this.prefs.setNextAbTestsState(this.state);
		this.prefs.setNextAbTestsTimestamp(-1);

		FileLogger.logInfo(TAG, "applying A/B tests (" + (updatedExperiments != null ? updatedExperiments.size() : 0) + " experiments) for customerId = "
				+ this.customerId + ", cityCode = " + this.cityCode + ", timestamp = " + prefs.getCurrentAbTestsTimestamp());

		// This sends any needed ack and saves the list under the new customer and city.
		refreshState();
	}

	/**
	 * Go through the experiment variants, and check whether we need to send ack
	 * request for the locally stored values.
	 */
	private void refreshState() {
		boolean needToSendAck = false;
		// One valid variant without an ack is enough to send an ack, and the ack request carries
		// the whole list.
		if (!this.experiments.isEmpty()) {
			for (ExperimentVariant record : this.experiments) {
				if (record.isValid()) {
					if (!record.hasSentAckFlag()) {
						needToSendAck = true;
					}
				}
			}
		}

		if (needToSendAck) {
			requestAck();
		}

		saveExperiments();
	}

	/**
	 * Generate the experiments summary: comma-separated experimentId:variantId
	 * pairs of the valid experiments.
	 */
	public String getExperimentsSummary() {
		// hasExperiments may reload the list if customer or city changed. The output looks like
		// "12:3,15:1".
		if (!hasExperiments()) {
			return "";
		}
		StringBuilder summary = new StringBuilder(256);
		boolean first = true;
		for (ExperimentVariant record : this.experiments) {
			if (record.isValid()) {
				if (!first) {
					summary.append(",");
				}
				summary.append(record.getExperimentId());
				summary.append(":");
				summary.append(record.getVariantId());
				first = false;
			}
		}
		return summary.toString();
	}

	/**
	 * Generate the debug info on currently applied experiment configuration.
	 */
	public String getDebugInfo() {
		StringBuilder sb = new StringBuilder();
		try {
			DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

			// Timestamps are in seconds, hence the multiplication by 1000. A missing -1 becomes
			// -1000, and only the raw number is printed.
			long currentDate = prefs.getCurrentAbTestsTimestamp() * 1000;
			sb.append("Current AB config date : " + currentDate + (currentDate <= 0 ? "" : " (" + 
					timeFormat.format(new Date(currentDate)) + ", " + dateFormat.format(new Date(currentDate)) + ")"));

			int expsCount = this.experiments.size();
			sb.append("\nNumber of experiments : " + expsCount);
			if (expsCount > 0) {
				for (ExperimentVariant exp : this.experiments) {
					sb.append("\n" + exp);
				}
			}

			long nextDate = prefs.getNextAbTestsTimestamp() * 1000;
			sb.append("\nNext AB config date   : " + nextDate + (nextDate <= 0 ? "" : " (" + 
					timeFormat.format(new Date(nextDate)) + ", " + dateFormat.format(new Date(nextDate)) + ")"));
			sb.append("\nNext AB config status : " + getStatusText());
			if (isValidationFailed()) {
				sb.append("\nReason : " + prefs.getDebugAbValidationRejectedMessage());
			}
			sb.append("\nNext AB config data : " + prefs.getNextAbTestsJson());
		}
		catch (Throwable t) {
			// ignored; returns whatever was collected so far
		}
		return sb.toString();
	}

	// ==============
	// Ack handling
	// ==============

	private void requestAck() {
		// Only one ack runs at a time. A call made while one is in flight is dropped, not queued;
		// a later refreshState call sends it again.
		if (!this.ackInFlight) {
			this.ackInFlight = true;
			AbTestsAckRequest task = new AbTestsAckRequest(app, getCustomerId(), this.experiments, ++this.ackRequestId);
			task.execute();
		}
	}

	private BroadcastReceiver ackReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			int resultStatus = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_error_key", -1);
			int taskId = intent.getIntExtra("com.renmelia.consumer.broadcast.broadcast_task_id_key", -1);
			ABTestsAckResponse response = (ABTestsAckResponse) intent.getParcelableExtra("com.renmelia.consumer.broadcast.broadcast_object_key");

			FileLogger.logDebug(TAG, "ackABTestsHandler, got result status = " + resultStatus);

			// ackInFlight is cleared only for the matching response, since resetRequests has
			// already cleared it for stale ones.
			if (AbTestManager.this.ackRequestId != taskId) {
				FileLogger.logInfo(TAG, "ignored irrelevant response in ackABTestsHandler, got = " + taskId + ", expected = "
						+ AbTestManager.this.ackRequestId);
				return;
			}

			if (resultStatus == 0 && response != null) {
				markExperimentsAcked(response.getVariants());
			}
			// This is cleared on failure too, so the next refreshState can retry the ack.
			AbTestManager.this.ackInFlight = false;
		}
	};

	/** Marks a list of experiments with given IDs as confirmed. */
	private void markExperimentsAcked(List<String> experimentIds) {
		// IDs not found in the current list are skipped.
		for (String id : experimentIds) {
			ExperimentVariant experiment = findExperiment(id);
			if (experiment != null) {
				experiment.setHasSentAck(true);
			}
		}
		saveExperiments();
	}

	private ExperimentVariant findExperiment(String id) {
		if (!this.experiments.isEmpty()) {
			for (ExperimentVariant exp : this.experiments) {
				if (exp.getExperimentId().equals(id)) {
					return exp;
				}
			}
		}
		return null;
	}

	// ==============
	// Persistence
	// ==============

	private void saveExperiments() {
		SharedPreferences.Editor editor = this.prefs.getEditor();
		int count = this.experiments.size();
		// The key has the form "<customerId>_<cityCode>_ab_tests_experiments_count". Entries past
		// count from an earlier, longer list are left in place but never read, because count
		// bounds loading.
		editor.putInt(this.customerId + "_" + this.cityCode + "_ab_tests_experiments_count", count);
		for (int i = 0; i < count; ++i) {
			this.experiments.get(i).saveToPreferences(this.customerId, this.cityCode, i, editor);
		}
		editor.apply();
	}

	private void reloadExperiments() {
		loadFromPrefs();
		revalidateExperiments();
	}

	private void loadFromPrefs() {
		SharedPreferences preferences = this.prefs.getPreferences();
		this.state = this.prefs.getNextAbTestsState(STATE_IDLE);
		this.customerId = getCustomerId();
		this.cityCode = CityRegistry.getCityConfig(app).getCityCode();

		this.experiments.clear();
		int count = preferences.getInt(this.customerId + "_" + this.cityCode + "_ab_tests_experiments_count", 0);
		if (count > 0) {
			// Indices are read from lowest to highest, so the loaded list keeps the saved
			// order, and findValue and the summary see that order.
			for (int i = 0; i < count; ++i) {
				this.experiments.add(ExperimentVariant.fromPreferences(this.customerId, this.cityCode, i, preferences));
			}
		}
	}

	private String getCustomerId() {
		// Without an account, "-1" is used, so prefs keys begin with "-1_".
		return prefs.isLoggedIn() ? prefs.getAccountIdOrDefault() : "-1";
	}

	// ==============
	// Misc
	// ==============

	public String getCityCode() {
		// This is the city of the loaded list, which can differ from the current city until an
		// identity check runs.
		return this.cityCode;
	}

	public boolean isValidationFailed() {
		return this.state == STATE_VALIDATION_FAILED;
	}

	public String getStatusText() {
		String statusText = "?";
		switch (this.state) {
			case STATE_IDLE:
				statusText = "Idle";
				break;
			case STATE_DOWNLOADING:
				statusText = "Downloading";
				break;
			case STATE_FAILED:
				statusText = "Download FAILED";
				break;
			case STATE_SUCCEEDED:
				statusText = "Download SUCCEEDED";
				break;
			case STATE_VALIDATION_FAILED:
				statusText = "Validation FAILED";
				break;
		}
		return statusText;
	}

	public boolean isKnownKey(String key) {
		return knownKeys.contains(key);
	}

}
