// Stand-in for the VK SDK's VKCaptchaDialog. The stand-in SDK never asks for a captcha, so there is
// nothing to show.
package com.vk.sdk.dialogs;

import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {
	public VKCaptchaDialog(VKError captchaError) {
	}

	public void show() {
	}
}
