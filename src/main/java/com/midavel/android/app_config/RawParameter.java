/*
 * Immutable holder of an id, its text value and the Parameter.Priority of its source; toString
 * prints all three in the form RAW PARAMETER id [priority] = value.
 */
package com.midavel.android.app_config;

/**
 * One value as read from a source (base XML, app XML or server JSON), before resolution.
 */
class RawParameter
{
    final String id;
    final String value;
    final Parameter.Priority priority;

    RawParameter(String id, String value, Parameter.Priority priority)
    {
        this.id = id;
        this.value = value;
        this.priority = priority;
    }

    @Override
    public String toString()
    {
        return String.format("RAW PARAMETER %s [%s] = %s", id, priority, value);
    }
}
