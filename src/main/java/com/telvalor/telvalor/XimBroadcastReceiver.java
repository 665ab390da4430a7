/*
 * Turns each incoming push data message into one system notification. onMessageReceived loads a
 * running count from the default shared preferences, increments it, builds the text from the
 * sender name and the localized text for the message type, then calls showNotification, which
 * posts under a fixed id and stores the new count. Because the id stays the same, each push
 * replaces the previous notification, and from the second one on it shows a combined text with the
 * count. A refreshed push token is only stored in preferences for later use.
 */
package com.telvalor.telvalor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class XimBroadcastReceiver extends FirebaseMessagingService {
    /**
     * Loaded from and saved back to the "notification_number" preference on every message, so the
     * count outlives this service instance.
     */
    private int notificationCount = 0;
    private SharedPreferences prefs;
    ContentValues notificationTypes;

    /**
     * Relies on onMessageReceived having set prefs and notificationCount first.
     */
    private void showNotification(String messageBody) {
        String CHANNEL_ID = "12";// The id of the channel.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("_msg", "notification");
        // FLAG_ONE_SHOT lets the pending intent be used once; the intent opens MainActivity
        // carrying the "_msg" extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Example: a stored count of 2 becomes 3, so the text is the combined string formatted
        // with "3" and messageBody is not shown; with no stored count the text is messageBody
        // itself.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("DiscussApp")
                .setContentText(notificationCount>1 ? getApplicationContext().getResources().getString( R.string.combined_notification ,notificationCount+"") : messageBody)
                .setSmallIcon(R.drawable.logo_not)
                .setContentIntent(pendingIntent)
                .setPriority(5)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true);
        if(notificationCount>1){
            notificationBuilder.setNumber(notificationCount);
        }
        // Channels exist only from Android O; creating one with an existing id again is allowed,
        // so this runs on every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 9001 makes each post replace the earlier notification with that id.
        notificationManager.notify(9001, notificationBuilder.build());
        prefs.edit().putInt("notification_number",notificationCount).apply();
    }

    /**
     * Maps each push "type" to the text shown after the user's name; the notifications list shows
     * the same text.
     */
    static ContentValues notificationTypes(Resources res) {
        ContentValues notificationTypes = new ContentValues();
        notificationTypes.put("FollowOnMe" ,res.getString(R.string.not_type_1));
        notificationTypes.put("ReplyOnComment" ,res.getString(R.string.not_type_2));
        notificationTypes.put("ReplyOnReplyedComment" ,res.getString(R.string.not_type_3));
        notificationTypes.put("LikeOnComment" ,res.getString(R.string.not_type_4));
        notificationTypes.put("LikeFromFollowedUser" ,res.getString(R.string.not_type_5));
        notificationTypes.put("DislikeOnComment" ,res.getString(R.string.not_type_6));
        notificationTypes.put("DislikeFromFollowedUser" ,res.getString(R.string.not_type_7));
        notificationTypes.put("ShareOnComment" ,res.getString(R.string.not_type_8));
        notificationTypes.put("ShareFromFollowedUser" ,res.getString(R.string.not_type_9));
        notificationTypes.put("CommentFromFollowedUser" ,res.getString(R.string.not_type_10));
        notificationTypes.put("CommentOnFollowedPage" ,res.getString(R.string.not_type_11));
        return notificationTypes;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        notificationCount=prefs.getInt("notification_number",0);
        notificationCount++;
        notificationTypes = notificationTypes(getApplicationContext().getResources());

        Map<String, String> data = remoteMessage.getData();
        // A missing key yields null from either lookup, which string concatenation renders as
        // "null"; an unknown type gives e.g. "name null".
        String msgText = data.get("userName")+" "+ notificationTypes.getAsString(data.get("type"));

        showNotification(msgText);
    }

    @Override
    public void onNewToken(String refreshedToken) {
        System.out.println("refr token received");
        // MainActivity.refreshAccount registers the device with this token.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.edit().putString("iid_token", refreshedToken).apply();
    }
}
