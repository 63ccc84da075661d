// Stand-in for the Facebook SDK's CallbackManager. The stand-in LoginManager answers at once, not
// through an activity result, so there is never a pending result to take.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return (requestCode, resultCode, data) -> false;
		}
	}
}
