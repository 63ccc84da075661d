/*
 * Adapts a text parameter to an integer color. Reading parses the value and falls back to 0 when
 * no color results, and the default text is the string form of that same 0.
 */
package com.midavel.android.app_config;

import com.midavel.android.misc.Colors;
import com.googlecode.totallylazy.Either;
import com.googlecode.totallylazy.Option;

class ColorParameterIoAdapter implements ParameterIoAdapter<String, Integer>
{
    private static final int DEFAULT_VALUE = 0;

    @Override
    public Integer read(Parameter parameter)
    {
        // rightOption keeps only a successful parse, so any other outcome becomes none and then
        // DEFAULT_VALUE.
        Option<Integer> color = Either.either(
                () -> Colors.parseColor(parameter.value)
        ).rightOption();
        return color.getOrElse(DEFAULT_VALUE);
    }

    @Override
    public String defaultValue()
    {
        return Colors.colorToString(DEFAULT_VALUE);
    }
}
