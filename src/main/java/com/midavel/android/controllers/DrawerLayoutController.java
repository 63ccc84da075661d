/*
 * Keeps per-side flags for content, app lock and page lock, and turns them into DrawerLayout lock
 * modes on demand. A side ends up unlocked only through unlock*Drawer(true) when every flag allows
 * it. Every change to the layout is posted to the UI thread, and changes are silently skipped
 * until configure() has found the layout.
 */
package com.midavel.android.controllers;

import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.midavel.android.R;
import com.midavel.android.fragments.Fragments;
import com.midavel.android.web.WebViewFragment;

import java.util.ArrayList;

/**
 * Drives the left and right drawers of R.id.drawer_layout. A drawer can be unlocked (opened by a
 * swipe) only while it has content (enable*Drawer) and neither the app settings nor the page's
 * script lock it; lockDrawers() locks both whatever the flags say, unlockDrawers() restores them.
 * Opening and closing in code works whatever the locks, and takes effect at once (no slide), so
 * isOpen* tells the new state right away.
 */
public class DrawerLayoutController extends Controller {
	private DrawerLayout drawerLayout;

	/**
	 * Both sides start without content, so nothing unlocks until enable*Drawer(true) is called.
	 */
	private boolean leftEnabled = false;
	private boolean rightEnabled = false;
	private boolean appLockLeft = false;
	private boolean appLockRight = false;
	private boolean userLockLeft = false;
	private boolean userLockRight = false;

	@Override
	public void configure() {
		drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
	}

	/**
	 * The web fragment shown in the left drawer, null when there is none.
	 */
	public WebViewFragment getLeft() {
		ArrayList<Fragment> fragments = getFragments().getForType(Fragments.ItemType.LEFT);
		// Only the first fragment registered for the left side is checked; a fragment there that
		// is not a web fragment also gives null.
		if (fragments != null && !fragments.isEmpty() && fragments.get(0) instanceof WebViewFragment) {
			return (WebViewFragment) fragments.get(0);
		}
		return null;
	}

	public boolean isOpenLeft() {
		// Before configure() there is no layout, and both sides report closed.
		return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
	}

	public boolean isOpenRight() {
		return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.END);
	}

	public void openLeft() {
		onDrawerLayout(() -> drawerLayout.openDrawer(GravityCompat.START, false));
	}

	public void openRight() {
		onDrawerLayout(() -> drawerLayout.openDrawer(GravityCompat.END, false));
	}

	public void closeSliders() {
		onDrawerLayout(() -> {
			drawerLayout.closeDrawer(GravityCompat.START, false);
			drawerLayout.closeDrawer(GravityCompat.END, false);
		});
	}

	public void lockDrawers() {
		// Locking closes each drawer first, so an open drawer is shut as it is locked.
		setLockMode(GravityCompat.START, false);
		setLockMode(GravityCompat.END, false);
	}

	public void unlockDrawers() {
		unlockLeftDrawer(true);
		unlockRightDrawer(true);
	}

	/**
	 * Tells whether the left drawer has content; without it the drawer stays locked.
	 */
	public void enableLeftDrawer(boolean enabled) {
		leftEnabled = enabled;
		// Disabling locks and closes the drawer at once. Enabling does not unlock it; that waits
		// for the next unlock*Drawer(true).
		if (!enabled) {
			setLockMode(GravityCompat.START, false);
		}
	}

	public void enableRightDrawer(boolean enabled) {
		rightEnabled = enabled;
		if (!enabled) {
			setLockMode(GravityCompat.END, false);
		}
	}

	public void setAppLockLetfDrawer(boolean locked) {
		// Only records the flag; the lock mode changes at the next unlockLeftDrawer or
		// unlockDrawers call.
		appLockLeft = locked;
	}

	public void setAppLockRightDrawer(boolean locked) {
		appLockRight = locked;
	}

	public void setUserLockLeftDrawer(boolean locked) {
		userLockLeft = locked;
	}

	public void setUserLockRightDrawer(boolean locked) {
		userLockRight = locked;
	}

	/**
	 * Unlocks the left drawer if asked and allowed, otherwise locks it closed.
	 */
	public void unlockLeftDrawer(boolean unlock) {
		// For example, with content present and no app lock, a page lock still gives false, so the
		// drawer is closed and locked.
		setLockMode(GravityCompat.START, unlock && leftEnabled && !appLockLeft && !userLockLeft);
	}

	public void unlockRightDrawer(boolean unlock) {
		setLockMode(GravityCompat.END, unlock && rightEnabled && !appLockRight && !userLockRight);
	}

	private void setLockMode(int gravity, boolean unlocked) {
		onDrawerLayout(() -> {
			// Closing before LOCK_MODE_LOCKED_CLOSED keeps a drawer from staying open under a
			// lock; unlocking leaves the open state as it is.
			if (!unlocked) {
				drawerLayout.closeDrawer(gravity, false);
			}
			drawerLayout.setDrawerLockMode(unlocked ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, gravity);
		});
	}

	// callers may be on any thread (the JS bridge among them); views change on the UI thread
	private void onDrawerLayout(Runnable action) {
		if (drawerLayout != null) {
			// With no layout yet, the action is dropped rather than queued.
			getActivity().runOnUiThread(action);
		}
	}
}
