/*
 * Receives the broadcast of a fired notification alarm and passes the intent's extras to
 * AmbPushNoticePlugin.sendNotification.
 */
package jp.nordaren.amber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * ローカル通知のアラームを受信して、ステータスバーに通知する
 */
public class LocalNotificationReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		AmbPushNoticePlugin.sendNotification(context, intent.getExtras());
	}
}
