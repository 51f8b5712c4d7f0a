// Stand-in for the cloud IM service's push receiver (not rebuilt): turns its "arrived" and "clicked"
// broadcasts into the app's callbacks.
package io.rong.push.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
	public static final String ACTION_ARRIVED = "io.rong.push.intent.MESSAGE_ARRIVED";
	public static final String ACTION_CLICKED = "io.rong.push.intent.MESSAGE_CLICKED";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_ARRIVED.equals(intent.getAction())) {
			onNotificationMessageArrived(context, new PushNotificationMessage());
		} else if (ACTION_CLICKED.equals(intent.getAction())) {
			onNotificationMessageClicked(context, new PushNotificationMessage());
		}
	}

	public abstract boolean onNotificationMessageArrived(Context context, PushNotificationMessage message);

	public abstract boolean onNotificationMessageClicked(Context context, PushNotificationMessage message);
}
