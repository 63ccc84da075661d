/*
 * Class-level annotation kept at runtime; its bounded Class type accepts only PluginModule
 * subclasses, listed in the order given.
 */
package com.midavel.android.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lists the plugin modules whose JsAPI methods are added to the annotated plugin's actions.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@interface UseModules {
    Class<? extends PluginModule>[] value();
}
