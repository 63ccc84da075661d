/*
 * Kept at runtime so ParameterResolver can read it by reflection, and allowed on fields only.
 * Every attribute except name has a default, so the plainest use names just the parameter; the
 * three id links default to empty strings.
 */
package com.midavel.android.app_config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an AppConfig field as a configuration parameter that ParameterResolver binds by id.
 * Ids named in deprecatedBy, overriddenBy and fallback are full ids such as "config.table.x".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@interface Param {
	String name();

	/**
	 * Fields sharing a group name are deprecated together; an empty name gives a group of its own.
	 */
	String group() default "";

	/**
	 * void means the field's own type; a Dictionary field must name the class of its values.
	 */
	Class valueClass() default void.class;

	String deprecatedBy() default "";

	String overriddenBy() default "";

	String fallback() default "";

	/**
	 * When false, a parameter that no source sets leaves the field as constructed.
	 */
	boolean hasDefaultValue() default true;
}
