package com.midavel.android.buttons;

import com.midavel.android.plugin.BitrixMobile;

import java.util.HashMap;

/**
 * Класс содержащий список счётчиков
 */
public class BadgeList {

	/**
	 * Shared by all buttons, keyed by badge code, for the life of the process.
	 */
	private static HashMap<String, Integer> badgeList = new HashMap<>();

	/**
	 * Метод обновления списка счётчиков
	 *
	 * @param code  - код в списке кнопок
	 * @param value - значение счётчика
	 */
	public static void updateBadgeList(String code, int value) {
		// The value is stored before the event is posted, so listeners that read getBadgeValue see
		// the new value.
		badgeList.put(code, value);
		BitrixMobile.events.post(new BadgeButtonUpdated(code, value));
	}

	/**
	 * Метод получающий счётчика из списка счётчиков
	 *
	 * @param code - код счётчика в списке
	 * @return значение счётчика
	 */
	public static int getBadgeValue(String code) {
		Integer value = badgeList.get(code);
		// Unknown codes read as 0, which keeps the badge hidden.
		return value != null ? value : 0;
	}
}
