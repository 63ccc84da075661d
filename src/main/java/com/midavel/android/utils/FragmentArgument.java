/*
 * Typed access to one named entry in a fragment's arguments Bundle; subclasses supply the actual
 * Bundle read and write for their value type.
 */
package com.midavel.android.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;

abstract class FragmentArgument<T> {
    protected final String name;

    public FragmentArgument(String name) {
        this.name = name;
    }

    public final T get(Fragment fragment) {
        // A fragment with no arguments has no value.
        return fragment.getArguments() != null ? getImpl(fragment.getArguments()) : null;
    }

    public final void set(Fragment fragment, T value) {
        // An arguments Bundle is created on first set, so callers don't need to prepare one.
        if (fragment.getArguments() == null)
            fragment.setArguments(new Bundle());
        setImpl(fragment.getArguments(), value);
    }

    public final void remove(Fragment fragment) {
        // Requires the fragment to already have an arguments Bundle.
        fragment.getArguments().remove(name);
    }

    protected abstract T getImpl(Bundle bundle);
    protected abstract void setImpl(Bundle bundle, T value);
}
