/*
 * Text watcher that toggles the end compound drawable of one EditText. Every edit re-checks the
 * length, so the icon follows pasting, clearing and typing alike; the Stamp constructor only
 * forwards Stamp's inputField.
 */
package com.renbevia.stampit;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Shows the clear icon at the right of the field while it holds text.
 */
class InputTextWatcher implements TextWatcher {

    final EditText field;


    InputTextWatcher(final Stamp stamp) {
        this(stamp.inputField);
    }


    InputTextWatcher(final EditText field) {
        this.field = field;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }


    @Override
    public void afterTextChanged(Editable s) {
        // Resource id 0 means no drawable, so an emptied field loses the icon; the left, top and
        // bottom slots are always set to 0 as well.
        int icon = s.length() > 0 ? R.drawable.ic_clear_black_24dp : 0;
        field.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
    }
}
