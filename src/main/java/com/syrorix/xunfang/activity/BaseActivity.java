/*
 * Base activity for the other screens. onCreate hides the title bar, prepares the shared inflater,
 * a handler, preferences and the HTTP cache, and registers finishReceiver so any screen can be
 * closed by its activity_fla tag through finishActivity. Forward navigation and finish use
 * matching slide animations, and finish also hides the soft keyboard. Helpers cover toasts, a
 * managed progress dialog, a loading view, and one notification that mHandler can cancel after a
 * delay. Subclasses must call setContentView before setHeadTitle or setBackOnclickListener,
 * because both look up views in the layout.
 */
package com.syrorix.xunfang.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.trinea.android.common.service.HttpCache;
import cn.trinea.android.common.util.CacheManager;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class BaseActivity extends Activity {
	/**
	 * Tag that finishReceiver compares with the names in a finish broadcast; a subclass sets its
	 * own value so that finishActivity can target it, and the default matches any broadcast that
	 * lists "BaseActivity".
	 */
	protected String activity_fla = "BaseActivity";
	/**
	 * Holds the last dialog built by onCreateDialog; disMissLoadDiaLog checks it before
	 * dismissing.
	 */
	ProgressDialog dialog;
	/**
	 * Set by setNotification and read by showNotification; until setNotification is called the
	 * icon is zero and the title is null.
	 */
	private int notifyIcon;
	private String notifyTitle;
	public HttpCache httpCache;
	/**
	 * Message code that mHandler treats as a delayed request to cancel a notification.
	 */
	private static final int MSG_CANCEL_NOTIFY = 3;

	public String getActivity_fla() {
		return activity_fla;
	}
	
	public void setActivity_fla(String activity_fla) {
		this.activity_fla = activity_fla;
	}

	public void showToast(String toastStr) {
		Toast.makeText(this, toastStr, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 关闭页面标示
	 */
	public static final String ACTIVITY_FINISH = "finishActivity";

	/***
	 * 关闭页面标识名
	 */
	public static final String ACTIVITY_FLA = "activityFla";

	/***
	 * 默认用户共享数据名
	 */
	public static final String SHARE_NAME = "aiaole";

	public LayoutInflater mInflater;

	public Handler mHandler;

	public SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this runs before
		// super.onCreate and before subclasses call setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		mInflater = LayoutInflater.from(this);
		// Handles only MSG_CANCEL_NOTIFY messages, which carry the manager in obj and the
		// notification id in arg1, as showNotification posts them.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 延时取消通知
				if (msg.what == MSG_CANCEL_NOTIFY) {
					((NotificationManager) msg.obj).cancel(msg.arg1);
				}
			}
		};
		preferences = getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
		IntentFilter itFilter = new IntentFilter();
		itFilter.addAction(ACTIVITY_FINISH);
		// Each instance registers its own receiver; onDestroy unregisters it.
		registerReceiver(finishReceiver, itFilter);
		httpCache = CacheManager.getHttpCache(this);
		PushAgent.getInstance(this).onAppStart();
	}
	
	protected void setHeadTitle(String titleStr) {
		// The layout must contain head_title; called before setContentView, findViewById returns
		// null and setText throws.
		TextView head = (TextView) findViewById(R.id.head_title);
		head.setText(titleStr);
		head.setVisibility(View.VISIBLE);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen"); // 统计页面
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	protected void onDestroy() {
		// Paired with the registration in onCreate; it is done before super.onDestroy so the
		// receiver does not outlive the activity.
		unregisterReceiver(finishReceiver);
		super.onDestroy();
	}

	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Every forward navigation slides the new screen in from the right; finish plays the
		// reverse.
		overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
				R.anim.umeng_fb_slide_out_from_left);
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
				R.anim.umeng_fb_slide_out_from_left);
	}

	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// For example, a broadcast carrying {"A","B"} finishes every live BaseActivity whose
			// activity_fla is "A" or "B"; a null or empty array is ignored.
			String[] fla = intent.getStringArrayExtra(ACTIVITY_FLA);
			if (fla == null || fla.length <= 0) {
				return;
			}
			for (int i = 0; i < fla.length; i++) {
				if (activity_fla.equals(fla[i])) {
					finish();
				}
			}
		}
	};
	
	/**
	 * 设置默认的返回按钮点击监听器
	 */
	protected void setBackOnclickListener() {
		// The layout must contain back_btn; it is made visible and simply finishes the screen.
		RelativeLayout rlback = (RelativeLayout) findViewById(R.id.back_btn);
		rlback.setVisibility(View.VISIBLE);
		rlback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
	
	public void finish() {
		// The keyboard is hidden before closing, so it does not stay open over the previous
		// screen, and then the slide-back animation runs.
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);   
		if (imm != null) {
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);   
		}

		super.finish();
		overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
	}

	/**
	 * Passing false skips both the keyboard hiding and the custom animation.
	 */
	public void finish(boolean animFinish) {
		if (animFinish) {
			finish();
		}else {
			super.finish();
		}
		
	}
	
	protected boolean isValueNull(String value) {
		// The literal text "null" counts as empty along with null and "".
		if (value == null || "".equals(value) || "null".equals(value)) {
			return true;
		}else {
			return false;
		}
	}

	public void showLoadDiaLog(String proStr) {
		// proString is stored first because onCreateDialog reads it when it builds the LOADING
		// dialog.
		proString = proStr;
		showDialog(LOADING);
	}

	public void disMissLoadDiaLog() {
		// Returns early when no dialog has been created or it is already hidden.
		if (dialog == null) {
			return;
		}

		if (!dialog.isShowing()) {
			return;
		}

		dismissDialog(LOADING);
	}

	public static final int DIALOG1_KEY = 0;
	public static final int LOADING = 1;
	String proString;

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG1_KEY: {
			dialog = new ProgressDialog(this);
			dialog.setTitle("Indeterminate");
			dialog.setMessage("Please wait while loading...");
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			return dialog;
		}
		case LOADING:
			dialog = new ProgressDialog(this);
			dialog.setMessage(proString);
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			return dialog;
		}
		return null;
	}

	/**
	 * Every registered BaseActivity receives this broadcast, and each one whose tag appears in fla
	 * finishes itself.
	 */
	protected void finishActivity(String[] fla) {
		Intent it = new Intent(ACTIVITY_FINISH);
		it.putExtra(ACTIVITY_FLA, fla);
		sendBroadcast(it);
	}
	
	protected void showLoadingView() {
		// Does nothing when the current layout has no loading view; hideLoadingView follows the
		// same rule.
		View loadView = findViewById(R.id.loading);
		if (loadView != null) {
			loadView.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideLoadingView() {
		View loadView = findViewById(R.id.loading);
		if (loadView != null) {
			loadView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Call before showNotification so that the icon and the title are set.
	 */
	public void setNotification(int icon, String tickerStr) {
		notifyIcon = icon;
		notifyTitle = tickerStr;
	}

	/**
	 * Clears any earlier notification with the same fixed id and posts a new one that disappears
	 * when tapped. When time is above zero, mHandler cancels it after that many milliseconds; for
	 * example, 3000 removes it after 3 s. Any exception is printed and otherwise swallowed.
	 */
	public void showNotification(long time, String tickerStr) {
		try {
			Context context = getApplicationContext();
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(165191050);
			long when = System.currentTimeMillis();
			Notification notification = new Notification(notifyIcon,
					tickerStr, when);
			Intent notificationIntent = new Intent();
			PendingIntent contentIntent = PendingIntent.getActivity(context,
					0, notificationIntent, 0);
			notification.setLatestEventInfo(context, notifyTitle, tickerStr,
					contentIntent);
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notificationManager.notify(165191050, notification); // 通知一下才会生效吖！
			// With a time of zero or less, the notification stays until the user dismisses it.
			if (time > 0) {
				Message msg = new Message();
				msg.what = MSG_CANCEL_NOTIFY;
				msg.obj = notificationManager;
				msg.arg1 = 165191050;
				mHandler.sendMessageDelayed(msg, time);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
