// Stand-in for Unity's player, the engine that hosts the plug-in in a game. It is not rebuilt:
// it holds the game's activity and writes each message sent to Unity to the Android log.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static Activity currentActivity = null;

	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
	}
}
