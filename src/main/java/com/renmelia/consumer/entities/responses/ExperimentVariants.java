/*
 * Parses the A/B test payload into a list of variants, and stores each variant in
 * SharedPreferences and reads it back. fromJson reads payload.variants and hands each element to
 * ExperimentVariant.fromJson, which rejects duplicate flag keys. A variant is saved with
 * saveToPreferences under keys built from the application identifier, a salt and its index.
 * fromPreferences reads those same keys back, so both calls must use the same identifier, salt and
 * index. The valid and hasSentAck flags are never read from JSON; they change only through the
 * setters and the preferences.
 */
package com.renmelia.consumer.entities.responses;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A/B Tests: Represents the response object with all the provided Experiment Variants.
 */
public class ExperimentVariants  {

    /**
     * The variants parsed from the response payload.
     */
    private List<ExperimentVariant> variants;

    public List<ExperimentVariant> getVariants() {
        return variants;
    }

    /**
     * The order of the JSON array is kept. A missing payload or variants array, or a failing
     * element, throws JSONException, and no partial result is returned.
     */
    public static ExperimentVariants fromJson(JSONObject json) throws JSONException {
        ExperimentVariants experimentVariants = new ExperimentVariants();
        JSONObject payload = json.getJSONObject("payload");
        JSONArray variants = payload.getJSONArray("variants");
        // Presized to the array length because exactly one variant is added per element.
        experimentVariants.variants = new ArrayList<ExperimentVariant>(variants.length());
        for (int i = 0; i < variants.length(); i++) {
            JSONObject JSONVariant = variants.getJSONObject(i);
            ExperimentVariant object = ExperimentVariants.ExperimentVariant.fromJson(JSONVariant);
            experimentVariants.variants.add(object);
        }
        return experimentVariants;
    }

    /**
     * A/B Tests: Contains one item of the Experiment Variants JSON Object (variants)
     */
    public static class ExperimentVariant {

        /**
         * Id of the experiment.
         */
        private String experimentId;

        /**
         * Id of the variant within the experiment.
         */
        private String variantId;

        /**
         * Feature flags of the variant, keyed by flag key.
         */
        private Map<String, String> featureFlags;

        /**
         * Has the Experiment been validated?
         */
        private boolean valid = false;

        /**
         * Has the acknowledgement for this experiment been sent?
         */
        private boolean hasSentAck = false;

        public String getExperimentId() {
            return experimentId;
        }

        public String getVariantId() {
            return variantId;
        }

        /**
         * True only when both ids are non-empty and at least one feature flag exists; a variant
         * read from preferences at an index that was never saved has empty ids and no flags, so it
         * fails this check.
         */
        public boolean isComplete() {
            return experimentId != null && experimentId.length() > 0 &&
                    variantId != null && variantId.length() > 0 &&
                    featureFlags != null && !featureFlags.isEmpty();
        }

        public Map<String, String> getFeatureFlags() {
            return featureFlags;
        }

        /**
         * Both factories always assign featureFlags, so these lookups work on variants they build;
         * getFeatureFlag returns null for an absent key.
         */
        public boolean hasFeatureFlag(String key) {
            return featureFlags.containsKey(key);
        }

        public String getFeatureFlag(String key) {
            return featureFlags.get(key);
        }

        public boolean isValid() {
            return valid;
        }

        public void setValid(boolean isValid) {
            valid = isValid;
        }

        public boolean hasSentAckFlag() {
            return hasSentAck;
        }

        public void setHasSentAck(boolean sent) {
            hasSentAck = sent;
        }

        /**
         * experimentId and variantId are required, because getString throws when either is absent.
         * featureFlags is optional, and a missing array yields an empty map.
         */
        public static ExperimentVariant fromJson(JSONObject json) throws JSONException {
            ExperimentVariant variant = new ExperimentVariant();
            variant.experimentId = json.getString("experimentId");
            variant.variantId = json.getString("variantId");
            JSONArray featureFlags = json.optJSONArray("featureFlags");
            int size = featureFlags == null ? 0 : featureFlags.length();
            variant.featureFlags = new HashMap<String, String>(size);
            for (int i = 0; i < size; i++) {
                // Reuses the json parameter for the current flag object; both ids were already
                // read, so the outer object is no longer needed.
                json = featureFlags.getJSONObject(i);
                String key = json.getString("key");
                // put returns the previous value, so a non-null result means the key appeared
                // earlier; for flags [{key:"a"},{key:"a"}] the second entry throws.
                if (variant.featureFlags.put(key, json.getString("value")) != null) {
                    throw new JSONException("Validation REJECT! Detected duplicate feature flag key = " +
                                                    "\"" + key + "\" within Experiment with ID = " +
                                                    "\"" + variant.getExperimentId() + "\"");
                }
            }
            return variant;
        }

