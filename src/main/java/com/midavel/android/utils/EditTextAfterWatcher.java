/*
 * The other two TextWatcher callbacks are empty, and afterTextChanged stays abstract for
 * subclasses to supply.
 */
package com.midavel.android.utils;

import android.text.TextWatcher;

/**
 * TextWatcher for listeners that only need afterTextChanged.
 */
public abstract class EditTextAfterWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
