/*
 * Each test starts the Unity activity and calls AmbPushNoticePlugin's static or instance methods
 * as a game would. It then checks the outcome through Robolectric's shadow alarm and notification
 * managers and through the "Unity" log tag, where UnityPlayer.UnitySendMessage writes each message
 * as gameObject.method(message). Scheduling and posting can run through the main looper, so each
 * call is followed by idling it before anything is asserted.
 */
package jp.nordaren.amber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * GCM registration, the app version, and local notifications from alarm to status bar.
 */
@RunWith(RobolectricTestRunner.class)
public class AmbPushNoticePluginTest
{
	/**
	 * Application context of the activity built in setUp, used to reach the system services and to
	 * post notifications directly.
	 */
	private Context m_context;
	/**
	 * Shadow of the alarm manager, used to inspect scheduled alarms and to fire them without
	 * waiting.
	 */
	private ShadowAlarmManager m_alarms;
	/**
	 * Shadow of the notification manager, used to look up posted notifications by id.
	 */
	private ShadowNotificationManager m_notifications;

	@Before
	public void setUp()
	{
		// Building the activity runs UnityPlayerNativeActivity.onCreate, which stores it in
		// UnityPlayer.currentActivity, so this must come before that field is read.
		Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		m_context = UnityPlayer.currentActivity.getApplicationContext();
		m_alarms = shadowOf((AlarmManager)m_context.getSystemService(Context.ALARM_SERVICE));
		m_notifications = shadowOf((NotificationManager)m_context.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Converts epoch milliseconds to a Calendar in the default time zone, so its hour and minute
	 * fields match how the plug-in reads the clock.
	 */
	private static Calendar calendarAt(long millis)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		return calendar;
	}

	@Test
	public void gcmRegisterSendsTheIdToTheCallbackAndAnEmptyIdOnError()
	{
		// Runs AsyncTask background work inline on the calling thread, so only its result posted
		// to the main looper is left for idleMainLooper to deliver.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// An empty sender ID cannot be parsed as a long, so GoogleCloudMessaging.register throws
		// an IOException, and the callback is expected to get an empty message.
		new AmbPushNoticePlugin().gcmRegister("", "Push", "OnRegistered");
		ShadowLooper.idleMainLooper();
		assertEquals("Push.OnRegistered()", ShadowLog.getLogsForTag("Unity").get(0).msg);

		new AmbPushNoticePlugin().gcmRegister("123456789", "Push", "OnRegistered");
		ShadowLooper.idleMainLooper();
		// The log keeps entries from the whole test, so the second registration's message is at
		// index 1.
		List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("Unity");
		assertEquals(2, sent.size());
		// A UUID string is 36 characters, 8-4-4-4-12 hex digits joined by hyphens, which this
		// pattern accepts.
		assertTrue(sent.get(1).msg, sent.get(1).msg.matches("Push\\.OnRegistered\\([-0-9a-f]{36}\\)"));
	}

	@Test
	public void appVersionIsTheManifestVersionName()
	{
		assertEquals("1.0", AmbPushNoticePlugin.getAppVersion());
	}

	@Test
	public void localNotificationFiresAfterIntervalAndIsPosted()
	{
		long now = System.currentTimeMillis();
		// Arguments as the assertions read them: title, text, delay in seconds, notification id
		// and the number shown on the notification.
		AmbPushNoticePlugin.showLocalNotification("Hello", "Time to play", 60, 7, 3);
		ShadowLooper.idleMainLooper();

		ShadowAlarmManager.ScheduledAlarm alarm = m_alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// 60 seconds is 60000 ms after now; the 1000 ms tolerance covers time spent between
		// reading the clock and scheduling.
		assertEquals(now + 60000, alarm.getTriggerAtMs(), 1000);
		// Firing delivers the alarm's broadcast to LocalNotificationReceiver, which posts the
		// notification once the looper is idled.
		m_alarms.fireAlarm(alarm);
		ShadowLooper.idleMainLooper();

		Notification notification = m_notifications.getNotification(7);
		assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Time to play", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(3, notification.number);
	}

	@Test
	public void dailyNotificationRepeatsFromTheNextTime()
	{
		long now = System.currentTimeMillis();
		// One minute ago today has already passed, so the daily time must roll to tomorrow. For
		// example, at 10:00:30 this gives 09:59, and the next trigger is 09:59:00 tomorrow, 23 h
		// 58 min 30 s away.
		Calendar past = calendarAt(now - 60000);
		AmbPushNoticePlugin.showDailyNotification("Daily", "Bonus", past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE), 8, 0);
		ShadowLooper.idleMainLooper();

		ShadowAlarmManager.ScheduledAlarm alarm = m_alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		long wait = alarm.getTriggerAtMs() - now;
		// The wait is over 23 hours because only the seconds are dropped from a time one minute in
		// the past, and at most a day because it is the next occurrence.
		assertTrue(wait > 23 * AlarmManager.INTERVAL_HOUR && wait <= AlarmManager.INTERVAL_DAY);
		Calendar trigger = calendarAt(alarm.getTriggerAtMs());
		assertEquals(past.get(Calendar.MINUTE), trigger.get(Calendar.MINUTE));
		assertEquals(0, trigger.get(Calendar.SECOND));
	}

