/*
 * Shows a message dialog with a title, a message and one OK button. create keeps both strings on
 * the new fragment through titleArg and messageArg, and onCreateDialog reads them back to build an
 * AlertDialog. It uses AppActivity.instance for the context and for the OK label. show creates the
 * fragment and passes its display to runForegroundAction.
 */
package com.midavel.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.utils.StringFragmentArgument;
import com.google.inject.Singleton;

@Singleton
public class MessageBoxFragment extends DialogFragment {
    // args
    private static final StringFragmentArgument titleArg = new StringFragmentArgument("title");
    private static final StringFragmentArgument messageArg = new StringFragmentArgument("message");

    public static MessageBoxFragment create(final String title, final String message) {
        final MessageBoxFragment fragment = new MessageBoxFragment();

        titleArg.set(fragment, title);
        messageArg.set(fragment, message);

        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Resources r = AppActivity.instance.getResources();

        // The OK button has a null listener, so tapping it only closes the dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.instance)
                .setTitle(titleArg.get(this))
                .setMessage(messageArg.get(this))
                .setPositiveButton(r.getString(R.string.ok), null);
        return builder.create();
    }

    // show dialog
    public static void show(final String title, final String message) {
        final MessageBoxFragment fragment = MessageBoxFragment.create(title, message);

        AppActivity.instance.runForegroundAction(new Runnable() {
            @Override
            public void run() {
                // The tag is the class's full name, so every message box uses the same tag.
                fragment.show(AppActivity.instance.getSupportFragmentManager(), fragment.getClass().getName());
            }
        });
    }
}
