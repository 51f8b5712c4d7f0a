// Stand-in for the chat kit of the cloud IM service the app uses; the service can't be had here and is not
// rebuilt. It keeps the app's listener and current user, answers connect at once, and opens the app's own
// conversation screens through the view intents the app's manifest answers.
package io.rong.imkit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

public class RongIM {
	private static RongIM instance;
	// Kept where a test, playing the service, can hand it a message
	public static RongIMClient.OnReceiveMessageListener receiveMessageListener;
	private UserInfo currentUserInfo;

	public static void init(Context context) {
		if (instance == null) {
			instance = new RongIM();
		}
	}

	public static RongIM getInstance() {
		return instance;
	}

	public static void setOnReceiveMessageListener(RongIMClient.OnReceiveMessageListener listener) {
		receiveMessageListener = listener;
	}

	public static void connect(String token, RongIMClient.ConnectCallback callback) {
		callback.onSuccess(instance.currentUserInfo.userId);
	}

	public void setCurrentUserInfo(UserInfo userInfo) {
		currentUserInfo = userInfo;
	}

	public void setMessageAttachedUserInfo(boolean attached) {
	}

	public void startConversationList(Context context) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("rong://" + context.getPackageName() + "/conversationlist")));
	}

	public void startPrivateChat(Context context, String targetId, String title) {
		Uri uri = Uri.parse("rong://" + context.getPackageName() + "/conversation/private").buildUpon()
				.appendQueryParameter("targetId", targetId).appendQueryParameter("title", title).build();
		context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
}
