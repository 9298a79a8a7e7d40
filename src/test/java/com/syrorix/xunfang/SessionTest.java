/*
 * Tests that screens opened with no user in memory rebuild the login from the session stored in
 * the aiaole preferences. restart imitates a fresh app start by clearing Gloal.userModle and
 * leaving the stored session in place. The login, alarms or switch-account screen opened next must
 * log in again, which a changed lgcode token proves. Each test then stores the session with a
 * changed pwd and checks that the refused login clears the session and the user and ends on the
 * login screen alone.
 */
package com.syrorix.xunfang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.syrorix.xunfang.activity.AlarmActivity;
import com.syrorix.xunfang.activity.LoginActivity;
import com.syrorix.xunfang.activity.MainActivity;
import com.syrorix.xunfang.activity.MineActivity;
import com.syrorix.xunfang.activity.R;
import com.syrorix.xunfang.activity.SwitchAccountActivity;
import com.syrorix.xunfang.db.DataHelper;
import com.syrorix.xunfang.modle.Gloal;
import com.syrorix.xunfang.modle.RecordModle;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Auto log-in from the saved session; the switch-account screen. */
public class SessionTest extends AppHarness {

	/**
	 * The key of the session JSON; log out leaves it as an empty string.
	 */
	private static final String SESSION = "location_session_json";

	private static SharedPreferences prefs() {
		// Mode 0 is Context.MODE_PRIVATE.
		return RuntimeEnvironment.getApplication().getSharedPreferences("aiaole", 0);
	}

	/** The saved session and a fresh start of the app: nothing in memory. */
	private static String restart() {
		Gloal.userModle = null;
		// Returns the stored JSON, or an empty string when none is stored, so callers can edit it.
		return prefs().getString(SESSION, "");
	}

	/** The login screen opens the profile from the saved session, which logs in again; a stale password logs out. */
	@Test
	public void savedSessionLogsInAgainAndAStalePasswordLogsOut() throws Exception {
		login("manager", "123456");
		// This login's token; a later login from the session must replace it.
		String firstToken = Gloal.userModle.getLgcode();
		restart();
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// With a session stored, the login screen goes straight to the profile with login_type
		// login_auto and closes itself.
		Intent auto = nextStarted(login);
		assertEquals(MineActivity.class.getName(), auto.getComponent().getClassName());
		assertEquals("login_auto", auto.getStringExtra("login_type"));
		assertTrue(login.isFinishing());
		// A punch for user 3 is kept before the profile starts, so the count can be checked after
		// the broadcast below.
		RecordModle kept = new RecordModle();
		kept.setUserId("3");
		DataHelper.getInstance(RuntimeEnvironment.getApplication()).record_insert(kept);
		final MineActivity mine;
		synchronized (server) { // the log-in's answer waits
			mine = start(MineActivity.class, auto);
			mine.sendBroadcast(new Intent(Gloal.UPDATE_LOC_RECORD)); // a punch kept meanwhile
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The profile's views exist only after the login answer, so the check polls for them.
		assertTrue(waitFor(() -> mine.findViewById(R.id.name) != null));
		assertEquals("王经理", text(mine, R.id.name));
		// The broadcast arrived before the login finished, and the count still reads 1.
		assertEquals("1", text(mine, R.id.text_unupload_count));
		assertNotEquals(firstToken, Gloal.userModle.getLgcode());
		// The stored session is rewritten with the new token.
		assertTrue(prefs().getString(SESSION, "").contains(Gloal.userModle.getLgcode()));

		// the password was changed elsewhere: the saved one no longer works
		String stale = new JSONObject(restart()).put("pwd", "old").toString();
		prefs().edit().putString(SESSION, stale).commit();
		// The login screen's next intent is the automatic profile, which finds the password
		// refused.
		MineActivity refused = start(MineActivity.class, nextStarted(Robolectric.setupActivity(LoginActivity.class)));
		assertTrue(waitFor(refused::isFinishing));
		assertEquals(LoginActivity.class.getName(), nextStarted(refused).getComponent().getClassName());
		// Nothing follows the login screen.
		assertNull(shadowOf(refused).getNextStartedActivity());
		assertEquals("", prefs().getString(SESSION, null));
		assertNull(Gloal.userModle);
	}

	/** Alarms opened from outside the main screen (a push) log in from the saved session. */
	@Test
	public void alarmsOpenedFromOutsideTheMainScreenLogInFromTheSavedSession() throws Exception {
		login("guard", "123456");
		String firstToken = Gloal.userModle.getLgcode();
		restart();
		// Opened with an empty intent and no user in memory.
		AlarmActivity alarms = start(AlarmActivity.class, new Intent());
		assertTrue(waitFor(() -> alarms.findViewById(R.id.listView) != null));
		ListView list = ((PullToRefreshListView) alarms.findViewById(R.id.listView)).getRefreshableView();
		assertTrue(waitFor(() -> list.getAdapter().getCount() > 1));
		// The stored session belongs to the guard, so the rebuilt user is 张三.
		assertEquals("张三", Gloal.userModle.getObjectname());
		assertNotEquals(firstToken, Gloal.userModle.getLgcode());
		click(alarms, R.id.back_btn);
		assertEquals(MainActivity.class.getName(), nextStarted(alarms).getComponent().getClassName());

		// a stale saved password: the login screen, and no main screen over it
		prefs().edit().putString(SESSION, new JSONObject(restart()).put("pwd", "old").toString()).commit();
		AlarmActivity refused = start(AlarmActivity.class, new Intent());
		assertEquals(LoginActivity.class.getName(), nextStarted(refused).getComponent().getClassName());
		assertNull(shadowOf(refused).getNextStartedActivity());
	}

	/** The switch-account screen logs in from the saved session; back goes to main, log out to the login screen. */
	@Test
	public void switchAccountLogsInFromTheSavedSessionAndItsButtonsWork() throws Exception {
		login("boss", "123456");
		String firstToken = Gloal.userModle.getLgcode();
		restart();
		// Reused at the end, after log out, to see what happens when no session is stored.
		Intent auto = new Intent(RuntimeEnvironment.getApplication(), SwitchAccountActivity.class)
				.putExtra("login_type", "login_auto");
		SwitchAccountActivity screen = start(SwitchAccountActivity.class, auto);
		assertTrue(waitFor(() -> screen.findViewById(R.id.logout_button) != null));
		assertEquals("李队长", Gloal.userModle.getObjectname());
		assertNotEquals(firstToken, Gloal.userModle.getLgcode());
		assertEquals("切换账号", text(screen, R.id.right_btn_text));
		click(screen, R.id.back_btn);
		assertEquals(MainActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
		assertTrue(screen.isFinishing());

		SwitchAccountActivity again = start(SwitchAccountActivity.class, new Intent());
		// Log out blanks the stored session and opens only the login screen.
		click(again, R.id.logout_button);
		assertEquals(LoginActivity.class.getName(), nextStarted(again).getComponent().getClassName());
		assertNull(shadowOf(again).getNextStartedActivity());
		assertEquals("", prefs().getString(SESSION, null));
		restart();
		// restart now finds an empty session, so the automatic start has nothing to log in with
		// and goes to the login screen.
		SwitchAccountActivity noSession = start(SwitchAccountActivity.class, auto);
		assertEquals(LoginActivity.class.getName(), nextStarted(noSession).getComponent().getClassName());
		assertNull(shadowOf(noSession).getNextStartedActivity());
	}
}
