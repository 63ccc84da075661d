/*
 * A binding whose write assigns the given value, by reflection, to one field of one target object,
 * both fixed at construction.
 */
package com.midavel.android.app_config;

import java.lang.reflect.Field;

class ObjectFieldBinding extends Binding
{
    private final Object object;
    private final Field field;

    ObjectFieldBinding(Param description,
                       String id,
                       Class klass,
                       ParameterGroup group,
                       Object object,
                       Field field)
    {
        super(description, id, klass, group);

        this.object = object;
        this.field = field;
    }

    @Override
    void write(Object data)
    {
        try
        {
            // An IllegalAccessException is only printed and the field keeps its old value.
            // Field.set can also throw IllegalArgumentException for a value of the wrong type, and
            // that is not caught here.
            field.set(object, data);
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
    }
}
