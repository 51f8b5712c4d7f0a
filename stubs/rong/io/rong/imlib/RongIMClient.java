// Stand-in for the cloud IM service's client types that the app uses (not rebuilt): the connect callback,
// its error code and the receive-message listener.
package io.rong.imlib;

import io.rong.imlib.model.Message;

public class RongIMClient {
	public enum ErrorCode {
	}

	public static abstract class ConnectCallback {
		public abstract void onSuccess(String userId);

		public abstract void onError(ErrorCode errorCode);

		public abstract void onTokenIncorrect();
	}

	public interface OnReceiveMessageListener {
		boolean onReceived(Message message, int left);
	}
}
