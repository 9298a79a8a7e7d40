/*
 * Helpers shared by the screens: text checks, saving the password into the stored session, phone
 * calls, list setup, network type and the upload of patrol punches. uploadRecord posts each punch
 * separately and counts the answers in a shared array. It acts on the outcome only when the last
 * answer arrives, so the dialog, toast and finish happen once per call.
 */
package com.syrorix.xunfang.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.syrorix.xunfang.activity.BaseActivity;
import com.syrorix.xunfang.db.DataHelper;
import com.syrorix.xunfang.modle.Gloal;
import com.syrorix.xunfang.modle.RecordModle;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtil {

	/** Separates the card type "T" from the card's text in what CardManager.load answers. */
	public static final String regx = "@@";

	/** False for null, blank, and the text "null". */
	public static boolean notNull(String value) {
		// The "null" check is made on the untrimmed text.
		return value != null && !"".equals(value.trim()) && !"null".equals(value);
	}

	/** Saves the session JSON with the new password, for the auto log-in. */
	public static void savePwd(SharedPreferences preferences, String pwd, String sessionJson) throws JSONException {
		// Throws before anything is saved when sessionJson is not a JSON object.
		JSONObject session = new JSONObject(sessionJson);
		session.put("pwd", pwd);
		// commit writes at once, before the in-memory user is updated below.
		preferences.edit().putString(NetRestClient.location_session_json, session.toString()).commit();
		if (Gloal.userModle != null) {
			Gloal.userModle.setPwd(pwd);
		}
	}

	public static void callPhone(Context context, String number) {
		// ACTION_CALL dials directly instead of opening the dialer, and needs the call permission.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
		// Needed when the context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Pull down to reload the first page; pull up is turned on once a page says there is more. */
	public static void initListView(PullToRefreshListView listView, Context context) {
		// At first only the start end can be pulled; the end labels are set ahead for when pulling
		// up is turned on.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新");
		listView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载更多");
		listView.getLoadingLayoutProxy().setRefreshingLabel("正在加载...");
		listView.getLoadingLayoutProxy().setReleaseLabel("松开加载");
	}

	public static boolean isWifi(Context context) {
		return isNetworkType(context, ConnectivityManager.TYPE_WIFI);
	}

	public static boolean is3G(Context context) {
		// True on any mobile data connection, whatever its generation.
		return isNetworkType(context, ConnectivityManager.TYPE_MOBILE);
	}

	private static boolean isNetworkType(Context context, int type) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == type;
	}

	/**
	 * Sends each punch to the server. A kept punch (one with its xg_record id) that the server
	 * takes is deleted from xg_record. With keepOnFail, a punch that is not taken is kept in
	 * xg_record (inserted, or updated when it is kept already). Gloal.UPDATE_LOC_RECORD is
	 * broadcast when xg_record changes. With showProgress the screen shows the loading dialog and a
	 * toast of the outcome; with finishWhenDone it closes once every punch is answered.
	 */
	public static void uploadRecord(final Context context, final List<RecordModle> list,
			final boolean showProgress, final boolean finishWhenDone, final boolean keepOnFail,
			final DataHelper dataHelper) {
		// Returns before the dialog is shown, so an empty list neither shows progress nor closes
		// the screen.
		if (list.size() == 0) {
			return;
		}
		if (showProgress) {
			((BaseActivity) context).showLoadDiaLog("正在上传...");
		}
		// An array, so the anonymous handlers can change the counts: index 0 counts answers, index
		// 1 counts failures.
		final int[] answered = new int[2]; // answered, failed
		for (final RecordModle modle : list) {
			RequestParams params = new RequestParams();
			params.put(NetRestClient.parameter_access_token, Gloal.userModle.getLgcode());
			params.put(NetRestClient.parameter_communityid, modle.getCommunityid());
			params.put(NetRestClient.parameter_xgpointid, modle.getXgPointID());
			params.put(NetRestClient.parameter_xgpointname, modle.getxGPointName());
			params.put(NetRestClient.parameter_position, modle.getPosition());
			params.put(NetRestClient.parameter_xgtime, modle.getXgtime());
			params.put(NetRestClient.parameter_isok, modle.getIsok());
			params.put(NetRestClient.parameter_statename, modle.getStateName());
			params.put(NetRestClient.parameter_remark, modle.getRemark());
			if (notNull(modle.getPicBase64())) { // a punch may have no photo
				params.put(NetRestClient.parameter_pic, modle.getPicBase64());
			}
			NetRestClient.post(NetRestClient.interface_xglog_add, params, new MyJsonHttpResponseHendler(context) {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					// The status is read with optString, so an answer without one counts as a
					// failure.
					boolean success = "1".equals(response.optString("status"));
					// A punch with no xg_record id was never stored, so there is nothing to
					// delete.
					if (success && notNull(modle.getId())) {
						dataHelper.record_delete(modle.getId());
						context.sendBroadcast(new Intent(Gloal.UPDATE_LOC_RECORD));
					}
					answer(success);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					answer(false);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					answer(false);
				}

				private void answer(boolean success) {
					if (!success && keepOnFail) {
						if (notNull(modle.getId())) {
							dataHelper.record_update(modle);
						} else {
							// The id from record_insert is stored on the model, so a later failure
							// of the same object updates that row instead of adding another.
							modle.setId(String.valueOf(dataHelper.record_insert(modle)));
						}
						context.sendBroadcast(new Intent(Gloal.UPDATE_LOC_RECORD));
					}
					answered[0]++;
					if (!success) {
						answered[1]++;
					}
					// Example: with three punches and one failure, the first two answers return
					// here, and the third shows the failure toast.
					if (answered[0] < list.size()) {
						return;
					}
					if (showProgress) {
						((BaseActivity) context).disMissLoadDiaLog();
						Toast.makeText(context, answered[1] == 0 ? "上传成功" : "上传失败，记录已保存在本地",
								Toast.LENGTH_SHORT).show();
					}
					// The context must be an Activity when finishWhenDone is set, and a
					// BaseActivity when showProgress is set.
					if (finishWhenDone) {
						((Activity) context).finish();
					}
				}
			});
		}
	}
}
