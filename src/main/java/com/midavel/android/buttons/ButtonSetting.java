/*
 * Holds one button's settings, read from a JSON object, and chooses the SMALL or WIDE format that
 * CustomButtonFactory uses to pick IconButton or TextButton. Parsing also stores the badge value
 * in BadgeList and looks up the icon for the button's type in AppActivity.instance's config, so
 * that instance must exist before a setting is built from JSON.
 */
package com.midavel.android.buttons;

import android.graphics.Bitmap;

import com.midavel.android.AppActivity;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONObject;

/**
 * Настройки кнопки, разбираемые из JSON
 */
public class ButtonSetting {

	public String action = null;
	public String text = null;
	public String jsCallback = null;
	public Format format = Format.SMALL;
	public Position position = Position.RIGHT;
	public String imageUrl;
	public Bitmap icon = null;
	public String badgeCode = null;
	/**
	 * -1 means no badgeValue was given; only values of 0 or more are sent to BadgeList.
	 */
	public int badgeValue = -1;

	public ButtonSetting() {
	}

	public ButtonSetting(JSONObject jsonObject) {
		if (jsonObject != null) {
			parseJSON(jsonObject);
		}
	}

	private static final String[] WIDE_BUTTON_TYPES = {
			"default",
			"back_text",
			"right_text",
			"text"
	};

	private void parseJSON(JSONObject data) {
		String buttonType;

		// Any position other than "left", including a missing one, gives RIGHT.
		position = data.optString("position").equals("left") ? Position.LEFT : Position.RIGHT;
		text = data.optString("name", null);
		jsCallback = data.optString("callback", null);
		action = data.optString("action", null);
		// URL картинки берётся из поля "image", иначе из "imageUrl"
		imageUrl = data.optString("image", data.optString("imageUrl", null));
		badgeCode = data.optString("badgeCode", null);
		// optInt yields 0 when the value is present but not a number.
		if (data.has("badgeValue")) {
			badgeValue = data.optInt("badgeValue", 0);
		}

		if (badgeCode != null && !badgeCode.isEmpty()) {
			if (badgeValue >= 0) {
				BadgeList.updateBadgeList(badgeCode, badgeValue);
			}
		}

		buttonType = data.optString("type", "default");

		// Задаёт иконку для кнопки
		Object icon_global = AppActivity.instance.getAppConfig().buttons.types.get(buttonType);
		icon = icon_global instanceof Bitmap ? (Bitmap) icon_global : null;

		// Format is still SMALL at this point, so WIDE results when the type is in the list or
		// when the config has no Bitmap for it; type "text" is WIDE even with an icon.
		if (ArrayUtils.contains(WIDE_BUTTON_TYPES, buttonType)
				|| format == Format.SMALL && icon == null) {
			format = Format.WIDE;
		}
	}

	public enum Format {
		SMALL, WIDE
	}

	public enum Position {
		LEFT, RIGHT
	}
}
