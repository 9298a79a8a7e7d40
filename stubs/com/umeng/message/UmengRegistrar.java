// Stand-in for the push service's client (not served by any registry): the registration id of
// this install. There is no push server; the id is a UUID made once and kept in the app's
// SharedPreferences, so it stays the same until the app's data is cleared.
package com.umeng.message;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;

public class UmengRegistrar {

	private static final String PREFS_NAME = "push_stand_in";
	private static final String KEY_ID = "registration_id";

	public static synchronized String getRegistrationId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_ID, id).commit();
		}
		return id;
	}
}
