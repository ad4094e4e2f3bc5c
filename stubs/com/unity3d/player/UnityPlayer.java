// Stand-in for Unity's UnityPlayer, which the Unity engine brings: only the members this plug-in calls.
// It prints each message that the game would receive.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage: " + gameObject + "." + method + "(" + message + ")");
    }
}
