/*
 * Builds and posts a download-progress notification under the fixed id 8 and, when the caller is a
 * Service, moves that service to the foreground with the same notification. On Android O and later
 * it first registers a silent, badge-free notification channel whose id depends on the fromBtn
 * flag, then builds the notification on that channel. Each call registers the channel again and
 * replaces the previous notification with id 8, so repeated calls update one entry instead of
 * stacking new ones.
 */
package app.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;

import gmin.app.p2proadinfo.free.R;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

public class DownloadNotifications {

    /**
     * client is only checked with instanceof, so any value that is not a Service, including null,
     * just skips the startForeground step; fromBtn false selects the area channel and true the
     * path channel.
     */
    public static Notification createNotification(Object client, Context context, String title, String text, boolean fromBtn) {
        String CHANNEL_ID = null;
        if(fromBtn==false) CHANNEL_ID = "Map4Trip download4area";
        else CHANNEL_ID = "Map4Trip download4path";

        Notification notification = null;
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Registering a channel id that already exists does not create a second channel, so
            // calling this on every progress update is allowed; the channel name is the app label.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setShowBadge(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mChannel.setAllowBubbles(false);
            }
            // A null sound URI makes the channel silent; from O onward the channel setting, not
            // the builder's setSound, decides whether a sound plays.
            mChannel.setSound(null, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            NotificationManagerCompat.from(context).createNotificationChannel(mChannel);
        }

        Intent intent = new Intent();
        PendingIntent pIntent = PendingIntent.getBroadcast(
                context.getApplicationContext(), 0, intent, 0);

        Intent stopIntent = new Intent();
        TaskStackBuilder cmdStop = TaskStackBuilder.create(context);
        cmdStop.addNextIntent(stopIntent);
        cmdStop.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT);

        // create the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stbar_bgtask_empty)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSound(null, AudioManager.STREAM_NOTIFICATION)
                .setOngoing(false)
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }
        notification = builder.build();

        // The same id 8 is passed to startForeground below, so the posted notification and the
        // foreground-service notification are one entry, and later calls overwrite it.
        notificationManager.notify(8, notification);
        // startForeground can throw, for example when the system refuses a foreground start; the
        // exception is only printed and the notification posted above stays visible.
        if(client instanceof Service) {
            try {
                ((Service)(client)).startForeground(8, notification);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return notification;
    }

}
