/*
 * Shared base that gives each UI controller the injected event manager, activity, preferences and
 * fragment registry, plus a configure() hook.
 */
package com.midavel.android.controllers;

import android.app.Activity;

import com.midavel.android.Pref;
import com.midavel.android.fragments.Fragments;
import com.google.inject.Inject;

import roboguice.event.EventManager;

/**
 * Base of the activity's UI controllers. The fields are injected with the activity (the names
 * are listed in AnnotationDatabaseImpl); configure() runs once the views exist.
 */
public abstract class Controller {
	@Inject protected EventManager mEventManager;
	@Inject protected Activity mActivity;
	@Inject protected Pref mPref;
	@Inject protected Fragments mFragments;

	/**
	 * Subclasses look up their views or reset their state here.
	 */
	public abstract void configure();

	public Activity getActivity() {
		return mActivity;
	}

	public Fragments getFragments() {
		return mFragments;
	}
}
