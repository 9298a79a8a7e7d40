// Stand-in for the update service's client (not served by any registry): no update server
// exists, so update() answers "no newer version" (status 1, no response) through the listener
// the app set, and forceUpdate() has nothing to download.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	private static final int STATUS_NO_UPDATE = 1;

	private static boolean updateCheckConfig = true;
	private static boolean updateOnlyWifi = true;
	private static UmengUpdateListener listener;

	public static void setUpdateCheckConfig(boolean check) {
		updateCheckConfig = check;
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		// Never read in this stub; the library, while this is true, checks for updates only on
		// Wi-Fi.
		updateOnlyWifi = onlyWifi;
	}

	public static void setUpdateListener(UmengUpdateListener updateListener) {
		listener = updateListener;
	}

	/** Asks for a newer version; the answer (none) goes to the listener at once. */
	public static void update(Context context) {
		if (listener != null) {
			listener.onUpdateReturned(STATUS_NO_UPDATE, null);
		}
	}

	/** Would download the newer version; there never is one. */
	public static void forceUpdate(Context context) {
	}
}
