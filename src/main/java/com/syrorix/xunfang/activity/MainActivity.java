/*
 * Home screen of a logged-in user: it restores Gloal.userModle from the saved session or sends the
 * user to LoginActivity, picks a layout from the user's role, and sizes a grid of buttons that
 * each open another activity. On API 14 and above it opens the local DataHelper, registers an
 * UpLoadLocRecord receiver and at once uploads this staff member's locally stored records. The
 * same receiver uploads again when asked and the connection flag is set, closes the screen on
 * FINISH_MAIN, and answers IS_EXIST_MAIN with an EXIST_MAIN broadcast. A static ImageCache with a
 * fade-in callback is shared by every user of the class.
 */
package com.syrorix.xunfang.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.trinea.android.common.entity.FailedReason;
import cn.trinea.android.common.service.impl.ImageCache;
import cn.trinea.android.common.service.impl.ImageMemoryCache;
import cn.trinea.android.common.service.impl.RemoveTypeLastUsedTimeFirst;

import com.syrorix.xunfang.db.DataHelper;
import com.syrorix.xunfang.modle.Gloal;
import com.syrorix.xunfang.modle.RecordModle;
import com.syrorix.xunfang.receiver.ConnectionChangeReceiver;
import com.syrorix.xunfang.util.AnalysisUtil;
import com.syrorix.xunfang.util.CommonUtil;
import com.syrorix.xunfang.util.DensityUtil;
import com.syrorix.xunfang.util.NetRestClient;
import com.syrorix.xunfang.util.TimeUtil;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class MainActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Broadcast action this screen listens for to retry uploading stored records.
	 */
	public static final String UPLOAD_LOC_RECORD = "uploadLocRecord";

	/**
	 * Shared by everything that references MainActivity.IMAGE_CACHE; the static block configures
	 * it once, when the class loads.
	 */
	public static final ImageCache IMAGE_CACHE = new ImageCache(128, 512);

	int currentDay = 0;

	DataHelper dbHelper;

	private String SAVETIME = "SaveTime";
	LinearLayout logout_btn, address_list_btn, paiban_btn, xungeng_btn,
			phone_btn, faceback_btn, mine_btn, jingbao_btn, baobiao_btn;

	static {
		ImageMemoryCache.OnImageCallbackListener imageCallBack = new ImageMemoryCache.OnImageCallbackListener() {

			@Override
			public void onPreGet(String imageUrl, View view) {
			}

			@Override
			public void onGetSuccess(String imageUrl, Bitmap loadedImage,
					View view, boolean isInCache) {
				// Freshly loaded images fade in over 2000 ms; images already cached are set
				// without animation.
				if (view != null && loadedImage != null) {
					ImageView imageView = (ImageView) view;
					imageView.setImageBitmap(loadedImage);
					if (!isInCache) {
						imageView.startAnimation(getInAlphaAnimation(2000));
					}
				}
			}

			@Override
			public void onGetNotInCache(String imageUrl, View view) {
				// When an image is not cached yet, the no_pic drawable fills the view until
				// onGetSuccess replaces it.
				if (view != null && view instanceof ImageView) {
					ImageView imageView = (ImageView) view;
					imageView.setImageResource(R.drawable.no_pic);

				}
			}

			@Override
			public void onGetFailed(String imageUrl, Bitmap loadedImage,
					View view, FailedReason failedReason) {
			}
		};

		IMAGE_CACHE.setOnImageCallbackListener(imageCallBack);
		IMAGE_CACHE.setCacheFullRemoveType(new RemoveTypeLastUsedTimeFirst<>());
		// HTTP read timeout in milliseconds: 10 * 1000 = 10 seconds.
		IMAGE_CACHE.setHttpReadTimeOut(10 * 1000);
		IMAGE_CACHE.setOpenWaitingQueue(true);
		IMAGE_CACHE.setValidTime(-1);

	}

	/**
	 * Only acts when no user is in memory: it parses the stored session JSON, logs out if parsing
	 * fails, and opens LoginActivity if nothing is stored. onCreate checks Gloal.userModle again
	 * afterwards to decide whether to continue.
	 */
	private void isLogin() {
		if (Gloal.userModle == null) {
			String jsonString = preferences.getString(
					NetRestClient.location_session_json, "");
			if (jsonString != null && !"".equals(jsonString)) {
				try {
					Gloal.userModle = AnalysisUtil.analysUser(jsonString,
							preferences);
				} catch (JSONException e) {
					e.printStackTrace();
					logout();
				}
			} else {
				Intent loginIntent = new Intent(MainActivity.this,
						LoginActivity.class);
				startActivity(loginIntent);
				finish();
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Builds a record from a string of exactly four "&"-separated fields, in the order community
	 * id, point id, point name, position, and stamps it with the current user's staff id and the
	 * current time. Example: "a&b&c&d" fills all four fields, while "a&b&c" returns null. It reads
	 * Gloal.userModle, so it needs a logged-in user.
	 */
	private RecordModle strToRecordModle(String str) {
		RecordModle modle = new RecordModle();
		String[] values = str.split("&");
		if (values.length == 4) {

			modle.setCommunityid(values[0]);
			modle.setXgPointID(values[1]);
			modle.setxGPointName(values[2]);
			modle.setPosition(values[3]);
			modle.setUserId(Gloal.userModle.getStaffid());
			modle.setXgtime(TimeUtil.longHourSdf.format(new Date()));

		} else {
			modle = null;
		}

		return modle;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isLogin();
		// After this early return no layout, timer or receiver has been set up, which is why
		// onDestroy checks each for null.
		if (Gloal.userModle == null) {
			// 没有可用的登录信息
			return;
		}
		// Only a baoan user who is not a boss gets the baoan layout; bosses and non-baoan users
		// share the lingdao layout.
		if (Gloal.userModle.isBaoan()) {
			if (Gloal.userModle.isBoss()) {
				setContentView(R.layout.activity_main_lingdao);
			} else {
				setContentView(R.layout.activity_main_baoan);
			}
		} else {
			setContentView(R.layout.activity_main_lingdao);
		}

		// The Timer has to exist before onBackPressed schedules its reset task.
		timer = new Timer();
		setHeadTitle(getResources().getString(R.string.app_name));
		initView();

		initListener();

		// The database, the receiver and the first upload are created only on API 14 and above;
		// below that dbHelper and uploadRecord stay null.
		if (Build.VERSION.SDK_INT >= 14) {
			dbHelper = new DataHelper(this);
			uploadRecord = new UpLoadLocRecord();
			IntentFilter filter = new IntentFilter();
			filter.addAction(UPLOAD_LOC_RECORD);
			filter.addAction(Gloal.FINISH_MAIN);
			filter.addAction(Gloal.IS_EXIST_MAIN);
			registerReceiver(uploadRecord, filter);
			upLoadLocRecord();
		}

	}

	private void initView() {

		paiban_btn = (LinearLayout) findViewById(R.id.paiban_btn);
		xungeng_btn = (LinearLayout) findViewById(R.id.xungeng_btn);
		phone_btn = (LinearLayout) findViewById(R.id.phone_btn);
		faceback_btn = (LinearLayout) findViewById(R.id.faceback_btn);
		mine_btn = (LinearLayout) findViewById(R.id.mine_btn);
		logout_btn = (LinearLayout) findViewById(R.id.logout_btn);
		jingbao_btn = (LinearLayout) findViewById(R.id.jingbao_btn);
		baobiao_btn = (LinearLayout) findViewById(R.id.baobiao_btn);
		address_list_btn = (LinearLayout) findViewById(R.id.address_list_btn);

		DisplayMetrics dm = DensityUtil.getDisplay(this);

		// Two buttons per row after 40 dp of margin, with a 33:21 width-to-height ratio. Example:
		// 1080 px wide at density 3 gives 40 dp = 120 px, so width (1080 - 120) / 2 = 480 and
		// height 480 * 21 / 33 = 305 after integer division.
		int btn_w = (dm.widthPixels - DensityUtil.dip2px(this, 40)) / 2;
		int btn_h = btn_w * 21 / 33;

		paiban_btn.getLayoutParams().width = btn_w;
		paiban_btn.getLayoutParams().height = btn_h;

		xungeng_btn.getLayoutParams().width = btn_w;
		xungeng_btn.getLayoutParams().height = btn_h;

		phone_btn.getLayoutParams().width = btn_w;
		phone_btn.getLayoutParams().height = btn_h;

		faceback_btn.getLayoutParams().width = btn_w;
		faceback_btn.getLayoutParams().height = btn_h;

		mine_btn.getLayoutParams().width = btn_w;
		mine_btn.getLayoutParams().height = btn_h;

		logout_btn.getLayoutParams().width = btn_w;
		logout_btn.getLayoutParams().height = btn_h;

		jingbao_btn.getLayoutParams().width = btn_w;
		jingbao_btn.getLayoutParams().height = btn_h;

		baobiao_btn.getLayoutParams().width = btn_w;
		baobiao_btn.getLayoutParams().height = btn_h;

		address_list_btn.getLayoutParams().width = btn_w;
		address_list_btn.getLayoutParams().height = btn_h;

		// lingdao_lin is looked up here but is not used anywhere else in this class.
		lingdao_lin = (LinearLayout) findViewById(R.id.lingdao_lin);

	}

	protected void onDestroy() {
		// Each release is guarded, because onCreate may have returned before creating these
		// objects or skipped them below API 14.
		if (uploadRecord != null) {
			unregisterReceiver(uploadRecord);
		}
		if (dbHelper != null) {
			dbHelper.close();
		}
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	};

	private void initListener() {
		paiban_btn.setOnClickListener(this);
		xungeng_btn.setOnClickListener(this);
		phone_btn.setOnClickListener(this);
		faceback_btn.setOnClickListener(this);
		mine_btn.setOnClickListener(this);
		logout_btn.setOnClickListener(this);
		baobiao_btn.setOnClickListener(this);
		jingbao_btn.setOnClickListener(this);
		address_list_btn.setOnClickListener(this);
	}

	/**
	 * 连续点击退出程序
	 */
	private boolean isExit = false;

	private Timer timer = null;
	private TimerTask timeTask = null;

	private LinearLayout lingdao_lin;

	UpLoadLocRecord uploadRecord;

	@Override
	public void onBackPressed() {

		// A second back press within 2000 ms of the first finishes the activity; the first press
		// only shows a toast and arms the flag.
		if (isExit) {
			finish();
		} else {
			isExit = true;
			Toast.makeText(this,
					getResources().getString(R.string.press_again_exit),
					Toast.LENGTH_SHORT).show();
			// The task runs on the Timer's own thread and only clears the flag, so the next press
			// needs a new double press.
			timeTask = new TimerTask() {

				@Override
				public void run() {

					isExit = false;

				}

			};
			timer.schedule(timeTask, 2000);
		}
	}

	/**
	 * Writing an empty session string makes LoginActivity and isLogin both treat the user as
	 * logged out on the next start; commit writes it synchronously before the login screen opens.
	 */
	private void logout() {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(NetRestClient.location_session_json, "");
		edit.commit();
		Gloal.userModle = null;
		Intent loginIntent = new Intent(this, LoginActivity.class);
		startActivity(loginIntent);
		finish();

	}

	private void commonPhone() {
		Intent phoneIntent = new Intent(this, CommonPhoneActivity.class);
		startActivity(phoneIntent);
	}

	private void faceBack() {
		Intent faceBackIntent = new Intent(this, FeedBackActivity.class);
		startActivity(faceBackIntent);
	}

	private void paiban() {
		Intent paibanIntent = new Intent(this, PaibanActivity.class);
		startActivity(paibanIntent);
	}

	private void xungeng() {
		Intent paibanIntent = new Intent(this, MineRecordActivity.class);
		startActivity(paibanIntent);
	}

	private void baobiao() {
		Intent paibanIntent = new Intent(this, BaobiaoActivity.class);
		startActivity(paibanIntent);
	}

	private void mine() {
		Intent mineIntent = new Intent(this, MineActivity.class);
		startActivity(mineIntent);
	}

	private void jingbao() {
		Intent jingbaoIntent = new Intent(this, AlarmActivity.class);
		// AlarmActivity receives "from" = "fromMain" so it can tell this entry point apart from
		// others.
		jingbaoIntent.putExtra("from", "fromMain");
		startActivity(jingbaoIntent);
	}

	private void addressList() {
		Intent addressListIntent = new Intent(this, AddressListActivity.class);
		startActivity(addressListIntent);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.paiban_btn:
			paiban();
			break;
		case R.id.xungeng_btn:
			xungeng();
			break;
		case R.id.phone_btn:
			commonPhone();
			break;
		case R.id.faceback_btn:
			faceBack();
			break;
		case R.id.address_list_btn:
			addressList();
			break;
		case R.id.jingbao_btn:
			jingbao();
			break;

		case R.id.mine_btn:
			mine();
			break;
		case R.id.logout_btn:
			logout();
			break;
		case R.id.baobiao_btn:
			baobiao();
			break;
		default:
			break;
		}

	}

	class UpLoadLocRecord extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Upload requests are ignored while ConnectionChangeReceiver.connectionFla is false;
			// the record stays in the database for a later broadcast.
			if (UPLOAD_LOC_RECORD.equals(action)
					&& ConnectionChangeReceiver.connectionFla) {
				upLoadLocRecord();
			} else if (Gloal.FINISH_MAIN.equals(action)) {
				finish();
			} else if (Gloal.IS_EXIST_MAIN.equals(action)) {
				// 回应主页面存在的查询
				Intent existIntent = new Intent(Gloal.EXIST_MAIN);
				sendBroadcast(existIntent);
			}
		}

	}

	/**
	 * 读取本地数据库上传数据
	 */
	private void upLoadLocRecord() {

		// Selects the current staff member's stored records and passes them, with dbHelper, to
		// CommonUtil.uploadRecord. It is called even for an empty list; the toast appears only
		// when there is at least one record.
		List<RecordModle> list = dbHelper.record_select(Gloal.userModle
				.getStaffid());
		if (list.size() > 0) {
			showToast("本地记录已自动提交");
		}
		CommonUtil.uploadRecord(this, list, false, false, false, dbHelper);

	}

	/**
	 * 显示一个简单图片的渐变动画,就是从0渐变到1透明度.
	 * 
	 * @param durationMillis
	 *            变化的时间
	 */
	public static AlphaAnimation getInAlphaAnimation(long durationMillis) {
		// Opacity goes from 0 (invisible) to 1 (opaque) over durationMillis; a fresh object is
		// returned on every call, so callers never share one animation.
		AlphaAnimation inAlphaAnimation = new AlphaAnimation(0, 1);
		inAlphaAnimation.setDuration(durationMillis);
		return inAlphaAnimation;
	}
}
