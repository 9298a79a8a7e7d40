/*
 * Parses the session JSON that login stores in the "aiaole" preferences through
 * AnalysisUtil.analysUser, changing only the per-staff current-community key between parses. It
 * then starts the login screen over an unreadable session. Each parse sees the values committed
 * just before it, because the session string itself never changes.
 */
package com.syrorix.xunfang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import com.syrorix.xunfang.activity.LoginActivity;
import com.syrorix.xunfang.activity.R;
import com.syrorix.xunfang.modle.Gloal;
import com.syrorix.xunfang.modle.UserModle;
import com.syrorix.xunfang.util.AnalysisUtil;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The rules the saved session rests on. */
public class UserSessionRulesTest extends AppHarness {

	/** The session restores the user and the community saved for that staff member, else the first one. */
	@Test
	public void sessionRestoresTheUserAndTheCommunitySavedForThatStaffMember() throws Exception {
		login("manager", "123456");
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("aiaole", 0);
		String session = prefs.getString("location_session_json", "");

		UserModle user = AnalysisUtil.analysUser(session, prefs);
		assertEquals("3", user.getStaffid());
		assertEquals("123456", user.getPwd());
		assertEquals(2, user.getCommunityList().size());
		assertEquals("阳光小区", user.getCurrentCommunity().getCommunity_name());

		// The key is the staff id "3" from the session followed by "_curCommunityId"; the session
		// string is unchanged, so the new choice can only come from the preferences.
		prefs.edit().putString("3_curCommunityId", "2").commit();
		user = AnalysisUtil.analysUser(session, prefs);
		assertEquals("绿城花园", user.getCurrentCommunity().getCommunity_name());
		assertEquals("2", user.getCurCommunityId());

		// another staff member's choice, or a community no longer in the list: the first one
		prefs.edit().putString("3_curCommunityId", "9").putString("1_curCommunityId", "2").commit();
		user = AnalysisUtil.analysUser(session, prefs);
		// Id 9 is not among the user's communities and the "1_" key belongs to staff 1, so neither
		// applies and the first community, id "1", is chosen.
		assertEquals("1", user.getCurCommunityId());
		assertEquals("阳光小区", user.getCurrentCommunity().getCommunity_name());
	}

	/** A broken session string is refused, and the login screen then shows its form. */
	@Test
	public void brokenSessionIsRefusedAndTheLoginFormIsShown() throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("aiaole", 0);
		// The first string is cut off mid-object; the second is well-formed but lacks the user's
		// other fields, so a missing key must also end in JSONException rather than a half-filled
		// user.
		for (String broken : new String[] { "{\"staffid\":\"1\"", "{\"staffid\":\"1\",\"pwd\":\"123456\"}" }) {
			try {
				AnalysisUtil.analysUser(broken, prefs);
				fail(broken);
			} catch (JSONException expected) {
			}
		}
		// Saved before the activity is built, so LoginActivity meets the broken session while it
		// starts and must show its form instead of opening another screen.
		prefs.edit().putString("location_session_json", "{\"staffid\":").commit();
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		assertNotNull(login.findViewById(R.id.name_input));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(Gloal.userModle);
	}
}
