/*
 * Generic text-entry screen: the caller sets the title, hint and empty-input error through intent
 * string ids, and submit returns the trimmed text as "extra_key_input" with RESULT_OK. Subclasses
 * reuse getInputText, hasInput and returnResult while changing what submit does.
 */
package com.renmelia.consumer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.renmelia.consumer.R;
import com.renmelia.consumer.utils.ViewUtils;

public class TextInputActivity extends SubmitActivity {

	private EditText inputField;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_input_layout);

		inputField = (EditText) findViewById(R.id.edittext_input);
		final int inputHintStringId = getIntent().getIntExtra("extra_key_input_hint", -1);
		// -1 means the caller passed no id, which gives an empty hint instead of a resource
		// lookup.
		inputField.setHint(inputHintStringId == -1 ? "" : getString(inputHintStringId));

		final int titleStringId = getIntent().getIntExtra("extra_key_title", -1);
		getSupportActionBar().setTitle(titleStringId == -1 ? "" : getString(titleStringId));

		// Set up front so that leaving without submitting reports RESULT_CANCELED until
		// returnResult replaces it.
		setResult(RESULT_CANCELED);
	}

	protected String getInputText() {
		return inputField.getEditableText().toString().trim();
	}

	/**
	 * Whitespace-only input counts as empty because getInputText trims it.
	 */
	protected boolean hasInput() {
		return getInputText().length() > 0;
	}

	protected void returnResult() {
		setResult(RESULT_OK, new Intent().putExtra("extra_key_input", getInputText()));
		finish();
	}

	@Override
	protected void onSubmit() {
		if (hasInput()) {
			returnResult();
		} else {
			final int errorStringId = getIntent().getIntExtra("extra_key_empty_input_error", -1);
			if (errorStringId != -1) {
				ViewUtils.showToastRes(this, errorStringId);
			}
		}
	}
}
