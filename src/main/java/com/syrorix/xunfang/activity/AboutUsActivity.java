/*
 * Shows a title-less page that loads the address in Gloal.about_us into a WebView. The loading
 * indicator replaces the WebView from the moment the page starts loading until it finishes.
 */
package com.syrorix.xunfang.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrorix.xunfang.modle.Gloal;

public class AboutUsActivity extends BaseActivity {
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before super.onCreate and setContentView,
		// because Android rejects window features once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		initView();
		loadData();
	}

	private void initView() {
		setHeadTitle(getResources().getString(R.string.mine_wode_aboutus));
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setUseWideViewPort(false);
		// onPageStarted hides the WebView and shows the loader. onPageFinished reverses both, so a
		// half-rendered page is never visible.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				hideLoadingView();
				webView.setVisibility(View.VISIBLE);
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				showLoadingView();
				webView.setVisibility(View.GONE);
				super.onPageStarted(view, url, favicon);
			}

		});
		setBackOnclickListener();

	}

	private void loadData() {
		String url = Gloal.about_us;
		webView.loadUrl(url);
	}
}
