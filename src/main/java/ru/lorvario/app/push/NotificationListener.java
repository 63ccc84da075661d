/*
 * Receives push messages, sets the inherited ActivityClass field to MainActivity, then passes each
 * message on to the base listener's handling.
 */
package ru.lorvario.app.push;

import android.os.Bundle;

import com.midavel.push.BXGCMListenerService;

import ru.lorvario.app.MainActivity;

public class NotificationListener extends BXGCMListenerService
{
    @Override
    public void onMessageReceived(String from, Bundle data)
    {
        // Assigned before the superclass call, so the field already holds MainActivity when the
        // inherited handling runs.
        ActivityClass = MainActivity.class;

        super.onMessageReceived(from, data);
    }

    @Override
    protected void createNotification(Bundle bundle, Class activityClass)
    {
        super.createNotification(bundle, activityClass);
    }
}
