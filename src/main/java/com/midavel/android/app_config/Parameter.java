/*
 * Holds one configuration value with its id, source priority, group and description. It is built
 * in one of three ways: from a parsed raw parameter, from a binding that takes over the value and
 * priority of the parameter it overshadows, or from a binding with a synthesized value. compareId
 * orders parameters by plain string comparison of their ids.
 */
package com.midavel.android.app_config;

import com.googlecode.totallylazy.Sequences;
import com.googlecode.totallylazy.comparators.Minimum;

class Parameter
{
    public enum Priority
    {
        SYNTHESIZED, BASE, APP, SERVER; // Ordered lowest-to-highest!

        /**
         * Minimum compares the constants by their natural enum order, so LOWEST is the first
         * declared constant, SYNTHESIZED. Reordering the constants changes which one this is.
         */
        static final Priority LOWEST = Sequences.sequence(Priority.values()).
            reduce((left, right) -> Minimum.methods.minimum(left, right));
    }

    final Param description;

    final String id;
    final String value;
    final Priority priority;
    final ParameterGroup group;

    Parameter(RawParameter raw, ParameterGroup group, Param description)
    {
        this.description = description;
        this.id = raw.id;

        // These come from the actual raw parameter.
        this.value = raw.value;
        this.priority = raw.priority;

        this.group = group;
    }

    Parameter(Binding binding, Parameter overshadowedParam)
    {
        this.description = binding.description;
        this.id = binding.id;

        // Only description, id and group come from the binding. Value and priority carry over
        // unchanged from the overshadowed parameter.
        this.value = overshadowedParam.value;
        this.priority = overshadowedParam.priority;

        this.group = binding.group;
    }

    Parameter(Binding binding, String value)
    {
        this.description = binding.description;
        this.id = binding.id;

        this.value = value;
        // A synthesized value always takes the first, lowest priority in the declared order.
        this.priority = Priority.SYNTHESIZED;

        this.group = binding.group;
    }

    Param description()
    {
        return description;
    }

    String id()
    {
        return id;
    }

    String value()
    {
        return value;
    }

    Priority priority()
    {
        return priority;
    }

    ParameterGroup group()
    {
        return group;
    }

    int compareId(Parameter that)
    {
        return this.id.compareTo(that.id);
    }

    @Override
    public String toString()
    {
        return String.format("PARAMETER %s [%s] = %s", id, priority, value);
    }
}
