/*
 * Handles push notifications by posting its own notification rather than the library's default
 * one. The ticker, title and text are fixed strings, and the same drawable serves as both small
 * and large icon. Nothing from pushNotificationMessage is read. Clicks are passed back by
 * returning false.
 */
package cn.sellemex.greensc.common;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import cn.sellemex.greensc.R;

import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

// 收到推送消息时，自行在通知栏弹出通知


public class MessageReceiver extends PushMessageReceiver {

  @Override
  public boolean onNotificationMessageArrived(Context context, PushNotificationMessage pushNotificationMessage) {

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    builder.setTicker("The ticker");
    builder.setContentTitle("The title");
    builder.setContentText("The text");
    builder.setSmallIcon(R.drawable.de_ic_add);
    Bitmap bm = BitmapFactory.decodeResource(context.getResources()
      , R.drawable.de_ic_add);
    builder.setLargeIcon(bm);
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // The fixed tag and id 4 mean each new push replaces the previous notification instead of
    // adding another.
    nm.notify("direct_tag", 4, builder.build());
    return true;
  }

  @Override
  public boolean onNotificationMessageClicked(Context context, PushNotificationMessage pushNotificationMessage) {
    return false;
  }
}