	@Test
	public void dateNotificationTakesMonthsFromOne()
	{
		// Month 12 is passed; the assertions expect it to become Calendar.DECEMBER, which is 11,
		// so months are counted from one here.
		AmbPushNoticePlugin.showDateNotification("Event", "Starts", 2030, 12, 24, 18, 30, 9, 0);
		ShadowLooper.idleMainLooper();

		Calendar trigger = calendarAt(m_alarms.peekNextScheduledAlarm().getTriggerAtMs());
		assertEquals(2030, trigger.get(Calendar.YEAR));
		assertEquals(Calendar.DECEMBER, trigger.get(Calendar.MONTH));
		assertEquals(24, trigger.get(Calendar.DAY_OF_MONTH));
		assertEquals(18, trigger.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, trigger.get(Calendar.MINUTE));
	}

	@Test
	public void cancelRemovesOnlyThatTagsAlarm()
	{
		AmbPushNoticePlugin.showLocalNotification("One", "First", 60, 1, 0);
		AmbPushNoticePlugin.showLocalNotification("Two", "Second", 60, 2, 0);
		// Each alarm's pending intent carries the notification id as its request code, so
		// cancelling id 1 must leave only id 2's alarm.
		AmbPushNoticePlugin.cancelLocalNotification(1);
		ShadowLooper.idleMainLooper();

		List<ShadowAlarmManager.ScheduledAlarm> left = m_alarms.getScheduledAlarms();
		assertEquals(1, left.size());
		assertEquals(2, shadowOf(left.get(0).operation).getRequestCode());
	}

	@Test
	public void clearRemovesThatNotificationAndCancelAllTheRest()
	{
		// Posts directly with id, title, text, an empty string and number 0, without scheduling
		// any alarm.
		AmbPushNoticePlugin.sendNotification(m_context, 1, "A", "a", "", 0);
		AmbPushNoticePlugin.sendNotification(m_context, 2, "B", "b", "", 0);
		AmbPushNoticePlugin.sendNotification(m_context, 3, "C", "c", "", 0);
		// Clearing id 2 must remove just that notification, so two remain before
		// cancelAllNotification empties the manager.
		AmbPushNoticePlugin.clearLocalNotification(2);
		ShadowLooper.idleMainLooper();
		assertNull(m_notifications.getNotification(2));
		assertEquals(2, m_notifications.size());

		AmbPushNoticePlugin.cancelAllNotification();
		ShadowLooper.idleMainLooper();
		assertEquals(0, m_notifications.size());
	}

	@Test
	public void bundleFallsBackToAppLabelFirstExtraAndRandomId()
	{
		// The bundle holds only a text entry, as a server message might: no title and no id.
		Bundle extras = new Bundle();
		extras.putString("text", "From the server");
		AmbPushNoticePlugin.sendNotification(m_context, extras);

		StatusBarNotification[] posted = m_notifications.getActiveNotifications();
		assertEquals(1, posted.length);
		// No id was given, so the test expects a random id between 1 and 10000.
		assertTrue(posted[0].getId() >= 1 && posted[0].getId() <= 10000);
		Notification notification = posted[0].getNotification();
		// With no title in the bundle, the app's label "amber" is expected as the title.
		assertEquals("amber", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("From the server", notification.extras.getString(Notification.EXTRA_TEXT));
	}
}
