/*
 * When the instance token refreshes, opens the private "smartrouter2" preferences, reads the token
 * through d() and passes it with those preferences to MQTTService.uploadToken.
 */
package com.zenvivio.smartrouter2.firebase;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.zenvivio.smartrouter2.manager.MQTTService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    /**
     * Assigned in onTokenRefresh before sendRegistrationToServer runs, so the upload never
     * receives the initial null.
     */
    private SharedPreferences preferences = null;

    @Override
    public void onTokenRefresh() {
        String token;

        preferences = this.getSharedPreferences("smartrouter2", Context.MODE_PRIVATE);

        token = FirebaseInstanceId.getInstance().d();
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token)
    {
        // The refreshed token goes to the cloud, which pushes to it.
        MQTTService.uploadToken(token, preferences);
    }
}
