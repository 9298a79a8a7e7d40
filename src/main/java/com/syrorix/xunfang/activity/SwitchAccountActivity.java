/*
 * Shows the account screen for the logged-in user and can first log in again with the saved
 * account and password before showing it. onCreate picks either autoLogin or showView. A
 * successful login rebuilds the global user, saves the response as the session and then calls
 * showView. Any failed step calls logout. The finish_type field decides whether finish() opens
 * MainActivity or not: logout() sets it so that only LoginActivity is opened. The 10-second timer
 * and the back button both end in finish().
 */
package com.syrorix.xunfang.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.syrorix.xunfang.modle.Gloal;
import com.syrorix.xunfang.modle.UserModle;
import com.syrorix.xunfang.receiver.ConnectionChangeReceiver;
import com.syrorix.xunfang.util.AnalysisUtil;
import com.syrorix.xunfang.util.MyJsonHttpResponseHendler;
import com.syrorix.xunfang.util.NetRestClient;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SwitchAccountActivity extends BaseActivity implements View.OnClickListener {
	LinearLayout logout_button;
	TextView right_btn_text;
	RelativeLayout back_btn;
	ImageView headimg;
	String login_type;
	/**
	 * Posted by showView and removed in finish() and logout(), so the timer never fires after the
	 * screen has closed.
	 */
	Runnable toMainRunnable = new Runnable() {
		public void run() {
			toMain();
		}
	};
	String finish_type = "normal";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		login_type = getIntent().getStringExtra("login_type");

		// Auto-login runs only when both the connection flag is set and the caller passed
		// "login_auto"; otherwise the saved user is shown without a server check.
		if (ConnectionChangeReceiver.connectionFla && "login_auto".equals(login_type)) {
			autoLogin();

		} else {
			showView();
		}
	}

	private void showView() {

		setContentView(R.layout.activity_switch_account);

		initView();
		initListener();
		// Gloal.userModle must be set by now, either already or by autoLogin's success path.
		MainActivity.IMAGE_CACHE.get(NetRestClient.buildImgUrl(Gloal.userModle.getPic()), headimg);
		// Go on to the main screen automatically after 10 seconds
		mHandler.postDelayed(toMainRunnable, 10 * 1000);
	}

	private void autoLogin() {
		setContentView(R.layout.include_loading);
		// Started from outside the app's screens, the user is read from the saved session
		if (Gloal.userModle == null) {
			try {
				Gloal.userModle = AnalysisUtil.analysUser(preferences.getString(NetRestClient.location_session_json, ""), preferences);
			} catch (JSONException e) {
				logout();
				return;
			}
		}

		final UserModle user = Gloal.userModle;
		String userNameStr = user.getAccount();
		String pwdStr = user.getPwd();
		RequestParams parms = new RequestParams();
		parms.put(NetRestClient.parameter_Account, userNameStr);
		parms.put(NetRestClient.parameter_Passwords, pwdStr);

		showLoadDiaLog(getResources().getString(R.string.dialogs_logining));
		NetRestClient.post(NetRestClient.interface_login, parms, new MyJsonHttpResponseHendler(this) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

				try {
					disMissLoadDiaLog();
					String status = response.getString("status");
					if ("1".equals(status)) {
						JSONObject data = response.getJSONObject("data");
						// The password is written back into the response data before parsing, so
						// the rebuilt user and the saved session both keep the password that the
						// next auto-login posts.
						data.put("pwd",user.getPwd());
						Gloal.userModle = AnalysisUtil.analysUser(data.toString(), preferences);
						if (Gloal.userModle != null) {
							// Only a non-null parsed user saves the session and shows the screen;
							// a null user leaves the loading layout in place.
							response.getString("message");
							SharedPreferences.Editor edit = preferences.edit();
							edit.putString(NetRestClient.location_session_json, data.toString());
							edit.commit();
							showView();
						}
					} else {
						// Any status other than "1" clears the session, the same as a network
						// failure.
						logout();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
				logout();
				super.onFailure(statusCode, headers, responseBody, e);
			}
		});

	}

	private void toMain() {
		// Goes through the overridden finish(), which opens MainActivity.
		finish();
	}

	@Override
	public void finish() {

		// Unless logging out, return to the main screen
		if (!"logout".equals(finish_type)) {
			mHandler.removeCallbacks(toMainRunnable);
			Intent toMain = new Intent(this, MainActivity.class);
			startActivity(toMain);
		}

		super.finish();
	}

	private void initListener() {
		logout_button.setOnClickListener(this);
		back_btn.setOnClickListener(this);
	}

	private void initView() {
		headimg = (ImageView) findViewById(R.id.headimg);
		logout_button = (LinearLayout) findViewById(R.id.logout_button);
		logout_button.setVisibility(View.VISIBLE);
		right_btn_text = (TextView) findViewById(R.id.right_btn_text);
		right_btn_text.setText(getResources().getString(R.string.switch_btn));
		back_btn = (RelativeLayout) findViewById(R.id.back_btn);
		back_btn.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.logout_button:
			logout();
			break;
		case R.id.back_btn:
			finish();
			break;
		}
	}

	private void logout() {
		// This must be set before finish() below runs, or finish() would also start MainActivity.
		finish_type = "logout";
		mHandler.removeCallbacks(toMainRunnable);
		SharedPreferences.Editor edit = preferences.edit();
		// Overwrites the stored session, so a later autoLogin that finds no global user cannot
		// rebuild it from this value.
		edit.putString(NetRestClient.location_session_json, "");
		edit.commit();
		Intent loginIntent = new Intent(this, LoginActivity.class);
		startActivity(loginIntent);
		finish();
	}
}
