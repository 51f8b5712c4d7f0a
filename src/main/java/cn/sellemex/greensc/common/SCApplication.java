/*
 * Application subclass whose onCreate only calls the superclass, adding no startup work.
 */
package cn.sellemex.greensc.common;

import android.app.Application;

public class SCApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
