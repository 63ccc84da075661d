/*
 * An immutable event that carries the activity's new Configuration to SliderContext.events
 * subscribers.
 */
package com.midavel.android.context;

import android.content.res.Configuration;

/**
 * Posted on SliderContext.events after the activity's configuration changed.
 */
public class ConfigurationChange {
	public final Configuration configuration;

	public ConfigurationChange(Configuration configuration) {
		this.configuration = configuration;
	}
}
