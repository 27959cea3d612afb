/*
 * Screen where the user types a whole-number tip: each edit re-picks a face image from the typed
 * value. Pressing the submit action, labelled "done" through the parent's setSubmitLabel,
 * validates the text in two layers. isTipValid catches empty and non-numeric text with a toast,
 * then onSubmit checks the range. A value from 0 to 100 is returned to the caller under
 * "custom_tip_key" and the screen finishes; any other value shows an error dialog.
 */
package com.renmelia.consumer.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;

import com.renmelia.consumer.R;
import com.renmelia.consumer.dialogs.GenericDialogFragment;
import com.renmelia.consumer.utils.AppUtils;
import com.renmelia.consumer.utils.DialogUtils;
import com.renmelia.consumer.utils.ViewUtils;

public class SetCustomTipActivity extends SubmitActivity {

    private EditText tipInput;
    private ImageView smileyImage;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.set_custom_tip);
        getSupportActionBar().setTitle(R.string.android_set_tip);

        smileyImage = (ImageView) findViewById(R.id.smiley_face_image);
        tipInput = (EditText) findViewById(R.id.edittext_tip);
        tipInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text, or text that AppUtils.isNumeric rejects, maps to 0, so parseInt runs
                // only on text that passed the check; for example "15" gives 15 and "abc" gives 0.
                int progress = s.length() > 0 && AppUtils.isNumeric(s.toString()) ? Integer.parseInt(s.toString()) : 0;
                updateSmiley(progress);
            }
        });

        // The parent only stores this label and applies it when the options menu is rebuilt.
        setSubmitLabel(R.string.done);
    }

    /**
     * Stops at the first failing check, testing empty text before non-numeric text, and shows one
     * toast for it; the 0 to 100 range is checked later in onSubmit.
     */
    private boolean isTipValid() {
        boolean valid = true;
        if (tipInput.length() == 0) {
            valid = false;
            ViewUtils.showToastRes(this, R.string.android_no_tip_error);
        } else if (!AppUtils.isNumeric(tipInput.getText().toString())) {
            valid = false;
            ViewUtils.showToastRes(this, R.string.android_tip_not_numeric_error);
        }
        return valid;
    }

    /**
     * While the field is empty the fixed face_05 image is shown whatever sliderval is, so the 0
     * produced for empty text never reaches getFaceDrawable.
     */
    private void updateSmiley(final int sliderval) {
        smileyImage.setImageResource(tipInput.length() == 0 ?
                R.drawable.face_05 : getCityConfig().getFaceDrawable(sliderval, false));
    }

    @Override
    protected void onSubmit() {
        if (isTipValid()) {
            final int tip = Integer.parseInt(tipInput.getText().toString());
            // Both ends are inclusive: 0 and 100 are accepted, while 101 opens the error dialog
            // and leaves the screen open for another try.
            if (tip >= 0 && tip <= 100) {
                setResult(Activity.RESULT_OK, new Intent().putExtra("custom_tip_key", tip));
                finish();
            } else {
                DialogUtils.showDialog(this,
                        GenericDialogFragment.newInstance(R.string.error, R.string.android_error_invalid_tip_value, R.string.ok, null));
            }
        }
    }
}
