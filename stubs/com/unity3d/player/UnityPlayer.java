// Stand-in for Unity's player class, which the Unity engine (the plug-in's host) brings; the engine
// is not rebuilt here. It holds only what the Binding uses.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

   /** The game's Activity, set by whoever plays Unity's part. */
   public static Activity currentActivity;

   /** Logs the message that Unity would deliver to a method of a game object. */
   public static void UnitySendMessage(String gameObject, String method, String message) {
      // Unity calls the method; this stub only logs the call.
      Log.i("Unity", "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
   }
}
