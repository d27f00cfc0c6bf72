/*
 * Turns incoming Firebase Cloud Messaging messages into local notifications through
 * InstallerHelper.showNotification. Title and body come from the notification payload, then
 * non-empty data entries with the same names replace them. link and deep_link come only from the
 * data map. Token refreshes are only logged.
 */
package com.obdefen.manager.notification;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import app.installer.InstallerHelper;

public class FCMService extends FirebaseMessagingService {
    
    private static final String TAG = "FCMService";
    
    @Override
    public final void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        
        try {
            String title = null;
            String body = null;
            String link = null;
            String deepLink = null;
            
            if (message.getNotification() != null) {
                title = message.getNotification().getTitle();
                body = message.getNotification().getBody();
            }
            
            Map<String, String> data = message.getData();
            // Data values override notification values, but an empty data title or body keeps the
            // notification's value.
            if (data != null && !data.isEmpty()) {
                if (data.containsKey("title")) {
                    String dataTitle = data.get("title");
                    if (dataTitle != null && !dataTitle.isEmpty()) {
                        title = dataTitle;
                    }
                }
                if (data.containsKey("body")) {
                    String dataBody = data.get("body");
                    if (dataBody != null && !dataBody.isEmpty()) {
                        body = dataBody;
                    }
                }
                if (data.containsKey("link")) {
                    // link and deep_link are passed on as found, null included.
                    link = data.get("link");
                }
                if (data.containsKey("deep_link")) {
                    deepLink = data.get("deep_link");
                }
            }
            
            Log.d(TAG, "FCM received - title: " + title + ", body: " + body + ", link: " + link + ", deep_link: " + deepLink);
            
            // Nothing is shown unless there is a title or a body; a missing one is sent as an
            // empty string.
            if (title != null || body != null) {
                InstallerHelper.showNotification(this, 
                    title != null ? title : "", 
                    body != null ? body : "", 
                    link, 
                    deepLink);
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed so a malformed message does not escape to the
            // messaging service.
            Log.e(TAG, "Error processing FCM message: " + e.getMessage(), e);
        }
    }
    
    @Override
    public final void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "FCM Token refreshed");
    }
}
