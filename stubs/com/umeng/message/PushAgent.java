// Stand-in for the push service's client (not served by any registry): one agent per app.
// No push server is contacted; enable() registers locally and hands the id to the callback.
package com.umeng.message;

import android.content.Context;

public class PushAgent {

	private static PushAgent instance;

	private final Context context;

	private PushAgent(Context context) {
		this.context = context;
	}

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			Context app = context.getApplicationContext();
			instance = new PushAgent(app != null ? app : context);
		}
		return instance;
	}

	/** Marks the app as started; there is no server to tell. */
	public void onAppStart() {
	}

	/** Registers this install and hands its registration id to the callback at once. */
	public void enable(IUmengRegisterCallback callback) {
		String id = UmengRegistrar.getRegistrationId(context);
		if (callback != null) {
			callback.onRegistered(id);
		}
	}
}
