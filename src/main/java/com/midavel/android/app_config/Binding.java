/*
 * Base for the targets of parameter values: each binding keeps the Param annotation, the parameter
 * id, the class the value is read as and its ParameterGroup, and a subclass decides in write where
 * the value goes.
 */
package com.midavel.android.app_config;

/**
 * Ties a parameter id to the place its resolved value is written to.
 */
abstract class Binding
{
    final Param description;
    final String id;
    final Class valueClass;
    final ParameterGroup group;

    Binding(Param description, String id, Class valueClass, ParameterGroup group)
    {
        this.description = description;
        this.id = id;
        this.valueClass = valueClass;
        this.group = group;
    }

    abstract void write(Object data);

    Param description()
    {
        return description;
    }

    String id()
    {
        return id;
    }

    @Override
    public String toString()
    {
        return String.format("%s %s (%s)", getClass().getSimpleName(), id, valueClass.getSimpleName());
    }
}
