package com.midavel.android.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a BitrixMiscCordovaPlugin subclass as a JS action named after the method.
 * The method must return PluginResult.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MiscJsAPI {
    /** false keeps the call's arguments out of the log. */
    boolean logArguments() default true;
}
