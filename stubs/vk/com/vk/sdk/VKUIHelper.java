// Stand-in for the VK SDK's VKUIHelper. The stand-in SDK shows no screens of its own, so there is
// no activity to track and no result to take.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

public class VKUIHelper {
	public static void onResume(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}

	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}
}
