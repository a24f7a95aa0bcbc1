/*
 * Runs the plug-in's whole path once in Robolectric: it builds image and button views over the
 * activity, clicks the button and registers for GCM, then schedules a local notification and fires
 * its alarm at once. Views are read back from AmbPlatformViewPlugin.m_layout, messages to Unity
 * from the "Unity" log tag, and notifications from the notification manager. The main looper is
 * idled after each group of calls so that work posted to it is done before anything is printed.
 */
package jp.nordaren.amber;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.service.notification.StatusBarNotification;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: it does Unity's part, starting the game's activity and calling the plug-in as a
 * game's scripts do, then prints what came of each. It asserts nothing.
 * Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	/**
	 * Builds a solid-colour pixel array of count entries, to be passed with matching width and
	 * height.
	 */
	private static int[] fill(int color, int count)
	{
		int[] pixels = new int[count];
		Arrays.fill(pixels, color);
		return pixels;
	}

	@Test
	public void run()
	{
		Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		// Makes AsyncTask work run on the calling thread, so the GCM registration below finishes
		// before the looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		AmbImageViewPlugin image = new AmbImageViewPlugin();
		// The 64×32 pixel image is laid out at 640×320 by SetSize, so its bitmap size and its view
		// size differ.
		image.Init(fill(Color.BLUE, 64 * 32), 64, 32);
		image.SetSize(640, 320);
		image.SetPosition(20, 40);
		image.SetVisibility(true);

		AmbButtonViewPlugin button = new AmbButtonViewPlugin();
		// Green is the button's normal texture and red its pressed one; both must be set before
		// Init.
		button.SetTexture(0, fill(Color.GREEN, 16 * 8), 16, 8);
		button.SetTexture(1, fill(Color.RED, 16 * 8), 16, 8);
		button.Init("StartButton");
		button.SetSize(200, 100);
		button.SetPosition(240, 400);
		button.SetVisibility(true);
		// The button was added after the image, so it is already on top; MoveToFront keeps it as
		// the last child.
		button.MoveToFront();
		ShadowLooper.idleMainLooper();

		System.out.println("Views in the shared layout:");
		// Prints each child in stacking order, from the bottom view at index 0.
		for (int i=0; i<AmbPlatformViewPlugin.m_layout.getChildCount(); i++)
		{
			View view = AmbPlatformViewPlugin.m_layout.getChildAt(i);
			System.out.println("  " + i + ": " + view.getClass().getSimpleName()
				+ " size " + view.getLayoutParams().width + "x" + view.getLayoutParams().height
				+ " at (" + view.getTranslationX() + ", " + view.getTranslationY() + ")"
				+ (view.getVisibility() == View.VISIBLE ? " visible" : " hidden"));
		}

		// The click sends StartButton.OnClick() to Unity; the registration that follows logs
		// PushManager.OnRegistered with a UUID, so they print in that order.
		button.m_plugin_view.performClick();
		// The sender ID is numeric, so registration gives a UUID derived from the package name and
		// this sender.
		new AmbPushNoticePlugin().gcmRegister("123456789012", "PushManager", "OnRegistered");
		ShadowLooper.idleMainLooper();
		System.out.println("Messages sent to Unity:");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
		{
			System.out.println("  " + item.msg);
		}

		System.out.println("App version: " + AmbPushNoticePlugin.getAppVersion());

		// The alarm is due in 5 seconds, but firing it below delivers it right away; the
		// notification gets id 1 and shows number 2.
		AmbPushNoticePlugin.showLocalNotification("Stamina full", "Come back and play!", 5, 1, 2);
		ShadowLooper.idleMainLooper();
		ShadowAlarmManager alarms = shadowOf((AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		NotificationManager manager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		System.out.println("Posted notifications:");
		for (StatusBarNotification posted : manager.getActiveNotifications())
		{
			Notification notification = posted.getNotification();
			System.out.println("  id " + posted.getId()
				+ ", title \"" + notification.extras.getString(Notification.EXTRA_TITLE) + "\""
				+ ", text \"" + notification.extras.getString(Notification.EXTRA_TEXT) + "\""
				+ ", number " + notification.number);
		}
	}
}
