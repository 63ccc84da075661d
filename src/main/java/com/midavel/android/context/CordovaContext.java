/*
 * Adapts the slider activity to Cordova's CordovaInterface so plugins can start activities for
 * results, reach the activity and share one cached thread pool, while plugin messages are only
 * logged.
 */
package com.midavel.android.context;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;

public class CordovaContext extends SliderContext implements CordovaInterface
{
	private static final String mTAG = CordovaContext.class.getSimpleName();

	protected CordovaPlugin mActivityResultCallback;
	protected boolean mActivityResultKeepRunning;
	protected boolean mKeepRunning;
	private final ExecutorService threadPool = Executors.newCachedThreadPool();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Runs only while the static instance is unset. An activity started without an intent gets
		// one that targets its own class, so the timeout extra always has an intent to go into.
		if (instance == null)
		{
			Intent intent = getIntent();
			if (intent == null)
			{
				intent = new Intent().setClass(this, getClass());
				setIntent(intent);
			}
			intent.putExtra("loadUrlTimeoutValue", "120000");
		}
	}

	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode)
	{
		this.mActivityResultCallback = command;
		// Saves the current keep-running value before a non-null plugin turns it off; a null
		// plugin leaves it unchanged.
		this.mActivityResultKeepRunning = mKeepRunning;

		// If multitasking turned on, then disable it for activities that return results
		if (command != null)
		{
			mKeepRunning = false;
		}

		// Start activity
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void setActivityResultCallback(CordovaPlugin plugin)
	{
		this.mActivityResultCallback = plugin;
	}

	@Override
	public Activity getActivity()
	{
		return this;
	}

	@Override
	public Object onMessage(String id, Object data)
	{
		LOG.d(mTAG, "onMessage(" + id + "," + data + ")");
		// Every message is logged at debug level and answered with null.
		return null;
	}

	@Override

	public ExecutorService getThreadPool()
	{
		return threadPool;
	}
}
