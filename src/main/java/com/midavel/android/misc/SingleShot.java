/*
 * fire() is true only on its first call; fire(action) runs action only then.
 */
package com.midavel.android.misc;

public final class SingleShot {
	private boolean flag = true;

	public boolean fire() {
		final boolean flag = this.flag;
		this.flag = false;
		return flag;
	}

	public void fire(final Runnable action) {
		if (fire()) {
			action.run();
		}
	}
}
