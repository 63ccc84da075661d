/*
 * An immutable event with a badge code and its new counter value; both fields are final and set
 * once in the constructor.
 */
package com.midavel.android.buttons;

/**
 * Posted on BitrixMobile.events when the counter of a badge code changes. Receivers update every
 * button that shows that code.
 */
public class BadgeButtonUpdated {
    public final String badgeCode;
    public final int badgeValue;

    public BadgeButtonUpdated(String badgeCode, int badgeValue) {
        this.badgeCode = badgeCode;
        this.badgeValue = badgeValue;
    }
}
