/*
 * Debug screen that lists each A/B experiment from the application's test manager as key/value
 * rows. onCreate closes the screen at once when there are no experiments. Otherwise
 * ConfigAdapter.create flattens the experiments into ConfigRow objects, and getView draws each
 * one, showing separator rows as grey bars. Red text marks an experiment reported invalid or a
 * feature flag key the manager does not recognise.
 */
package com.renmelia.consumer.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.entities.responses.ExperimentVariants;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the A/B test config this device is running.
 */
public class DebugABTestsConfigActivity extends BaseActivity {

    private ListView experimentsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_ab_tests_config_layout);

        getSupportActionBar().setTitle("DEBUG A/B Tests - Current Config");

        // A null or empty list finishes the activity, so the list view is only looked up when
        // there is something to show.
        final List<ExperimentVariants.ExperimentVariant> experiments = application.getAbTestManager().getExperiments();

        if (experiments != null && experiments.size() > 0) {
            experimentsList = (ListView) findViewById(R.id.listview_experiments);
            experimentsList.setAdapter(DebugABTestsConfigActivity.ConfigAdapter.create(application, experiments));
        } else {
            finish();
        }
    }

    private static class ConfigAdapter extends ArrayAdapter<ConfigRow> {

        private static class ConfigRowHolder {
            View container;
            TextView keyView;
            TextView valueView;
        }

        public static ConfigAdapter create(final HailoApplication application, final List<ExperimentVariants.ExperimentVariant> experiments) {
            return new ConfigAdapter(application, buildRows(application, experiments));
        }

        /**
         * Resource id 0 is passed because getView inflates its own layout and does not call the
         * ArrayAdapter default.
         */
        private ConfigAdapter(final HailoApplication application, final ConfigRow[] rows) {
            super(application, 0, rows);
        }

        /**
         * For each experiment this adds a separator (except before the first), an Experiment row,
         * a Variant row, then one row per feature flag. For example, experiment A with flags x and
         * y followed by B with none gives seven rows: Experiment A, Variant, x, y, separator,
         * Experiment B, Variant.
         */
        private static ConfigRow[] buildRows(final HailoApplication application, final List<ExperimentVariants.ExperimentVariant> experiments) {
            final List<ConfigRow> rows = new ArrayList<>(32);

            boolean first = true;
            for (ExperimentVariants.ExperimentVariant experiment : experiments) {
                if (!first) {
                    rows.add(new ConfigRow());
                }
                first = false;

                final ConfigRow experimentRow = new ConfigRow();
                experimentRow.key = "Experiment";
                experimentRow.value = experiment.getExperimentId();
                experimentRow.textColor = experiment.isValid() ? Color.BLACK : Color.RED;
                rows.add(experimentRow);

                final ConfigRow variantRow = new ConfigRow();
                variantRow.key = "Variant";
                variantRow.value = experiment.getVariantId();
                rows.add(variantRow);

                for (String featureFlag : experiment.getFeatureFlags().keySet()) {
                    final ConfigRow featureRow = new ConfigRow();
                    featureRow.key = featureFlag;
                    featureRow.value = experiment.getFeatureFlag(featureFlag);
                    // A flag is red when the manager has no experiment key of that name. The
                    // Variant row keeps the default black.
                    featureRow.textColor = application.getAbTestManager().hasExperimentKey(featureFlag) ? Color.BLACK : Color.RED;
                    rows.add(featureRow);
                }
            }

            return rows.toArray(new ConfigRow[]{});
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ConfigRow configRow = getItem(position);

            ConfigRowHolder holder;
            // Recycled rows reuse the holder stored in the view's tag, so the child lookups happen
            // once per inflated view.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.debug_ab_test_config_list_item, parent, false);
                holder = new ConfigRowHolder();
                holder.container = convertView.findViewById(R.id.group_pair_key_value);
                holder.keyView = (TextView) convertView.findViewById(R.id.textview_key);
                holder.valueView = (TextView) convertView.findViewById(R.id.textview_value);
                convertView.setTag(holder);
            } else {
                holder = (ConfigRowHolder) convertView.getTag();
            }

            if (configRow.key == null) { // If it is an empty line, make it stand out.
                holder.container.setBackgroundColor(Color.LTGRAY);
                holder.keyView.setVisibility(View.GONE);
                holder.valueView.setVisibility(View.GONE);
            } else {
                // Background and visibility are reset here as well, since a recycled view may last
                // have shown a separator.
                holder.container.setBackgroundColor(Color.TRANSPARENT);
                holder.keyView.setVisibility(View.VISIBLE);
                holder.keyView.setText(configRow.key);
                holder.keyView.setTextColor(configRow.textColor);
                holder.valueView.setVisibility(View.VISIBLE);
                holder.valueView.setText(configRow.value);
                holder.valueView.setTextColor(configRow.textColor);
            }

            return convertView;
        }
    }

    /**
     * A row with a null key is a separator, and its value stays null too. textColor defaults to
     * black.
     */
    private static class ConfigRow {

        public String key;
        public String value;
        public int textColor = Color.BLACK;

    }
}
