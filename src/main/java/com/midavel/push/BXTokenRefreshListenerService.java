/*
 * Starts BXGCMIntentService with no extras each time the instance ID token is refreshed.
 */
package com.midavel.push;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class BXTokenRefreshListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, BXGCMIntentService.class);
        startService(intent);
    }

}
