/*
 * Builds the ongoing notification for the foreground service. It makes sure the notification
 * channel exists on Android 8 and later. Its text holds the visit addresses of whichever servers,
 * HTTP or FTP, are running, and a tap opens MainActivity.
 */
package com.gardatro.phonedisk.gui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.gardatro.phonedisk.MainActivity;
import com.gardatro.phonedisk.Phonedisk;
import com.gardatro.phonedisk.R;

/**
 * The foreground service's notification: the running addresses, a tap opens MainActivity.
 */
public class PdNotification {
    private static final String CHANNEL_ID = "phonedisk";

    public static Notification setupNotification(Context context) {
        // Channels exist only from API 26. Creating a channel again with the same id does not make
        // a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // With neither server running the text stays empty. With both, it reads the HTTP address,
        // two spaces, then the FTP address.
        String text = "";
        if (Phonedisk.IsHttpRunning()) {
            text = Phonedisk.GetVisitHttpAddr();
        }
        if (Phonedisk.IsFtpRunning()) {
            text = text.isEmpty() ? Phonedisk.GetVisitFtpAddr() : text + "  " + Phonedisk.GetVisitFtpAddr();
        }
        Intent intent = new Intent(context, MainActivity.class);
        // FLAG_IMMUTABLE stops the sender from changing this intent; the request code is 0.
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // Ongoing, so the user cannot swipe it away.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(pending)
                .setOngoing(true)
                .build();
    }
}
