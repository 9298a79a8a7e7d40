/*
 * Sends the trimmed text of the feedback box to the server, with the user's lgcode as access
 * token. Blank text is stopped before any request. The server's "message" is always shown, and the
 * screen closes only when AnalysisUtil.isSuccess2 sees status "1".
 */
package com.syrorix.xunfang.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;
import com.syrorix.xunfang.modle.Gloal;
import com.syrorix.xunfang.util.AnalysisUtil;
import com.syrorix.xunfang.util.CommonUtil;
import com.syrorix.xunfang.util.MyJsonHttpResponseHendler;
import com.syrorix.xunfang.util.NetRestClient;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈
 */
public class FeedBackActivity extends BaseActivity implements View.OnClickListener {

	EditText feedback_content;
	Button feedback_send_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		setHeadTitle(getResources().getString(R.string.feedback_title));
		setBackOnclickListener();
		feedback_content = (EditText) findViewById(R.id.feedback_content);
		feedback_send_btn = (Button) findViewById(R.id.feedback_send_btn);
		feedback_send_btn.setOnClickListener(this);
	}

	/**
	 * The send button is the only view given this listener, so no id check is needed.
	 */
	@Override
	public void onClick(View view) {
		String content = feedback_content.getText().toString().trim();
		// notNull also rejects the typed word "null".
		if (!CommonUtil.notNull(content)) {
			showToast(getResources().getString(R.string.feedback_empty));
			return;
		}
		RequestParams params = new RequestParams();
		params.put(NetRestClient.parameter_access_token, Gloal.userModle.getLgcode());
		params.put(NetRestClient.parameter_content, content);
		NetRestClient.post(NetRestClient.interface_feedback, params, new MyJsonHttpResponseHendler(this) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// If "message" is missing, the JSONException skips the finish below, so the
					// screen stays open even when the status is "1".
					showToast(response.getString("message"));
					if (AnalysisUtil.isSuccess2(response)) {
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
}
