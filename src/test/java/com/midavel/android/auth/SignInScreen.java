/*
 * Wraps AuthActivity so the sign-in tests can work it by view id: the static openers launch it and
 * wait for the form, type and click act on views, and the wait methods poll through AppRunner
 * until the app reacts. Each click runs the looper for 100 ms so the work the click posts happens
 * before the caller's next step. The waits time out with an assertion failure rather than
 * returning null.
 */
package com.midavel.android.auth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.midavel.android.R;
import com.midavel.android.app.AuthActivity;

import ru.lorvario.app.AppRunner;

/**
 * AuthActivity's sign-in form as a user works it: launched from its launcher intent with no
 * stored account, typed into, clicked, its message boxes and dialogs read. The app keeps the form
 * and the activity in static fields for the life of the process, so a test class launches it
 * once (in one test).
 */
final class SignInScreen {
    final AuthActivity activity;

    SignInScreen(AuthActivity activity) {
        this.activity = activity;
    }

    /** Launches AuthActivity and waits for the form. */
    static SignInScreen open() {
        SignInScreen screen = new SignInScreen(AppRunner.launch(AuthActivity.class, 0));
        // The form appears after launch, so this waits up to 20 s for the save button to exist.
        assertTrue(AppRunner.runUntil(() -> screen.activity.findViewById(R.id.buttonSave) != null, 20000));
        return screen;
    }

    /** Launches AuthActivity, waits for the form and opens its server field. */
    static SignInScreen openWithServerField() {
        SignInScreen screen = open();
        // The server field stays hidden until addServer is clicked.
        screen.click(R.id.addServer);
        assertTrue(AppRunner.runUntil(() -> screen.activity.findViewById(R.id.server).getVisibility() == View.VISIBLE, 5000));
        return screen;
    }

    void type(int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    void click(int view) {
        activity.findViewById(view).performClick();
        // Running the looper lets the work the click posted run before the caller reads the
        // result.
        AppRunner.run(100);
    }

    /** Waits for a dialog to show and returns it. */
    AlertDialog waitForDialog() {
        // The 30 s limit allows for network round trips; the cast assumes every dialog the form
        // shows is an AlertDialog.
        assertTrue(AppRunner.runUntil(() -> AppRunner.shownDialog() != null, 30000));
        return (AlertDialog) AppRunner.shownDialog();
    }

    /** Waits for a message box, closes it and returns its text. */
    String closeMessage() {
        AlertDialog box = waitForDialog();
        String message = String.valueOf(shadowOf(box).getMessage());
        // Closing the box and running the looper lets the dismissal finish, so a later
        // waitForDialog doesn't find this box again.
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.run(100);
        return message;
    }

    /** Waits until the app has started and returns the URL of the page the navigator shows. */
    String waitForStartedApp() {
        // awaitPage waits on this activity until the app shows a page.
        return AppRunner.pageUrl(AppRunner.awaitPage(activity));
    }
}
