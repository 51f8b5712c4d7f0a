// Stand-in for the cloud IM service's chat message (not rebuilt); the app only receives it.
package io.rong.imlib.model;

public class Message {
}
