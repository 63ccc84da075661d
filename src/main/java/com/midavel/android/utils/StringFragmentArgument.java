/*
 * Stores the argument as a String under its name; get returns null when the key is absent.
 */
package com.midavel.android.utils;

import android.os.Bundle;

public class StringFragmentArgument extends FragmentArgument<String> {
    public StringFragmentArgument(String name) {
        super(name);
    }

    @Override
    public String getImpl(Bundle bundle) {
        return bundle.getString(name);
    }

    @Override
    protected void setImpl(Bundle bundle, String value) {
        bundle.putString(name, value);
    }
}
