/*
 * Handles Firebase token refreshes: each new token goes to TokenStore, and with debug logging on
 * and a non-null token it is also logged and written to a file.
 */
package com.tallazo.security.fcm;

import android.content.Context;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.tallazo.security.data.TokenStore;
import com.tallazo.security.common.DebugConfig;
import com.tallazo.security.common.FileUtils;

import java.io.File;

public class FcmInstanceIdService extends FirebaseInstanceIdService {

    // Writes the token to token.txt in the app's external files directory, if that directory exists
    public static void saveTokenToFile(Context context, String token) {
        // "." names the external files directory itself; the result is null when external storage
        // is unavailable.
        File externalDir = context.getExternalFilesDir(".");
        if (externalDir != null && externalDir.exists()) {
            FileUtils.writeToFile(token, externalDir.getAbsolutePath() + "/token.txt");
        }
    }

    @Override
    public void onTokenRefresh() {
        String freshToken = FirebaseInstanceId.getInstance().getToken();
        // Saved even when null.
        TokenStore.save(freshToken);
        if (DebugConfig.logEnabled && freshToken != null) {
            Log.i("DS_FCM", "Token refreshed: " + freshToken);

            // Store token in a file
            saveTokenToFile(getApplicationContext(), freshToken);
        } else {
            // Logging off or a null token: message only, no file.
            Log.i("DS_FCM", "Token refreshed");
        }
    }
}
