/*
 * Listens for connectivity changes and stores in connectionFla whether a network is connected now.
 * On a connection it broadcasts MainActivity.UPLOAD_LOC_RECORD.
 */
package com.syrorix.xunfang.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syrorix.xunfang.activity.MainActivity;

/**
 * 网络状态变化：记下是否有网，有网时通知主页面上传本地记录
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

	/**
	 * 是否有网；收到第一次广播前按有网处理
	 */
	public static boolean connectionFla = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network counts as offline.
		connectionFla = info != null && info.isConnected();
		if (connectionFla) {
			context.sendBroadcast(new Intent(MainActivity.UPLOAD_LOC_RECORD));
		}
	}
}
