package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player, which hosts this plug-in in the game. It keeps only what the
 * plug-in uses: the activity that Unity sets before it calls the plug-in, and the message that
 * the plug-in sends back, which is printed as one line where Unity would hand it to a game object.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + " " + methodName + " " + message);
    }
}
