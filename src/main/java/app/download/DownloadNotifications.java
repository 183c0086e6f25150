package app.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Build;

import gmin.app.p2proadinfo.free.R;

import p.h_2;
import p.k_2;
import p.o_2;

public class DownloadNotifications {

    public static Notification createNotification(Object client, Context context, String title, String text, boolean fromBtn) {
        String CHANNEL_ID = null;
        if(fromBtn==false) CHANNEL_ID = "Map4Trip download4area";
        else CHANNEL_ID = "Map4Trip download4path";

        Notification notification = null;
        k_2 st = k_2.e(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setShowBadge(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mChannel.setAllowBubbles(false);
            }
            mChannel.setSound(null, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            k_2.e(context).c(mChannel);
        }

        Intent intent = new Intent();
        PendingIntent pIntent = PendingIntent.getBroadcast(
                context.getApplicationContext(), 0, intent, 0);

        Intent stopIntent = new Intent();
        o_2 cmdStop = o_2.e(context);
        cmdStop.b(stopIntent);
        cmdStop.f(1, PendingIntent.FLAG_UPDATE_CURRENT);

        // create the notification
        h_2.d_2 b_c = new h_2.d_2(context, CHANNEL_ID)
                .k(R.drawable.ic_stbar_bgtask_empty)
                .g(title)
                .f(text)
                .m(new h_2.b_2().h(text))
                .j(0)
                .l(null, 5)
                .i(false)
                .d(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b_c.e(CHANNEL_ID);
        }
        notification = b_c.a();

        st.g(8, notification);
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