        /**
         * Missing keys fall back to empty ids, false flags and a flag count of zero, so reading an
         * index that was never saved gives an incomplete variant rather than an error.
         */
        public static ExperimentVariant fromPreferences(String applicationIdentifier, String stringSalt,
                                                        int index, SharedPreferences preferences) {
            ExperimentVariant variant = new ExperimentVariant();

            variant.experimentId = preferences.getString(
                    applicationIdentifier + "_" + stringSalt + "_ab_tests_experiment_id_" + index, "");

            variant.variantId = preferences.getString(
                    applicationIdentifier + "_" + stringSalt + "_ab_tests_experiment_variant_id_" + index, "");

            variant.valid = preferences.getBoolean(
                    applicationIdentifier + "_" + stringSalt + "_ab_tests_experiment_is_valid_" + index, false);

            variant.hasSentAck = preferences.getBoolean(
                    applicationIdentifier + "_" + stringSalt + "_ab_tests_experiment_has_sent_ack_" + index, false);

            int size = preferences.getInt(
                    applicationIdentifier + "_" + stringSalt + "_ab_tests_experiment_feature_flags_count_" + index, 0);

            // Capacity is kept at least 1 because the stored count may be zero.
            variant.featureFlags = new HashMap<String, String>(size > 0 ? size : 1);

            // Reads flag slots from count-1 down to 0, the same slot numbers saveToPreferences
            // writes; with a count of 3, the keys _feature_flag_<index>_key_2, _1 and _0 are read
            // along with their values.
            for (int i = size - 1; i >= 0; i--) {
                String key = preferences.getString(
                        applicationIdentifier + "_" + stringSalt + String.format(Locale.US,
                                "_ab_tests_experiment_feature_flag_%d_key_%d", index, i), "");
                String value = preferences.getString(
                        applicationIdentifier + "_" + stringSalt + String.format(Locale.US,
                                "_ab_tests_experiment_feature_flag_%d_value_%d", index, i), "");
                variant.featureFlags.put(key, value);
            }

            return variant;
        }

        /**
         * Only stages values on the editor; the caller must apply or commit it. Slots above the
         * new count from an earlier, larger save stay in place, but fromPreferences ignores them
         * because it reads only up to the stored count.
         */
        public void saveToPreferences(String applicationIdentifier, String stringSalt, int index,
                                      SharedPreferences.Editor editor) {
            editor.putString(
                    applicationIdentifier + "_" + stringSalt + "_ab_tests_experiment_id_" + index,
                    experimentId);

            editor.putString(
                    applicationIdentifier + "_" + stringSalt + "_ab_tests_experiment_variant_id_" + index,
                    variantId);

            editor.putBoolean(
                    applicationIdentifier + "_" + stringSalt + "_ab_tests_experiment_is_valid_" + index,
                    valid);

            editor.putBoolean(
                    applicationIdentifier + "_" + stringSalt + "_ab_tests_experiment_has_sent_ack_" + index,
                    hasSentAck);

            int size = featureFlags.size();
            editor.putInt(
                    applicationIdentifier + "_" + stringSalt + "_ab_tests_experiment_feature_flags_count_" + index,
                    size);

            // size is decremented before each use, so a map of 3 entries fills slots 2, 1 and 0 in
            // HashMap iteration order; a slot number is not tied to any particular key.
            for (Map.Entry<String, String> entry : featureFlags.entrySet()) {
                editor.putString(
                        applicationIdentifier + "_" + stringSalt + String.format(Locale.US,
                                "_ab_tests_experiment_feature_flag_%d_key_%d", index, --size),
                        entry.getKey());

                editor.putString(
                        applicationIdentifier + "_" + stringSalt + String.format(Locale.US,
                                "_ab_tests_experiment_feature_flag_%d_value_%d", index, size),
                        entry.getValue());
            }
        }

        /**
         * Each value is prefixed by a space, and null fields appear as "null".
         */
        @Override
        public String toString() {
            return "id:" + (" " + experimentId) +
                    " variantId:" + (" " + variantId) +
                    " isValid:" + (" " + valid) +
                    " hasSentAck:" + (" " + hasSentAck) +
                    " featureFlags:" + (" " + featureFlags);
        }
    }
}
