// Stand-in for the cloud IM service's user info (not rebuilt).
package io.rong.imlib.model;

import android.net.Uri;

public class UserInfo {
	public final String userId;

	public UserInfo(String userId, String name, Uri portraitUri) {
		this.userId = userId;
	}
}
