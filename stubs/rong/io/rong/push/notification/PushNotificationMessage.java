// Stand-in for the cloud IM service's push message (not rebuilt); the app only receives it.
package io.rong.push.notification;

public class PushNotificationMessage {
}
