/*
 * Shows the login form, or skips it when a saved session can be restored, and in either case opens
 * MineActivity with a login_type extra saying how the user got in. onCreate first sets up the
 * Umeng update check and push registration and copies their results into Gloal. It then tries to
 * rebuild Gloal.userModle from the session JSON kept in preferences. A manual login posts the
 * account, password and device token, and on success stores the returned user data back into
 * preferences.
 */
package com.syrorix.xunfang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.loopj.android.http.RequestParams;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.syrorix.xunfang.modle.Gloal;
import com.syrorix.xunfang.util.AnalysisUtil;
import com.syrorix.xunfang.util.CommonUtil;
import com.syrorix.xunfang.util.MyJsonHttpResponseHendler;
import com.syrorix.xunfang.util.NetRestClient;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Key of the Intent extra that toMain sets; its value is one of the two type_ constants below.
	 */
	public static final String login_type = "login_type";
	public static final String type_normal_login = "login_type";
	public static final String type_auto_login = "login_auto";

	int requestCode = 100;

	EditText name_input, pwd_input;
	LinearLayout login_button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The update and push setup runs before the session check, so it also happens on the
		// auto-login path that returns early.
		UmengUpdateAgent.setUpdateCheckConfig(false);

		PushAgent mPushAgent = PushAgent.getInstance(this);
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		mPushAgent.enable(new IUmengRegisterCallback() {

			@Override
			public void onRegistered(String registrationId) {
				// Runs when push registration finishes and overwrites the token read synchronously
				// further down, so a later manual login sends the newest id.
				Gloal.device_token = UmengRegistrar.getRegistrationId(LoginActivity.this);
			}
		});
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

			@Override
			public void onUpdateReturned(int statusCode,
					UpdateResponse updateInfo) {
				Gloal.updateStatus = statusCode;
				Gloal.updateInfo = updateInfo;
			}
		});
		UmengUpdateAgent.update(this);

		// Reads whatever registration id is available right now; the callback above replaces it if
		// registration completes later.
		Gloal.device_token = UmengRegistrar.getRegistrationId(this);

		String jsonString = preferences.getString(
				NetRestClient.location_session_json, "");
		// An empty string is the "no session" marker, the same value MainActivity.logout writes.
		if (jsonString != null && !"".equals(jsonString)) {
			try {
				Gloal.userModle = AnalysisUtil.analysUser(jsonString,
						preferences);
				if (Gloal.userModle != null) {
					// Returning here skips setContentView, so a restored session never inflates
					// the login layout.
					toMain(type_auto_login);
					return;
				}
			} catch (JSONException e) {
				setContentView(R.layout.activity_login);
				initView();
				initListener();
			}
		}

		setContentView(R.layout.activity_login);
		initView();
		initListener();

	}

	private void initView() {
		name_input = (EditText) findViewById(R.id.name_input);
		pwd_input = (EditText) findViewById(R.id.pwd_input);

		login_button = (LinearLayout) findViewById(R.id.login_button);
	}

	private void initListener() {
		login_button.setOnClickListener(this);
	}

	/**
	 * Validates both fields and stops at the first empty one with its own toast, so no request is
	 * sent with a blank account or password.
	 */
	private void login() {
		String userNameStr = name_input.getText().toString();
		String pwdStr = pwd_input.getText().toString();

		if (userNameStr == null || "".equals(userNameStr)) {
			showToast(getResources().getString(R.string.hint_username_notnull));
			return;
		}
		if (pwdStr == null || "".equals(pwdStr)) {
			showToast(getResources().getString(R.string.hint_pwd_notnull));
			return;
		}

		RequestParams parms = new RequestParams();
		parms.put(NetRestClient.parameter_Account, userNameStr);
		parms.put(NetRestClient.parameter_Passwords, pwdStr);
		// The device token goes along with the credentials; it holds whatever onCreate or the push
		// callback last stored.
		parms.put(NetRestClient.parameter_device_token, Gloal.device_token);
		showLoadDiaLog(getResources().getString(R.string.dialogs_logining));
		NetRestClient.post(NetRestClient.interface_login, parms,
				new MyJsonHttpResponseHendler(this) {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							// The dialog is dismissed before any JSON is read, so a parse failure
							// further on cannot leave it showing.
							disMissLoadDiaLog();
							String status = response.getString("status");
							// Only status "1" counts as success; every other value is treated as a
							// rejection and its message is shown.
							if ("1".equals(status)) {
								JSONObject data = response
										.getJSONObject("data");
								// The typed password is added to the returned user JSON before it
								// is parsed and saved, so the stored session JSON carries it for
								// the next auto-login.
								data.put("pwd", pwd_input.getText().toString());
								Gloal.userModle = AnalysisUtil.analysUser(data
										.toString(), preferences);

								// If analysUser returns null, no toast is shown and the form stays
								// open.
								if (Gloal.userModle != null) {

									String message = response
											.getString("message");
									showToast(message);

									CommonUtil
											.savePwd(preferences, pwd_input
													.getText().toString(),
													data.toString());
									toMain(type_normal_login);

								}

							} else {
								String errorMsg = response.getString("message");
								showToast(errorMsg);
								// A rejected login clears only the password field and leaves the
								// account name for another try.
								pwd_input.setText("");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseBody, Throwable error) {
						disMissLoadDiaLog();
						super.onFailure(statusCode, headers, responseBody,
								error);
					}
				});

	}

	private void toMain(String type) {
		// Both the normal and the auto path land on MineActivity; the extra is the only thing that
		// tells them apart.
		Intent toMain = new Intent(LoginActivity.this, MineActivity.class);
		toMain.putExtra(login_type, type);
		startActivity(toMain);
		finish(false);

	}

	@Override
	public void onClick(View v) {
		// Only the login button is registered in initListener, so the default branch is never
		// reached by the shown listeners.
		switch (v.getId()) {
		case R.id.login_button:
			login();
			break;

		default:
			break;
		}
	}

}
