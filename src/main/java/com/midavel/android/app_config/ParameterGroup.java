/*
 * A named linked list of parameters. newUniqueName makes names with the reserved "@" prefix from
 * one static counter shared by all groups.
 */
package com.midavel.android.app_config;

import android.support.annotation.NonNull;

import java.util.LinkedList;

class ParameterGroup extends LinkedList<Parameter>
{
    static final String RESERVED_PREFIX = "@";

    private static int groupCounter = 0;

    static String newUniqueName()
    {
        // The counter is incremented before use, so the first name is @group1, then @group2.
        return String.format("%sgroup%s", RESERVED_PREFIX, ++groupCounter);
    }

    final String name;

    ParameterGroup(String name)
    {
        this.name = name;
    }

    @NonNull
    @Override
    public String toString()
    {
        return String.format("%s(%s, %s members)", getClass().getSimpleName(), name, size());
    }
}
