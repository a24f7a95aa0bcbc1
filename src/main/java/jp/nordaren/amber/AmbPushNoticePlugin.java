/*
 * Bridges Unity to Android notifications. gcmRegister gets a Google Cloud Messaging registration
 * ID in the background and returns it to a Unity object. The show methods schedule AlarmManager
 * alarms through a broadcast PendingIntent, built by getLocalPendingIntent, that targets
 * LocalNotificationReceiver and carries title, message, ID and badge as extras. The extra keys are
 * the values of string resources looked up by name, and sendNotification reads the same keys from
 * a Bundle before building the status-bar notification. The tag is also the PendingIntent request
 * code, so one tag addresses one scheduled alarm for replacing or cancelling.
 */
package jp.nordaren.amber;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;

public class AmbPushNoticePlugin
{
	/**
	 * Set on each gcmRegister call; the background task uses it if it has to fetch m_gcm again.
	 */
	Context m_context;	//GoogleCloudMessaging 初期化用のコンテキスト
	GoogleCloudMessaging m_gcm;

	/**
	 * GoogleCloudMessaging へ、結果の ID が Unity 側に GameObject の onCallBack で表示されます。
	 * @param project_number GoogleCloudMessaging に登録した プロジェクト番号を文字列に変換したもの
	 * @param gameObject gcm の登録 ID のコールバック先である GameObject 名
	 * @param onCallBack gcm の登録 ID のコールバック先 関数
	 */
	public void gcmRegister(final String project_number, final String gameObject, final String onCallBack)
	{
		Activity activity = UnityPlayer.currentActivity;
		m_context = activity.getApplicationContext();
		// Check device for Play Services APK. If check succeeds, proceed with
		//  GCM registration.
		if (checkPlayServices(activity)) 
		{
			// Reached only when Play Services reports SUCCESS; otherwise no task starts and Unity
			// gets no callback at all.
			m_gcm = GoogleCloudMessaging.getInstance(m_context);

            // register blocks on the network, so it runs in the background, and the ID is sent to
            // Unity from that thread. On IOException Unity receives an empty ID.
            new AsyncTask<Void, Void, String>() 
            {
                @Override
                protected String doInBackground(Void... params) 
                {
                    String msg;
                    try 
                    {
                    	if (m_gcm == null) 
                    	{
                    		m_gcm = GoogleCloudMessaging.getInstance(m_context);
                        }                    	
                        String regid = m_gcm.register(new String[]{project_number});
        				UnityPlayer.UnitySendMessage(gameObject,onCallBack, regid);
                        msg = "AmbPushNoticePlugin Device registered, registration ID=" + regid;
                    } catch (IOException ex) {
        				UnityPlayer.UnitySendMessage(gameObject,onCallBack, "");
                        msg = "AmbPushNoticePlugin Error :" + ex.getMessage();
                    }
                    return msg;
                }

                @Override
                protected void onPostExecute(String msg) 
                {
                }
            }.execute(null, null, null);
		}
	}

	private boolean checkPlayServices(Activity activity) 
	{
		// Any status other than SUCCESS, including ones the user could resolve, counts as
		// unavailable.
		boolean result=true;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
	    if (resultCode != ConnectionResult.SUCCESS) 
		{
			result = false;
		}
	    return result;
	}
	
	/**
	 * アプリのバージョンの取得
	 */
	public static String getAppVersion() 
	{
		Activity activity = UnityPlayer.currentActivity;
		Context context = activity.getApplicationContext();
		try 
		{
		    // Returns the manifest's versionName; a missing own package becomes an unchecked
		    // RuntimeException.
		    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    return packageInfo.versionName;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
		    throw new RuntimeException("package not found : " + e);
		}
	}
	
