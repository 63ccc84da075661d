/*
 * A binding whose write stores the given value in one dictionary under a key fixed at
 * construction.
 */
package com.midavel.android.app_config;

class DictionaryKeyBinding extends Binding
{
    private final Dictionary dictionary;
    private final String key;

    DictionaryKeyBinding(Param description,
                         String id,
                         Class klass,
                         ParameterGroup group,
                         Dictionary dictionary,
                         String key)
    {
        // Description, id and group kept by Binding are what Parameter copies when it builds a
        // parameter from this binding.
        super(description, id, klass, group);

        this.dictionary = dictionary;
        this.key = key;
    }

    @Override
    void write(Object data)
    {
        dictionary.put(key, data);
    }
}
