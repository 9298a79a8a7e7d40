/*
 * Sets one wake-up alarm for each shift still ahead today and shows a notification when each alarm
 * fires. Clock first cancels the alarms of its previous call, using the count saved in a private
 * preference file. It then sets new alarms with request codes 0, 1, 2… and saves the new count, so
 * the next call can cancel exactly those. AlarmReceiver reads the point name, begin time and
 * request code from the extras that getPendingIntent put in the intent.
 */
package com.syrorix.xunfang.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.syrorix.xunfang.modle.PaiBanModle;

import java.util.Calendar;
import java.util.List;

/**
 * 排班提醒：当天每个还没开始的班次在开始时间提醒一次
 */
public class Paiban_Alarm {

	private static final String PREFS_NAME = "paiban_alarm";
	/** 上次设置的闹钟个数，请求码为 0 .. 个数-1 */
	private static final String ALARM_COUNT = "alarmCount";
	private static final String EXTRA_POINT = "pointName";
	private static final String EXTRA_TIME = "beginTime";
	private static final String EXTRA_CODE = "requestCode";

	/**
	 * Cancels every alarm set before; with on, sets one at the begin time ("HH:mm") of each shift
	 * still ahead today.
	 */
	public static void Clock(Context ctx, List<PaiBanModle> shifts, boolean on) {
		AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Count from the previous call; request codes 0 to count-1 are the alarms that may still
		// be set.
		int count = prefs.getInt(ALARM_COUNT, 0);
		for (int i = 0; i < count; i++) {
			// The alarm manager matches by request code and intent component and ignores extras,
			// so a PendingIntent built with null extras cancels the one set with real ones.
			alarmManager.cancel(getPendingIntent(ctx, i, null, null));
		}
		count = 0;
		if (on) {
			long now = System.currentTimeMillis();
			for (PaiBanModle shift : shifts) {
				Calendar cal = Calendar.getInstance();
				try {
					// "08:30" gives hour 8 and minute 30; a null begin time, a missing colon or a
					// non-number throws, and that shift is skipped without an alarm.
					String[] hm = shift.getBeginTime().trim().split(":");
					cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
					cal.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
				} catch (Exception e) {
					continue;
				}
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				// Calendar.getInstance starts from now, so only today is considered: at 09:00 a
				// shift at "08:30" is skipped and one at "14:00" is set. count only grows for
				// alarms actually set, so the codes stay 0..n-1 with no gaps.
				if (cal.getTimeInMillis() > now) {
					alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
							getPendingIntent(ctx, count, shift.getxGPointName(), shift.getBeginTime()));
					count++;
				}
			}
		}
		// Saved also when on is false, as 0, so the next call has nothing left to cancel.
		prefs.edit().putInt(ALARM_COUNT, count).commit();
	}

	private static PendingIntent getPendingIntent(Context ctx, int requestCode, String pointName, String beginTime) {
		Intent intent = new Intent(ctx, AlarmReceiver.class);
		intent.putExtra(EXTRA_POINT, pointName);
		intent.putExtra(EXTRA_TIME, beginTime);
		intent.putExtra(EXTRA_CODE, requestCode);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same code,
		// so a reused code carries the new shift's point and time.
		return PendingIntent.getBroadcast(ctx, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * 闹钟到点时显示"巡更提醒"通知
	 */
	public static class AlarmReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String text = intent.getStringExtra(EXTRA_TIME) + " " + intent.getStringExtra(EXTRA_POINT) + " 巡更时间到了";
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// Tapping the notification opens the app's launch screen; an empty intent is used when
			// the package reports none.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					launch != null ? launch : new Intent(), 0);
			Notification notification = new Notification.Builder(context)
					.setSmallIcon(context.getApplicationInfo().icon)
					.setTicker(text)
					.setContentTitle("巡更提醒")
					.setContentText(text)
					.setContentIntent(contentIntent)
					.setAutoCancel(true)
					.setDefaults(Notification.DEFAULT_SOUND)
					.build();
			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// The request code is the notification id under the tag EXTRA_CODE. Reminders with
			// different codes therefore show side by side, and a later one with the same code
			// replaces the earlier one.
			manager.notify(EXTRA_CODE, intent.getIntExtra(EXTRA_CODE, 0), notification);
		}
	}
}
