/*
 * Lets the logged-in user change their password in two steps. First an SMS code is requested for
 * the mobile number held in Gloal.userModle, and the code the user types is checked by the server.
 * On success check_lin is swapped for update_lin, where the old and new passwords are validated
 * locally and then posted as JSON. Every request carries the user's lgcode as the access token,
 * and the handler callbacks switch views, show toasts, start a 60-second resend countdown, or save
 * the new password and finish. The Timer field is shared by daoJiShi, which replaces it, and
 * onDestroy, which cancels it.
 */
package com.syrorix.xunfang.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.syrorix.xunfang.modle.Gloal;
import com.syrorix.xunfang.util.AnalysisUtil;
import com.syrorix.xunfang.util.CommonUtil;
import com.syrorix.xunfang.util.MyJsonHttpResponseHendler;
import com.syrorix.xunfang.util.NetRestClient;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePwdActivity extends BaseActivity implements View.OnClickListener {

	EditText input_checkCode, input_newspwd, input_newspwd_again, input_oldpwd;
	LinearLayout get_code_btn, done_btn, vcode_btn;
	LinearLayout update_lin, check_lin;
	TextView bind_tishi, timeText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_pwd);
		setHeadTitle(getResources().getString(R.string.main_update_pwd));
		setBackOnclickListener();
		initView();
		initListener();
	}

	/**
	 * The whole string must be 5 to 17 ASCII letters or digits: "abc12" matches, while "abc1" (4
	 * characters) and "abc_12" (underscore) do not. The pattern is compiled again on every call.
	 */
	public boolean isPwd(String pwd) {
		String regex = "^[A-Za-z0-9]{5,17}$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(pwd);
		return matcher.matches();
	}

	private void initListener() {
		get_code_btn.setOnClickListener(this);
		done_btn.setOnClickListener(this);
		vcode_btn.setOnClickListener(this);
	}

	private void initView() {
		input_checkCode = (EditText) findViewById(R.id.input_checkCode);
		get_code_btn = (LinearLayout) findViewById(R.id.get_code_btn);

		input_newspwd_again = (EditText) findViewById(R.id.input_newspwd_again);
		input_newspwd = (EditText) findViewById(R.id.input_newspwd);

		input_oldpwd = (EditText) findViewById(R.id.input_oldpwd);
		done_btn = (LinearLayout) findViewById(R.id.done_btn);
		update_lin = (LinearLayout) findViewById(R.id.update_lin);
		check_lin = (LinearLayout) findViewById(R.id.check_lin);
		vcode_btn = (LinearLayout) findViewById(R.id.vcode_btn);
		bind_tishi = (TextView) findViewById(R.id.bind_tishi);
		timeText = (TextView) findViewById(R.id.timeText);
		// the user may have no bound mobile number
		String mobile = Gloal.userModle.getMobile();
		// String.replace throws on a null replacement, so a missing mobile number is swapped for
		// "" and the "#phone#" placeholder simply disappears.
		bind_tishi.setText(getResources().getString(R.string.update_bind_tishi)
				.replace("#phone#", mobile != null ? mobile : ""));

	}

	/**
	 * Checks run in a fixed order and only the first failure gives a toast; true is returned only
	 * when all of them pass. The old password is only checked for being non-empty, and the
	 * confirmation must equal the new password exactly, case included.
	 */
	private boolean checkInput() {
		boolean result = false;
		String newsStr = input_newspwd.getText().toString();
		String newsStr2 = input_newspwd_again.getText().toString();
		String oldpwd = input_oldpwd.getText().toString();
		if (!notNull(oldpwd)) {
			showToast(getResources().getString(R.string.update_input_oldpwd));
		} else if (!notNull(newsStr)) {
			showToast(getResources().getString(R.string.update_input_newspwd));
		} else if (!isPwd(newsStr)) {
			showToast("请输入6-16字符密码");
		} else if (!newsStr.equals(newsStr2)) {
			showToast(getResources().getString(R.string.update_input_again_error));
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Returns false for null or "" only; a string of spaces counts as filled in.
	 */
	private boolean notNull(String value) {
		boolean result = true;
		if (value == null || "".equals(value)) {
			result = false;
		}
		return result;
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.get_code_btn:
			getCode();
			break;
		case R.id.vcode_btn:
			vCode();
			break;
		case R.id.done_btn:
			// done can throw JSONException while building the request body; it is caught and
			// printed here, so the tap has no visible effect.
			try {
				done();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Called only from the code-verification success callback, so the password form stays hidden
	 * until the server accepts the SMS code.
	 */
	private void showUpdatePwdView() {
		check_lin.setVisibility(View.GONE);
		update_lin.setVisibility(View.VISIBLE);
	}

	/**
	 * Sends the stored mobile number, the typed code and the token to interface_getVCode; an
	 * "error" value of "0" in the reply means the code was accepted.
	 */
	private void vCode() {
		String codeStr = input_checkCode.getText().toString();
		if (!CommonUtil.notNull(codeStr)) {
			showToast(getResources().getString(R.string.update_input_vcode));
		} else {
			String mobileNumber = Gloal.userModle.getMobile();
			RequestParams params = new RequestParams();
			params.add(NetRestClient.parameter_mobile, mobileNumber);
			params.add(NetRestClient.parameter_code, codeStr);
			params.add(NetRestClient.parameter_access_token,
					Gloal.userModle.getLgcode());
			MyJsonHttpResponseHendler handler = new MyJsonHttpResponseHendler(
					this) {
				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString,
							throwable);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					try {
						// A reply without an "error" key throws here, which skips both branches,
						// leaves the view unchanged, and still reaches the super call below.
						String errorCode = response.getString("error");
						if ("0".equals(errorCode)) {
							showUpdatePwdView();
						} else {
							showToast(getResources().getString(
									R.string.update_codeinput_error));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					super.onSuccess(statusCode, headers, response);
				}

			};
			NetRestClient.get(this, NetRestClient.interface_getVCode, params,
					handler);
		}
	}

	private void getCode() {

		String mobileNumber = Gloal.userModle.getMobile();
		// With no bound mobile number no request is sent; the user only sees the unbound-mobile
		// toast.
		if (mobileNumber != null) {
			RequestParams params = new RequestParams();
			params.add(NetRestClient.parameter_mobile, mobileNumber);
			params.add(NetRestClient.parameter_access_token,
					Gloal.userModle.getLgcode());
			MyJsonHttpResponseHendler handler = new MyJsonHttpResponseHendler(
					this) {
				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString,
							throwable);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					try {
						String errorCode = response.getString("error");
						if ("0".equals(errorCode)) {
							showToast(getResources().getString(
									R.string.update_send_success));
							// The countdown is started and the button disabled together; daoJiShi
							// turns the button back on when the count reaches zero.
							daoJiShi();
							get_code_btn.setEnabled(false);
						} else {
							showToast(getResources().getString(
									R.string.update_send_fail));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					super.onSuccess(statusCode, headers, response);
				}

			};
			NetRestClient.get(this, NetRestClient.interface_getSmsCode, params,
					handler);
		} else {
			showToast(getResources().getString(R.string.unband_moblie));
		}
	}

	/**
	 * The token travels in the query string while the passwords go in the JSON body, giving
	 * "<changepasswd path>?<token name>=<lgcode>".
	 */
	private static String buildUpdatePwdUrl() {
		StringBuffer sb = new StringBuffer();
		sb.append(NetRestClient.interface_user_changepasswd + "?");
		sb.append(NetRestClient.parameter_access_token + "="
				+ Gloal.userModle.getLgcode());
		return sb.toString();
	}

	private void done() throws JSONException {
		if (checkInput()) {
			String newsStr = input_newspwd.getText().toString();
			String newsStr2 = input_newspwd_again.getText().toString();
			String oldpwd = input_oldpwd.getText().toString();
			JSONObject updatePwdJson = new JSONObject();
			updatePwdJson.put("oldpwd", oldpwd);
			updatePwdJson.put("newpwd", newsStr);
			// The dialog is shown before the request, and each of the two callbacks dismisses it
			// first.
			showLoadDiaLog(getResources().getString(R.string.dialogs_loading));
			MyJsonHttpResponseHendler handler = new MyJsonHttpResponseHendler(this) {
				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					disMissLoadDiaLog();
					super.onFailure(statusCode, headers, responseString,
							throwable);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					disMissLoadDiaLog();
					try {
						if (AnalysisUtil.isSuccess2(response)) {
							showToast(response.getString("message"));
							// The stored session JSON ("" if none is saved) and the new password
							// are both handed to CommonUtil.savePwd before the activity closes.
							String jsonString = preferences.getString(
									NetRestClient.location_session_json, "");
							CommonUtil.savePwd(preferences, input_newspwd.getText()
									.toString(), jsonString);
							finish();
						} else {
							showToast(response.getString("message"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					super.onSuccess(statusCode, headers, response);

				}

			};

			NetRestClient.postJson(this, buildUpdatePwdUrl(),
					updatePwdJson.toString(), handler);

		}
	}

	/**
	 * Seconds left in the resend countdown; it is only changed inside the UI-thread runnable.
	 */
	int recLen;
	Timer timer;

	/**
	 * Any running timer is cancelled first so that only one countdown ticks. Ticks start after
	 * 1000 ms and repeat every 1000 ms, and each is posted to the UI thread because it updates
	 * views. Starting from 60, the first tick shows 59; after 60 ticks recLen is 0, the timer
	 * stops, the plain resend label returns and get_code_btn is enabled again.
	 */
	private void daoJiShi() {
		recLen = 60;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() { // UI thread
					@Override
					public void run() {
						recLen--;
						timeText.setText(recLen
								+ "秒后"
								+ getResources().getString(
										R.string.update_reSend));
						if (recLen < 1) {
							timer.cancel();
							timeText.setText(getResources().getString(
									R.string.update_reSend));
							get_code_btn.setEnabled(true);
						}
					}
				});
			}
		}, 1000, 1000);
	}

	/**
	 * Stops the countdown so that no further ticks touch the views once the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}
}
