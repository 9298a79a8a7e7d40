/*
 * Gives each request handler one failure path. Both onFailure forms end in showFailure, which
 * hides the screen's loading view when the context is a BaseActivity and always shows a toast.
 * Subclasses add their own onSuccess and can use the stored context.
 */
package com.syrorix.xunfang.util;

import android.content.Context;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.syrorix.xunfang.activity.BaseActivity;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The screens' JSON handler: when the server can't be reached or answers no JSON, the screen's
 * loading view is hidden and a toast tells the user. Every failure reaches the String form of
 * onFailure, the one that the screens override.
 */
public class MyJsonHttpResponseHendler extends JsonHttpResponseHandler {

	protected Context context;

	public MyJsonHttpResponseHendler(Context context) {
		this.context = context;
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		showFailure();
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		// An error body is passed on as its text, or as null when there is none.
		onFailure(statusCode, headers, errorResponse != null ? errorResponse.toString() : null, throwable);
	}

	private void showFailure() {
		// Other contexts still get the toast, only without a loading view to hide.
		if (context instanceof BaseActivity) {
			((BaseActivity) context).hideLoadingView();
		}
		Toast.makeText(context, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
	}
}
