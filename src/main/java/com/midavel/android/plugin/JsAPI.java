/*
 * Method annotation kept at runtime, so the marking can be read by reflection. It carries the
 * action's API level and how the action's arguments are passed.
 */
package com.midavel.android.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a ModularizedCordovaPlugin or a PluginModule as a JS action named after the
 * method. version is the JS API level the action belongs to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@interface JsAPI {
    int version();

    /**
     * NO: the method gets the raw JSONArray of the call. YES: each JSON argument is deserialized
     * into the matching parameter type.
     */
    DeserializeArguments deserializeArguments() default DeserializeArguments.NO;

    /**
     * With only two modes, NO applies whenever an annotation leaves deserializeArguments out.
     */
    enum DeserializeArguments {
        NO,
        YES
    }
}
