package com.dorredor.lapptech.player;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.NotificationCompat;

public class Ui {

    /**
     * Tells which track a skip from the notification moved to, in a notification of its own
     * beside the player's (id 1).
     */
    public static class Notifier {
        public static final int ID = 2;

        public static void show(String title, String artist, Uri art, int iconRes) {
            Context context = PlayerState.appContext;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(iconRes).setContentTitle(title).setContentText(artist).setAutoCancel(true);
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), art);
                builder.setLargeIcon(bitmap);
            } catch (Exception e) {
                // no art: the notification goes without a large icon
            }
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(ID, builder.build());
        }
    }
}
