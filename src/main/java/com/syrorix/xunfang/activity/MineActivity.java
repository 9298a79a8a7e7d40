/*
 * Builds the logged-in user's profile screen: avatar, account, name, app version status, current
 * community, the count of records stored locally but not uploaded, and a shift-reminder switch.
 * onCreate either logs in again with the stored credentials when connected and launched with
 * "login_auto", building the screen only after that succeeds, or builds it straight from
 * Gloal.userModle. A 10-second runnable closes the screen unless main is known to be running.
 * Through the overridden finish(), closing also opens MainActivity unless main is running or the
 * user logged out. Gloal.userModle is shared state read everywhere here and set to null on logout.
 */
package com.syrorix.xunfang.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.trinea.android.common.entity.FailedReason;
import cn.trinea.android.common.service.impl.ImageMemoryCache;

import com.loopj.android.http.RequestParams;
import com.umeng.update.UmengUpdateAgent;
import com.syrorix.xunfang.db.DataHelper;
import com.syrorix.xunfang.modle.CommunityModle;
import com.syrorix.xunfang.modle.Gloal;
import com.syrorix.xunfang.modle.PaiBanModle;
import com.syrorix.xunfang.modle.RecordModle;
import com.syrorix.xunfang.modle.UserModle;
import com.syrorix.xunfang.receiver.ConnectionChangeReceiver;
import com.syrorix.xunfang.util.ACache;
import com.syrorix.xunfang.util.AnalysisUtil;
import com.syrorix.xunfang.util.CommonUtil;
import com.syrorix.xunfang.util.MyJsonHttpResponseHendler;
import com.syrorix.xunfang.util.NetRestClient;
import com.syrorix.xunfang.util.Paiban_Alarm;
import com.syrorix.xunfang.util.SharedPrefsUtil;
import com.syrorix.xunfang.util.TimeUtil;
import com.syrorix.xunfang.view.SwitchView;

