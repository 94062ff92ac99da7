// Stand-in for the Unity engine's UnityPlayer (host program, not rebuilt): it holds the current
// activity and, in place of the game, prints and keeps every message sent to it.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent to the game, oldest first. */
    public static final List<Message> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Message sent = new Message(gameObject, method, message);
        messages.add(sent);
        System.out.println("Unity <- " + sent);
    }

    public static final class Message {
        public final String gameObject;
        public final String method;
        public final String message;

        Message(String gameObject, String method, String message) {
            this.gameObject = gameObject;
            this.method = method;
            this.message = message;
        }

        @Override
        public String toString() {
            return gameObject + "." + method + "(" + message + ")";
        }
    }
}
