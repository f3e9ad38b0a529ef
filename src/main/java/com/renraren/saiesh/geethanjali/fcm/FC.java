/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification.
 * onMessageReceived sets up a high-priority builder on channel M_CH_ID, makes sure that channel
 * exists, and then fills the builder from one of two sources. When the data map has a "message"
 * key, it uses the URL-decoded data fields and picks the tap target from notification_type.
 * Otherwise it uses the notification payload and always opens SS. Either path may attach a picture
 * that downloadBitmap fetches synchronously, and the result is posted with an id taken from the
 * current second.
 */
package com.renraren.saiesh.geethanjali.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.renraren.saiesh.geethanjali.CCA;
import com.renraren.saiesh.geethanjali.PMTSN;
import com.renraren.saiesh.geethanjali.R;
import com.renraren.saiesh.geethanjali.SS;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Date;

public class FC extends FirebaseMessagingService {
    NotificationManager notificationManager;
    PendingIntent pendingIntent;
    Intent intent;
    /**
     * Fetches and decodes an image with a blocking GET on the calling thread. Any failure, from a
     * bad URL to a network error, is printed and yields null, and decodeStream also gives null for
     * data it cannot decode. The connection is disconnected in every case.
     */
    private Bitmap downloadBitmap(String url) {
        HttpURLConnection urlConnection = null;

        try {
            URL uri = new URL(url);
            urlConnection = (HttpURLConnection) uri.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            return BitmapFactory.decodeStream(urlConnection.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    private void createNotificationChannel() {
        if (Build.VERSION. SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = getString(R.string.channel_name_sample_oreo);
            String description = getString(R.string.channel_description_oreo_sample_desc);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // This id must equal the one given to the builder in onMessageReceived, because on
            // Android 8.0 and later a notification is shown only on a channel that exists.
            NotificationChannel channel = new NotificationChannel("M_CH_ID", name, importance);
            channel.setDescription(description);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            assert notificationManager != null;
            notificationManager.createNotificationChannel(channel);
        }
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this,"M_CH_ID");
        notification.setAutoCancel(true);
        notification.setDefaults(Notification.DEFAULT_ALL); notification.setWhen(System.currentTimeMillis());
        notification.setSmallIcon(R.drawable.clogo);
        notification.setPriority(NotificationCompat.PRIORITY_MAX);
        // The pattern is wait, vibrate, pause, vibrate, pause, each for 1000 ms. On Android 8.0
        // and later the channel's settings govern vibration instead.
        notification.setVibrate(new long[] { 1000, 1000,1000,1000,1000 });

        createNotificationChannel();
        try {
            // Title and body are URL-decoded as UTF-8, so a '+' becomes a space. If a key is
            // missing, decode throws and the catch below skips posting.
            notification.setContentTitle(URLDecoder.decode(remoteMessage.getData().get("title"), "UTF-8"));
            notification.setContentText(URLDecoder.decode(remoteMessage.getData().get("body"), "UTF-8"));

            if(remoteMessage.getData().get("message")!=null) {
                notification.setSubText(URLDecoder.decode(remoteMessage.getData().get("message"),"UTF-8"));

                // Routing ignores case. "Placements" opens PMTSN with the id, "updates" opens CCA
                // with the id and type extras, and any other value opens SS with no extras.
                if(remoteMessage.getData().get("notification_type").equalsIgnoreCase("Placements")){
                    intent=new Intent(FC.this, PMTSN.class);
                    intent.putExtra("id",remoteMessage.getData().get("id"));

                    intent.putExtra("notification_type_intent","placements");

                }
                else if(!remoteMessage.getData().get("notification_type").equalsIgnoreCase("updates")){
                    intent= new Intent(FC.this, SS.class);
                }
                else{

                    intent= new Intent(FC.this, CCA.class);
                    intent.putExtra("id",remoteMessage.getData().get("id"));

                    intent.putExtra("type","updates");
                    intent.putExtra("notification_type_intent","updates");

                }
                // The request code is the current time in seconds mod Integer.MAX_VALUE; for
                // example, 5,000,123 ms gives 5000. Messages in different seconds therefore get
                // separate PendingIntents that keep their own extras.
                pendingIntent = PendingIntent.getActivity(FC.this, (int)(new Date().getTime() / 1000 % Integer.MAX_VALUE), intent,
                        PendingIntent.FLAG_ONE_SHOT);
                notification.setContentIntent(pendingIntent);
                // An image counts only when the value is non-null, non-empty and not the text
                // "null" in any case.
                if (remoteMessage.getData().get("image")!=null && !remoteMessage.getData().get("image").equalsIgnoreCase("null")&& !TextUtils.isEmpty(remoteMessage.getData().get("image"))) {
                    Bitmap bitmap = downloadBitmap(remoteMessage.getData().get("image"));
                    NotificationCompat.BigPictureStyle bigpictureStyle = new NotificationCompat.BigPictureStyle().bigPicture(bitmap);
                    notification.setStyle(bigpictureStyle);
                }
            }
            else{
                // Without a "message" key the notification payload is used, and only when its body
                // value is non-empty.
                if(remoteMessage.getNotification().getBody()!=null &&!TextUtils.isEmpty(remoteMessage.getNotification().getBody())){

                    intent= new Intent(FC.this, SS.class);
                    notification.setContentTitle(remoteMessage.getNotification().getTitle())
                        .setContentText(remoteMessage.getNotification().getBody()).setSmallIcon(R.drawable.clogo)
                        .setContentIntent(PendingIntent.getActivity(FC.this, (int)(new Date().getTime() / 1000 % Integer.MAX_VALUE),
                                intent, PendingIntent.FLAG_ONE_SHOT));
                    // TextUtils.isEmpty treats a missing key the same as an empty value.
                    if (!TextUtils.isEmpty(remoteMessage.getData().get("image"))) {
                        Bitmap bitmap = downloadBitmap(remoteMessage.getData().get("image"));
                        NotificationCompat.BigPictureStyle bigpictureStyle = new NotificationCompat.BigPictureStyle().bigPicture(bitmap);
                        notification.setStyle(bigpictureStyle);
                    }

                }
            }


            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // The id uses the same seconds value, so a later message within the same second
                // replaces the earlier notification.
                notificationManager.notify((int)(new Date().getTime() / 1000 % Integer.MAX_VALUE), notification.build());
            }
        } catch (Exception e) {
            // An exception anywhere above is only printed, and no notification is posted for that
            // message.
            e.printStackTrace();
        }

        super.onMessageReceived(remoteMessage);
    }

}