import java.util.Calendar;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MineActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout update_pwd_btn, switch_btn, logout_btn,wode_aboutus_btn,update_version_btn,tips_switch_btn;

	private RelativeLayout unupload_lin;

	private TextView text_unupload_count, cur_xiaoqu_text;
	
	private SwitchView tips_switch;
	
	private ImageView headimg;

	private ACache aCache;

	TextView zh_text,name,version_text;

	String login_type;
	
	/**
	 * Set to true only when an EXIST_MAIN broadcast arrives; while true, showView schedules no
	 * auto-close and finish() starts no MainActivity.
	 */
	private boolean isMainStart = false;
	
	UpdateLocRecord locRecord;
	
	/**
	 * Preference key for whether shift reminders are on; every read here defaults to true.
	 */
	static String PAIBAN_TIPS_SWITCH="paiban_switch";
	
	static String PAIBAN_TIPS_SWITCH_CANCEL = "paiban_switch_cancel";
	
	/**
	 * Preference key holding the day of the year of the last schedule load; saved 45 and today 46
	 * means PushMsg loads and saves 46.
	 */
	static String SAVETIME = "SaveTime";
	
	/**
	 * Weekday index from TimeUtil, sent as the days parameter of the schedule request.
	 */
	private int currentDay = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		login_type = getIntent().getStringExtra("login_type");
		aCache = ACache.get(this);
		// showUnUpLoadView must run after showView, because unupload_lin and text_unupload_count
		// are assigned only in initView.
		if (ConnectionChangeReceiver.connectionFla
				&& "login_auto".equals(login_type)) {
			autoLogin();
		} else {
			showView();
			showUnUpLoadView();
		}

		// Registered here and unregistered in onDestroy, so it hears broadcasts for the activity's
		// whole lifetime, including during auto-login.
		locRecord = new UpdateLocRecord();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Gloal.UPDATE_LOC_RECORD);
		filter.addAction(Gloal.EXIST_MAIN);
		registerReceiver(locRecord, filter);
		
		// Asks whoever is listening whether main exists; an EXIST_MAIN reply handled by
		// UpdateLocRecord marks main as running.
		Intent	isMainExistIntent = new Intent(Gloal.IS_EXIST_MAIN);
		sendBroadcast(isMainExistIntent);
	}
	
	/**
	 * Reacts to two actions: EXIST_MAIN, meaning main is running, and UPDATE_LOC_RECORD, which
	 * refreshes the unuploaded count.
	 */
	class UpdateLocRecord extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Gloal.EXIST_MAIN.equals(action)) {
				isMainStart = true;
				// Removing the pending runnable keeps this screen from closing itself after the 10
				// seconds.
				mHandler.removeCallbacks(toMainRunnable);
			} else if (Gloal.UPDATE_LOC_RECORD.equals(action)) {
				showUnUpLoadView();
			}

		}

	}
	
	
	
	/**
	 * Reads versionName of this app's own package; a failed lookup throws, passes up through
	 * initView and is caught in showView.
	 */
	private String getVersionName() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// getPackageName()是当前应用的包名
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
				0);
		String version = packInfo.versionName;
		return version;
	}

	private void showUnUpLoadView() {
		DataHelper helper = DataHelper.getInstance(this);
		// Without a logged-in user, or before the auto-login has shown the profile, the unuploaded
		// row keeps its current visibility.
		if (Gloal.userModle != null && unupload_lin != null) {
			List<RecordModle> list = helper.record_select(Gloal.userModle
					.getStaffid());
			// The count shown is the size of the list returned for this staff id, so 3 stored
			// records display "3".
			if (list != null && list.size() > 0) {
				unupload_lin.setVisibility(View.VISIBLE);
				text_unupload_count.setText(list.size() + "");
			} else {
				unupload_lin.setVisibility(View.GONE);
			}
		}
	}

	private void showView() {
		setContentView(R.layout.activity_mine);
		setHeadTitle(getResources().getString(R.string.main_mine));
		setBackOnclickListener();
		// An exception from initView is only printed; showView then goes on to listeners, avatar
		// and name.
		try {
			initView();
		} catch (Exception e) {
			e.printStackTrace();
		}
		initListener();
		// A non-empty pic path is loaded through MainActivity.IMAGE_CACHE into headimg, with
		// imageCallBack deciding what is shown; an empty one shows the default icon at once.
		if (CommonUtil.notNull(Gloal.userModle.getPic())) {
			MainActivity.IMAGE_CACHE.setOnImageCallbackListener(imageCallBack);
			MainActivity.IMAGE_CACHE.get(
					NetRestClient.buildImgUrl(Gloal.userModle
							.getPic()), headimg);
		} else {
			headimg.setImageDrawable(getResources()
					.getDrawable(R.drawable.mine_def_icon));
		}

		name.setText(Gloal.userModle.getObjectname());
		
		// 1000 * 10 = 10000 ms after the view is shown, toMainRunnable calls finish(), unless a
		// click, onStop or an EXIST_MAIN broadcast removes it first.
		if (!isMainStart) {
			mHandler.postDelayed(toMainRunnable, 1000 * 10);
		}
	}
	
	 /**
	  * Fills the avatar view. Freshly downloaded bitmaps fade in over 2000 ms, while cached ones
	  * appear without animation. A miss in the cache shows the default icon. A failure leaves
	  * whatever the view already shows.
	  */
	 ImageMemoryCache.OnImageCallbackListener imageCallBack = new ImageMemoryCache.OnImageCallbackListener() {

			@Override
			public void onPreGet(String imageUrl, View view) {

			}

			@Override
			public void onGetSuccess(String imageUrl, Bitmap loadedImage,
					View view, boolean isInCache) {
				if (view != null && loadedImage != null) {
					ImageView imageView = (ImageView) view;
					imageView.setImageBitmap(loadedImage);
					if (!isInCache) {

						imageView.startAnimation(MineActivity
								.getInAlphaAnimation(2000));
					}
				}
			}

			@Override
			public void onGetNotInCache(String imageUrl, View view) {
				if (view != null && view instanceof ImageView) {
					ImageView imgView = (ImageView) view;
					imgView.setImageDrawable(getResources().getDrawable(
							R.drawable.mine_def_icon));
				}
			}

			@Override
			public void onGetFailed(String imageUrl, Bitmap loadedImage,
					View view, FailedReason failedReason) {

			}
		};
		
		/**
		 * Fades from fully transparent (0.0) to opaque (1.0) over the given milliseconds.
		 */
		public static AlphaAnimation getInAlphaAnimation(long durationMillis) {
			AlphaAnimation inAlphaAnimation = new AlphaAnimation(0.0f, 1.0f);
			inAlphaAnimation.setDuration(durationMillis);
			return inAlphaAnimation;
		}
	
	

	/**
	 * Shows a loading layout and posts account, password and device token to the login interface.
	 * Any failure, or a status other than "1", calls logout. Only after success does it build the
	 * profile screen.
	 */
	private void autoLogin() {
		setContentView(R.layout.include_loading);
		final UserModle user = Gloal.userModle;
		String userNameStr = user.getAccount();
		String pwdStr = user.getPwd();
		RequestParams parms = new RequestParams();
		parms.put(NetRestClient.parameter_Account, userNameStr);
		parms.put(NetRestClient.parameter_Passwords, pwdStr);
		parms.put(NetRestClient.parameter_device_token, Gloal.device_token);
		showLoadDiaLog(getResources().getString(R.string.dialogs_logining));

		NetRestClient.post(NetRestClient.interface_login, parms,
				new MyJsonHttpResponseHendler(this) {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseBody, Throwable e) {
						logout();
						super.onFailure(statusCode, headers, responseBody, e);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							disMissLoadDiaLog();
							String status = response.getString("status");
							if ("1".equals(status)) {
								JSONObject data = response.getJSONObject("data");
								// The stored password is written into the returned data before
								// parsing, so the new Gloal.userModle still carries the password
								// that autoLogin reads next time.
								data.put("pwd", user.getPwd());
								Gloal.userModle = AnalysisUtil.analysUser(data
										.toString(), preferences);
								if (Gloal.userModle != null) {
									response.getString("message");
									// 保存session缓存
									SharedPreferences.Editor edit = preferences.edit();
									edit.putString(
											NetRestClient.location_session_json,
											data.toString());
									edit.commit();
									showView();
									showUnUpLoadView();
								}
							} else {
								logout();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						super.onSuccess(statusCode, headers, response);
					}
				});
	}
	
	/**
	 * Only finishes; the overridden finish() decides whether MainActivity is opened.
	 */
	private void toMain() {
		finish();
	}
	
	Runnable toMainRunnable = new Runnable() {
		
		@Override
		public void run() {
			toMain();
		}
	};
	/**
	 * logout sets this to "logout" before finishing, so finish() does not open MainActivity on the
	 * way to the login screen.
	 */
	String finish_type = "normal";
	@Override
	public void finish() {
		// Opens MainActivity only when neither logout nor a running main applies; the pending
		// runnable is removed so it cannot finish again later.
		if (!"logout".equals(finish_type) && !isMainStart) {
			mHandler.removeCallbacks(toMainRunnable);
			Intent toMain = new Intent(this, MainActivity.class);
			startActivity(toMain);
		}
		super.finish();
	}

	@Override
	protected void onResume() {
		// The community name is read from Gloal.userModle on every resume, so it also updates on
		// return from SwitchXiaoQuListActivity; the null check covers the loading layout shown
		// during auto-login.
		setCurXiaoqu();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		if (locRecord != null) {
			unregisterReceiver(locRecord);
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// Leaving the screen cancels the auto-close timer; showView is not called again on return,
		// so it is not rescheduled.
		mHandler.removeCallbacks(toMainRunnable);
		super.onStop();
	}
	
	/**
	 * tips_switch_btn is not set here; it gets its own listener in initView.
	 */
	private void initListener() {
		update_pwd_btn.setOnClickListener(this);
		switch_btn.setOnClickListener(this);
		logout_btn.setOnClickListener(this);
		wode_aboutus_btn.setOnClickListener(this);
		update_version_btn.setOnClickListener(this);
		unupload_lin.setOnClickListener(this);
	}

	// 设置当前所选小区
	private void setCurXiaoqu() {
		if (cur_xiaoqu_text != null) {
			cur_xiaoqu_text.setText(Gloal.userModle.getCurrentCommunity()
					.getCommunity_name());
		}

	}

	private void initView() throws Exception{
		headimg = (ImageView) findViewById(R.id.headimg);
		unupload_lin = (RelativeLayout) findViewById(R.id.unupload_lin);
		text_unupload_count = (TextView) findViewById(R.id.text_unupload_count);
		update_pwd_btn = (LinearLayout) findViewById(R.id.update_pwd_btn);
		switch_btn = (LinearLayout) findViewById(R.id.switch_btn);
		cur_xiaoqu_text = (TextView) findViewById(R.id.cur_xiaoqu_text);
		
		// Only users for whom isBaoan() is false see the community switch row and the current
		// community name.
		if (!Gloal.userModle.isBaoan()) {
			switch_btn.setVisibility(View.VISIBLE);
			cur_xiaoqu_text.setText(Gloal.userModle.getCurrentCommunity()
					.getCommunity_name());
		} else {
			switch_btn.setVisibility(View.GONE);
		}

		zh_text = (TextView) findViewById(R.id.zh_text);
		name = (TextView) findViewById(R.id.name);
		zh_text.setText(Gloal.userModle.getAccount());
		wode_aboutus_btn = (LinearLayout) findViewById(R.id.wode_aboutus_btn);
		logout_btn = (LinearLayout) findViewById(R.id.logout_btn);
		update_version_btn = (LinearLayout)findViewById(R.id.update_version_btn);
		version_text = (TextView)findViewById(R.id.version_text);
		
		// Status 0 means a new version exists; the switch below rewrites the same label for status
		// 0 with the "更新v" text, which is what finally shows.
		if(Gloal.updateStatus == 0){
			version_text.setText("新版本：v"+Gloal.updateInfo.version);
			version_text.setTextColor(getResources().getColor(R.color.red));
		}
		else{
			version_text.setText("当前版本：v"+getVersionName());
			version_text.setTextColor(getResources().getColor(R.color.grav_text));
		}
		
		tips_switch = (SwitchView) findViewById(R.id.tips_switch);
		boolean swFlag = SharedPrefsUtil.getValue(this, PAIBAN_TIPS_SWITCH, true);
		tips_switch.setState(swFlag);
		tips_switch_btn = (LinearLayout) findViewById(R.id.tips_btn);
		// The reminder row is made visible only for baoan users who are not boss; PushMsg runs
		// only for them and only while the stored flag is on.
		if (Gloal.userModle.isBaoan() && !Gloal.userModle.isBoss()) {
			tips_switch_btn.setVisibility(View.VISIBLE);
			if (swFlag) {
				PushMsg();
			}
		}
		// The stored flag is whether getState() returned 1 at click time; that value goes to
		// toggleSwitch, then today's schedule is reloaded so Paiban_Alarm.Clock gets the new flag.
		tips_switch_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean isSwitch = switchFlag(tips_switch.getState());
				tips_switch.toggleSwitch(isSwitch);
				SharedPrefsUtil.putValue(MineActivity.this, PAIBAN_TIPS_SWITCH, isSwitch);
				currentDay = TimeUtil.getWeekDayIndex();
				loadCurrentData(currentDay);
			}
		});
		
		tips_switch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {

			@Override
			public void toggleToOn() {
			}

			@Override
			public void toggleToOff() {
			}
		});
		
		switch(Gloal.updateStatus){
		case -1:
			break;
		case 0://有新版本
			version_text.setText("更新v"+Gloal.updateInfo.version);
			version_text.setTextColor(getResources().getColor(R.color.red));
			break;
		case 1:
			break;
			
		}
		

	}

	/**
	 * Only a state of exactly 1 maps to true; 0 or any other value gives false.
	 */
	private boolean switchFlag(int index) {
		return index == 1;
	}
	
	/**
	 * Order matters: finish_type is set and the timer removed before finish(), so no MainActivity
	 * is started. Session JSON and all SharedPrefsUtil values are cleared, the user is set to
	 * null, login opens, and FINISH_MAIN tells main to close.
	 */
	private void logout() {
		finish_type = "logout";
		mHandler.removeCallbacks(toMainRunnable);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(NetRestClient.location_session_json, "");
		edit.commit();
		SharedPrefsUtil.clear(this);
		Gloal.userModle = null;
		Intent loginIntent = new Intent(this, LoginActivity.class);
		startActivity(loginIntent);
		Intent finishMain = new Intent(Gloal.FINISH_MAIN);
		sendBroadcast(finishMain);
		finish();
	}

	private void updatePwd() {
		Intent updatePwd = new Intent(this, UpdatePwdActivity.class);
		startActivity(updatePwd);
	}

	private void switchXiaoQu() {
		Intent switchXiaoQuIntent = new Intent(this,
				SwitchXiaoQuListActivity.class);
		startActivity(switchXiaoQuIntent);
	}

	@Override
	public void onClick(View v) {
		// Any click on a row cancels the auto-close timer, so the screen stays while the user
		// acts.
		mHandler.removeCallbacks(toMainRunnable);
		switch (v.getId()) {
		case R.id.logout_btn:
			logout();
			break;
		case R.id.unupload_lin:
			toUnLoadActivity();
			break;
		case R.id.update_pwd_btn:
			updatePwd();
			break;
		case R.id.switch_btn:
			switchXiaoQu();
			break;
		case R.id.update_version_btn:
			if(Gloal.updateStatus == 0){
				 // Updates at once only when on wifi and not on 3G; any other network asks for
				 // confirmation first.
				 if (CommonUtil.isWifi(this) && !CommonUtil.is3G(this)) {//仅在wifi条件下直接更新
					 UmengUpdateAgent.forceUpdate(this);
				}else{//非wifi环境先确认
					new AlertDialog.Builder(this).setTitle("提示")
							.setMessage("您当前使用的不是wifi环境，确认下载更新吗？")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							UmengUpdateAgent.forceUpdate(MineActivity.this);
						}
					}).setNegativeButton("取消", null).show();
				}
			}
			else{
				this.showToast("当前版本已是最新版");
			}
			break;
		case R.id.wode_aboutus_btn:
			Intent aboutUsIntent = new Intent(this,AboutUsActivity.class);
			startActivity(aboutUsIntent);
			break;
		default:
			break;
		}
	}

	private void toUnLoadActivity() {
		Intent toUnloadIntent = new Intent(this, UnUpLoadRecordActivity.class);
				startActivity(toUnloadIntent);
	}
	
	
	/**
	 * @Description: 每天第一次进入时加载排班并设置提醒
	 */
	private void PushMsg() {
		   // Loads the schedule once per day of the year, comparing today with the saved value,
		   // which defaults to 0 when absent.
		   int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);// 获取现在是今年的第几天
		   currentDay = TimeUtil.getWeekDayIndex();
		   int sTime = SharedPrefsUtil.getValue(this, SAVETIME, 0);
		   Log.d("UU", "当前时间 : "+day+"保存时间: "+sTime);
		   if(day != sTime){
			   SharedPrefsUtil.putValue(this, SAVETIME, day);
			   loadCurrentData(currentDay);
		   }
	}
	
	/**
	 * @Description: 加载当天排班数据
	 */
	private void loadCurrentData(int day) {
		RequestParams params = new RequestParams();
		params.put(NetRestClient.parameter_days, day + "");
		params.put(NetRestClient.parameter_access_token,
				Gloal.userModle.getLgcode());
		params.put(NetRestClient.parameter_perpage, 300);
		params.put(NetRestClient.parameter_page, "1");

		final CommunityModle curCommunityModle = Gloal.userModle
				.getCurrentCommunity();

		if (curCommunityModle == null) {
			return;
		}

		String communityid = curCommunityModle.getCommunity_id();
		params.put(NetRestClient.parameter_communityid, communityid);
		if (Gloal.userModle.isBaoan()) {
			params.put(NetRestClient.parameter_objectid,
					Gloal.userModle.getStaffid());
		}
		NetRestClient.get(this, NetRestClient.interface_schedulereal, params,
				new MyJsonHttpResponseHendler(this) {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							// The list goes to Paiban_Alarm.Clock only when the response passes
							// isSuccess2 and parsing returns a list; the reminder flag is read
							// fresh from preferences at that moment.
							if (AnalysisUtil.isSuccess2(response)) {
								List<PaiBanModle> mList = AnalysisUtil
										.getPaiBanList(response
												.getJSONArray("data"));
								if (mList != null) {
									Paiban_Alarm.Clock(getApplicationContext(),
											mList,SharedPrefsUtil.getValue(MineActivity.this, PAIBAN_TIPS_SWITCH, true));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
	
}
