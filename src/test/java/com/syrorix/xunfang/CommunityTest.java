/*
 * Covers choosing a community in two places, both with the manager account. The first test
 * switches the current community from the profile screen and checks that the choice is kept in
 * memory, in the shared preferences and in a session rebuilt by a fresh LoginActivity. The second
 * opens the picker used by reports with the current community as its extra and reads the picked
 * one back from the finish result.
 */
package com.syrorix.xunfang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.syrorix.xunfang.activity.CommonityListActivity;
import com.syrorix.xunfang.activity.LoginActivity;
import com.syrorix.xunfang.activity.MineActivity;
import com.syrorix.xunfang.activity.R;
import com.syrorix.xunfang.activity.SwitchXiaoQuListActivity;
import com.syrorix.xunfang.modle.CommunityModle;
import com.syrorix.xunfang.modle.Gloal;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Switch the current community; pick a community for a report. */
public class CommunityTest extends AppHarness {

	/** The manager switches to 绿城花园; it is kept for him and shown on the profile. */
	@Test
	public void switchingCommunityIsSavedForTheStaffMemberAndShownOnTheProfile() throws Exception {
		ActivityController<MineActivity> mine = Robolectric.buildActivity(MineActivity.class, login("manager", "123456")).setup();
		assertEquals("阳光小区", text(mine.get(), R.id.cur_xiaoqu_text));
		click(mine.get(), R.id.switch_btn);
		SwitchXiaoQuListActivity switchList = start(SwitchXiaoQuListActivity.class, nextStarted(mine.get()));
		ListView list = switchList.findViewById(R.id.listView);
		// The manager is offered exactly two communities; position 1 below is the second of them.
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, 1, 1);
		// The row click only selects the community; right_btn confirms it and closes the list.
		click(switchList, R.id.right_btn);
		assertTrue(switchList.isFinishing());
		assertEquals("2", Gloal.userModle.getCurrentCommunity().getCommunity_id());
		// The stored value is checked apart from the in-memory one, since the restart below clears
		// memory and only storage is left.
		assertEquals("2", switchList.getSharedPreferences("aiaole", 0).getString("3_curCommunityId", ""));
		// A pause and resume cycle stands in for returning from the switch screen, after which the
		// label must show the new community.
		mine.pause().resume();
		assertEquals("绿城花园", text(mine.get(), R.id.cur_xiaoqu_text));

		Gloal.userModle = null; // the app opened again reads the saved session
		// With no user in memory, setting up LoginActivity must rebuild Gloal.userModle from the
		// saved session, switched community included.
		Robolectric.setupActivity(LoginActivity.class);
		assertEquals("绿城花园", Gloal.userModle.getCurrentCommunity().getCommunity_name());
	}

	/** The report's community picker hands the picked community back in its result. */
	@Test
	public void pickedCommunityComesBackInTheResult() throws Exception {
		login("manager", "123456");
		// The current community goes in under SELECT_MODLE as the preselected item, and the picker
		// hands its choice back under the same key.
		Intent pick = new Intent().putExtra(CommonityListActivity.SELECT_MODLE, Gloal.userModle.getCurrentCommunity());
		CommonityListActivity picker = start(CommonityListActivity.class, pick);
		((ListView) picker.findViewById(R.id.listView)).performItemClick(null, 1, 1);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The result extra is read with getSerializableExtra, so CommunityModle must be
		// Serializable for this cast to work.
		CommunityModle picked = (CommunityModle) shadowOf(picker).getResultIntent().getSerializableExtra(CommonityListActivity.SELECT_MODLE);
		assertEquals("绿城花园", picked.getCommunity_name());
	}
}
