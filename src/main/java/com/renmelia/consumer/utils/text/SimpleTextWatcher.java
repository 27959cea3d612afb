package com.renmelia.consumer.utils.text;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher that does nothing, for callers that override only the callbacks they need.
 */
public abstract class SimpleTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
    }

    @Override
    public void afterTextChanged(Editable text) {
    }
}
