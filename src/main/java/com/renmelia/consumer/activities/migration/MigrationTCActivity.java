package com.renmelia.consumer.activities.migration;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.activities.BaseActivity;
import com.renmelia.consumer.activities.WebviewActivity;

/**
 * Terms of the move to the partner app, reached from "migrate now" on MigrationInfoActivity. The
 * links open the city's migration terms and privacy pages; accepting starts MigrationActivity with
 * the same flow source.
 */
public class MigrationTCActivity extends BaseActivity {

    private String migrationSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        migrationSource = getIntent().getStringExtra("extra_migration_flow_source");

        setContentView(R.layout.migration_tc_layout);
        getSupportActionBar().setTitle(R.string.hailo_terms_conditions_title);

        setupLink(R.id.migration_terms_link, getCityConfig().getMigrationTermsUrl(),
                R.string.hailo_terms_conditions_title);
        setupLink(R.id.migration_privacy_link, getCityConfig().getMigrationPrivacyUrl(),
                R.string.privacy_policy);

        findViewById(R.id.accept_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MigrationTCActivity.this, MigrationActivity.class);
                intent.putExtra("extra_migration_flow_source", migrationSource);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Underlines the link and opens the url in WebviewActivity under the given title.
     */
    private void setupLink(int viewId, final String url, final int titleRes) {
        TextView link = (TextView) findViewById(viewId);
        link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        link.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(MigrationTCActivity.this, WebviewActivity.class)
                        .putExtra("extra_key_url", url)
                        .putExtra("extra_key_activity_title", titleRes));
            }
        });
    }
}
