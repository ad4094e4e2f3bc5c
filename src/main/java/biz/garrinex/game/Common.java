/*
 * Delivers a named message to a Unity object by posting UnitySendMessage to the current activity's
 * UI thread; when the Unity player classes are missing it logs the call instead.
 */
package biz.garrinex.game;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class Common{
        public static void callUnityMethod(String obj, String method, String message) {
            try {
                // The local class captures the three strings so the UI-thread task sends exactly
                // these values.
                class UnityMessageRunnable implements Runnable {
                    String className;
                    String methodName;
                    String message;

                    public UnityMessageRunnable(String className, String methodName, String message) {
                        this.className = className;
                        this.methodName = methodName;
                        this.message = message;
                    }

                    public void run() {
                        UnityPlayer.UnitySendMessage(className, methodName, message);
                    }
                }

                // Returns right after posting; Unity receives the message later.
                UnityPlayer.currentActivity.runOnUiThread(new UnityMessageRunnable(obj, method, message));
            } catch (NoClassDefFoundError e) {
                // When Unity is not found, output a normal message to the log, ignoring the error.
                Log.d("Unity", "Error CallUnityMethod:" + obj + "," + method + "," + message);
            }
        }
}