	/**
	 * ローカル通知を表示する
	 * @param title タイトル 
	 * @param message メッセージ
	 * @param interval 通知までの秒数
	 * @param tag 通知ID
	 * @param badgeNumber バッヂ
	 */
	public static void showLocalNotification(final String title, final String message, final int interval, final int tag, final int badgeNumber)
	{
		// Every scheduling method posts to the UI thread, so it returns at once and its errors
		// show up only in the log.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				PendingIntent sender = getLocalPendingIntent(title, message, tag,badgeNumber);

				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				// The delay counts from when the runnable runs: interval 60 fires about one minute
				// later.
				calendar.add(Calendar.SECOND, interval);			// n秒後
				
				
				AlarmManager am = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Activity.ALARM_SERVICE);
				try
				{
					// RTC_WAKEUP uses wall-clock time and wakes the device; setting an alarm again
					// with an equal PendingIntent, such as one with the same tag, replaces the
					// earlier alarm.
					am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);//過ぎた時間はすぐにアラームが発動される
				}
				catch(Exception e)
				{
					Log.i("amber", e.getMessage());
				}
			}
		});
	}

	/**
	 * ローカルの毎日通知を表示する
	 * @param title タイトル 
	 * @param message メッセージ
	 * @param hour 通知予定時間 hour
	 * @param minute 通知予定時間 minute
	 * @param tag 通知ID
	 * @param badgeNumber バッヂ
	 */
	public static void showDailyNotification(final String title, final String message, final int hour, final int minute, final int tag, final int badgeNumber)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{	
				PendingIntent sender = getLocalPendingIntent(title, message, tag,badgeNumber);
				
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				long now_time = calendar.getTimeInMillis();
				
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, minute);
				calendar.set(Calendar.SECOND, 0);//とりあえず秒はゼロ
				
				// Moves on by whole days until the time is not before now: at 21:30:15, a request
				// for 21:30 becomes 21:30:00 tomorrow, and one for 9:00 becomes 9:00 tomorrow.
				while(calendar.getTimeInMillis()<now_time)
				{
					calendar.add(Calendar.DATE, 1);//時間が過ぎていたら次の日
				}
	
				AlarmManager am = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Activity.ALARM_SERVICE);
				try
				{
					// After the first firing, the alarm repeats every INTERVAL_DAY until it is
					// cancelled or replaced under the same tag.
					am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);//過ぎた時間はすぐにアラームが発動される
				}
				catch(Exception e)
				{
					Log.i("amber", e.getMessage());
				}
			}
		});
	}

	
	/**
	 * ローカルの日付通知を表示する
	 * @param title タイトル 
	 * @param message メッセージ
	 * @param year　通知予定年 
	 * @param month 通知予定時間 month
	 * @param day 通知予定時間 day
	 * @param hour 通知予定時間 hour
	 * @param minute 通知予定時間 minute
	 * @param tag 通知ID
	 * @param badgeNumber バッヂ
	 */
	public static void showDateNotification(final String title, final String message, final int year, final int month, final int day, final int hour, final int minute, final int tag, final int badgeNumber)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{	
				PendingIntent sender = getLocalPendingIntent(title, message, tag,badgeNumber);
				Calendar calendar = Calendar.getInstance();
				// Calendar months start at 0, so the caller's 1-based month is shifted: month 3
				// with day 5 becomes March 5, with seconds set to zero.
				calendar.set(year, month-1, day, hour, minute,0);
				
				AlarmManager am = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Activity.ALARM_SERVICE);
				try
				{
					am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);//過ぎた時間はすぐにアラームが発動される
				}
				catch(Exception e)
				{
					Log.i("amber", e.getMessage());
				}
			}
		});
	}

	/**
	 * ローカル通知を削除する
	 * @param tag 通知ID
	 */
	public static void cancelLocalNotification(final int tag)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{	
				// A PendingIntent matches on target and request code, not on extras, so null texts
				// still find the alarm scheduled under this tag; badge 0 adds no badge extra.
				PendingIntent sender = getLocalPendingIntent(null, null, tag, 0);
				if (sender != null) 
				{
					AlarmManager am = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Activity.ALARM_SERVICE);
					//キャンセルするにはPendingIntentをキャンセルする必要あり
					am.cancel(sender);
					sender.cancel();
				}
			}
		});
	}

	/**
	 * ローカル通知をステータスバーから削除する
	 * @param tag 通知ID
	 */
	public static void clearLocalNotification(final int tag)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{	
				// Removes a shown notification whose ID equals tag; sendNotification takes its ID
				// from the extra that getLocalPendingIntent fills with the tag.
				NotificationManager mNotificationManager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Activity.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(tag);
			}
		});		
	}
	
	/**
	 * ローカル通知をステータスバーから全て削除する
	 */
	public static void cancelAllNotification()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{	
				// Clears shown notifications only; scheduled alarms stay set.
				NotificationManager mNotificationManager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Activity.NOTIFICATION_SERVICE);
				mNotificationManager.cancelAll();
			}
		});		
	}	
	
	/**
	 * ローカル通知のパケットを作成する
	 * @param title タイトル 
	 * @param message　メッセージ
	 * @param tag 通知ID
	 * @param badgeNumber バッヂ
	 */
	private static PendingIntent getLocalPendingIntent(String title, String message, int tag, int badgeNumber)
	{
		Activity activity = UnityPlayer.currentActivity;
		Context context = activity.getApplicationContext();
		
		//通知先指定
		Intent i = new Intent(context, LocalNotificationReceiver.class);
		// Each value goes under a key read from a string resource; when that resource is missing,
		// the value is skipped and only a log line is written.
		int id = context.getResources().getIdentifier ("amb_titele_tag", "string", context.getPackageName());
		if(id!=0)
		{
			i.putExtra(context.getResources().getString(id), title);
		}
		else
		{
			Log.i("amber","err amb_titele_tag not found");
		}
		id = context.getResources().getIdentifier ("amb_msg_tag", "string", context.getPackageName());
		if(id!=0)
		{
			i.putExtra(context.getResources().getString(id), message);
		}
		else
		{
			Log.i("amber","err amb_msg_tag not found");
		}
		id = context.getResources().getIdentifier ("amb_notificationID_tag", "string", context.getPackageName());
		if(id!=0)
		{
			// The tag travels as a decimal string, for example 7 as "7", and sendNotification
			// parses it back into the notification ID.
			i.putExtra(context.getResources().getString(id), Integer.toString(tag));
		}
		else
		{
			Log.i("amber","err amb_notificationID_tag not found");
		}
		
		// A badge of 0 or less adds no extra, so the reading side keeps its badge of 0.
		if(badgeNumber > 0)
		{
			id = context.getResources().getIdentifier ("amb_badgeNumber_tag", "string", context.getPackageName());
			if(id!=0)
			{
				i.putExtra(context.getResources().getString(id), Integer.toString(badgeNumber));
			}
			else
			{
				Log.i("amber","err amb_badgeNumber_tag not found");
			}
		}
		
		// FLAG_UPDATE_CURRENT reuses an existing PendingIntent for this tag and replaces its
		// extras, so a new schedule under the same tag carries the newest text.
		return PendingIntent.getBroadcast(UnityPlayer.currentActivity, tag, i, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * 受信したBundleの内容をステータスバーに通知
	 */
	public static void sendNotification(Context context, Bundle extras)
	{
		// These defaults stay only when a key resource is missing; a key missing from the bundle
		// gives null, and the later overload treats a null title or ticker like an empty one.
		String title = "";
		String msg = "";
		String ticker = "";
		int notification_Id = 0;
		int badgeNumber = 0;
		
		int id = context.getResources().getIdentifier ("amb_titele_tag", "string", context.getPackageName());
		if(id!=0)
		{
			title = extras.getString(context.getResources().getString(id));
		}
		
		id = context.getResources().getIdentifier ("amb_msg_tag", "string", context.getPackageName());
		if(id!=0)
		{
			msg = extras.getString(context.getResources().getString(id));
		}
		
		id = context.getResources().getIdentifier ("amb_ticker_tag", "string", context.getPackageName());
		if(id!=0)
		{
			ticker = extras.getString(context.getResources().getString(id));
		}
		
		id = context.getResources().getIdentifier ("amb_notificationID_tag", "string", context.getPackageName());
		if(id!=0)
		{
			String tmp = extras.getString(context.getResources().getString(id));
			if(tmp!=null)
			{
				// A value that is not a decimal integer throws NumberFormatException out of this
				// method.
				notification_Id = Integer.parseInt(tmp);
			}
		}

		id = context.getResources().getIdentifier ("amb_badgeNumber_tag", "string", context.getPackageName());
		if(id!=0)
		{
			String tmp = extras.getString(context.getResources().getString(id));
			if(tmp!=null)
			{
				badgeNumber = Integer.parseInt(tmp);
			}
		}
	
		// Without a message, the string value of the first key in the bundle's iteration order is
		// used instead; that order is unspecified, and a non-string value gives null.
		if (msg == null || msg.isEmpty())
		{
			Set<String> keys = extras.keySet();
			for (final Iterator<String> it = keys.iterator(); it.hasNext(); ) 
			{
				String key = it.next();
				msg = extras.getString(key);
				break;
			}
		}
		
		sendNotification(context, notification_Id, title, msg, ticker,badgeNumber);
	}
	
	/**
	 * ステータスバーにデフォルトアイコンを使って通知
	 * @param context android.content.Context
	 * @param notification_Id 同一IDの場合は通知を上書きするとき使用
	 * @param title ステータスバーに表示するタイトル
	 * @param msg 表示するメッセージ
	 * @param ticker ステータスバーに表示される文字列。
	 * @param badgeNumber バッヂに表想する番号
	 */
	public static void sendNotification(Context context, int notification_Id, String title, String msg, String ticker,int badgeNumber)
	{
		String icon_name = "";
		// Without an amb_icon_name resource the name stays empty, and the next overload falls back
		// to the app icon when no drawable matches.
		int id = context.getResources().getIdentifier ("amb_icon_name", "string", context.getPackageName());
		if(id!=0)
		{
			icon_name =  context.getResources().getString(id);
		}
		
		sendNotification(context, notification_Id, title, msg,ticker,badgeNumber,icon_name);
	}
	
	/**
	 * ステータスバーに通知
	 * @param context android.content.Context
	 * @param notification_Id 同一IDの場合は通知を上書きするとき使用
	 * @param title ステータスバーに表示するタイトル
	 * @param msg 表示するメッセージ
	 * @param ticker ステータスバーに表示される文字列
	 * @param number バッヂ番号
	 * @param icon_name drawableフォルダ内のアイコン名。見つからない場合はアプリのアイコンを利用する。
	 */
	
	public static void sendNotification(Context context, int notification_Id, String title, String msg, String ticker,int number,String icon_name)
	{
		//通知バーをタップした場合のアクティビティ設定
		Class<?> clazz = UnityPlayerNativeActivity.class;
		// A string resource may give the full name of another activity class to open on tap; if
		// that class cannot be loaded, the Unity activity is kept.
		int res_id = context.getResources().getIdentifier ("amb_override_activity_classname", "string", context.getPackageName());
		if(res_id!=0)
		{
			try
			{
				clazz = Class.forName(context.getResources().getString(res_id));
			}
			catch(ClassNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		
		// Request code 0 and no flags, so every notification opens the same activity intent,
		// without extras.
		final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, clazz), 0);	

		//アプリ名の取得
		final PackageManager pm = context.getPackageManager();
		ApplicationInfo applicationInfo;
		try
		{
			// Without the app's own info, the method returns and nothing is posted.
			applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} 
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			return;
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentIntent(contentIntent);
		//ながれる通知文字
		if(ticker!=null)
		{
			// A null or empty ticker falls back to the message text.
			if(ticker.isEmpty())
			{
				builder.setTicker(msg);
			}
			else
			{
				builder.setTicker(ticker);
			}
		}
		else
		{
			builder.setTicker(msg);
		}
		//アイコン設定
		final int app_icon = applicationInfo.icon;
		// A name not found among drawables gives 0, and the app's icon is used instead.
		int icon_id = context.getResources().getIdentifier(icon_name, "drawable", context.getPackageName());
		if (icon_id!=0)
		{
			builder.setSmallIcon(icon_id);
		}
		else
		{
			builder.setSmallIcon(app_icon);			
		}
		// The large icon is set only above Honeycomb, and it is always the app icon whatever
		// icon_name is.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
		{
			Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), app_icon);
			builder.setLargeIcon(largeIcon);
		}
		// A null or empty title shows the app label instead.
		if(title!= null)
		{
			if(title.isEmpty())
			{
				builder.setContentTitle(applicationInfo.loadLabel(pm).toString());
			}
			else
			{
				builder.setContentTitle(title);
			}
		}
		else
		{
			builder.setContentTitle(applicationInfo.loadLabel(pm).toString());
		}
		
		builder.setContentText(msg);
		
		//ナンバー設定
		builder.setNumber(number);

		builder.setWhen(System.currentTimeMillis());
		builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);//音、ライト、バイブ
		builder.setAutoCancel(true);//一度開くと消去される設定
		
		NotificationManager manager = (NotificationManager)context.getSystemService(Activity.NOTIFICATION_SERVICE);
		int id = notification_Id;
		// ID 0 means no fixed ID: Math.random()*10000 truncates to 0 to 9999 and adding 1 gives 1
		// to 10000, so 0 is never used. Two draws can coincide, and the later notification then
		// replaces the earlier one.
		if(id==0)
		{
			id = (int) (Math.random() * 10000) + 1;
		}		
		// Posting with an ID that is already shown replaces that notification rather than adding
		// another.
		manager.notify(id, builder.build());
	}
	
}
