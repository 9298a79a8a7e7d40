/*
 * Drives the alarm list screen against the test server seeded from seed.json, logged in first as a
 * manager, then as a guard. The first test checks paging (10 rows, then 20 after a pull-up). It
 * then checks that a missed-shift row of a named staff member starts a phone call when tapped, and
 * that a pull-down still ends once the server is gone. The second test checks that a guard's row
 * is not clickable and starts nothing.
 */
package com.syrorix.xunfang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.syrorix.xunfang.activity.AlarmActivity;
import com.syrorix.xunfang.activity.R;
import com.syrorix.xunfang.modle.RecordModle;

import org.junit.Test;

/** Alarm messages. */
public class AlarmTest extends AppHarness {

	/** Missed shifts of the community in pages; the manager calls the staff member by tapping. */
	@Test
	public void missedShiftsInPagesAndTheManagerCallsTheStaffMember() throws Exception {
		login("manager", "123456");
		AlarmActivity alarms = start(AlarmActivity.class, new Intent().putExtra(AlarmActivity.FROM, AlarmActivity.FROM_MAIN));
		final PullToRefreshListView list = alarms.findViewById(R.id.listView);
		// The first page loads when the screen starts; 10 rows per page matches
		// NetRestClient.pageSize.
		waitFor(() -> rows(list).getCount() == 10);
		assertEquals(10, rows(list).getCount());
		pullUp(list);
		waitFor(() -> rows(list).getCount() == 20);
		assertEquals(20, rows(list).getCount());
		int zhang = 0;
		// Scans the loaded rows for the named staff member; if none is there, getItem runs past
		// the end and the test fails.
		while (!"张三".equals(((RecordModle) rows(list).getItem(zhang)).getRealName())) {
			zhang++;
		}
		assertEquals("漏巡", ((RecordModle) rows(list).getItem(zhang)).getStateName());
		// performClick returns true only when a click listener ran, so this also proves the row is
		// clickable.
		assertTrue(rows(list).getView(zhang, null, list.getRefreshableView()).performClick());
		Intent call = shadowOf(alarms).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000001", call.getDataString());

		// With the server stopped the request fails, and the list must still leave its refreshing
		// state within waitFor's 10 s.
		server.stop(); // a pull with no answer ends
		pullDown(list);
		assertTrue(waitFor(() -> !list.isRefreshing()));
	}

	/** A guard sees his own missed shifts, and tapping one calls no one. */
	@Test
	public void aGuardsTapCallsNoOne() throws Exception {
		login("guard", "123456");
		AlarmActivity guardAlarms = start(AlarmActivity.class, new Intent().putExtra(AlarmActivity.FROM, AlarmActivity.FROM_MAIN));
		final PullToRefreshListView guardList = guardAlarms.findViewById(R.id.listView);
		waitFor(() -> rows(guardList).getCount() > 0);
		assertEquals("张三", ((RecordModle) rows(guardList).getItem(0)).getRealName());
		// false means the guard's row has no click listener.
		assertFalse(rows(guardList).getView(0, null, guardList.getRefreshableView()).performClick());
		assertNull(shadowOf(guardAlarms).getNextStartedActivity());
	}
}
