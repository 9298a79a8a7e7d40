/*
 * Tests of MineRecordActivity's three lists, switched through its popup menu: patrol records,
 * attendance and local punches. Lists load from the server a page of ten at a time, and a pull
 * from the end adds the next page. Switching back to patrol records shows what was loaded before.
 * The second test checks that a UPDATE_LOC_RECORD broadcast leaves the patrol list in place and
 * that a refresh with the server stopped still ends.
 */
package com.syrorix.xunfang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.syrorix.xunfang.activity.MineRecordActivity;
import com.syrorix.xunfang.activity.R;
import com.syrorix.xunfang.modle.Gloal;
import com.syrorix.xunfang.modle.RecordModle;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Patrol records. */
public class RecordsTest extends AppHarness {

	/** The guard's records in pages, then attendance with yesterday's kept and missed shifts, then local. */
	@Test
	public void recordsAttendanceAndLocalThroughThePopup() throws Exception {
		login("guard", "123456");
		MineRecordActivity records = start(MineRecordActivity.class, new Intent());
		final PullToRefreshListView list = records.findViewById(R.id.listView);
		// The first page holds ten records; the guard has eleven, so pulling up adds one.
		waitFor(() -> rows(list).getCount() == 10);
		assertEquals("巡更记录", text(records, R.id.head_title));
		assertEquals("张三", ((RecordModle) rows(list).getItem(0)).getStaffName());
		pullUp(list);
		waitFor(() -> rows(list).getCount() == 11);
		assertEquals(11, rows(list).getCount());

		// Attendance pages the same way: ten, then twenty after a pull.
		choose(records, "考勤记录");
		assertEquals("考勤记录", text(records, R.id.head_title));
		waitFor(() -> rows(list).getCount() == 10);
		pullUp(list);
		waitFor(() -> rows(list).getCount() == 20);
		// Yesterday in yyyy-MM-dd, the form getDates returns, so it matches the keys built below.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -1);
		String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
		Map<String, String> states = new HashMap<String, String>();
		// Keying rows by date and begin time makes the shift checks independent of the order or
		// page the rows arrive in.
		for (int i = 0; i < rows(list).getCount(); i++) {
			RecordModle row = (RecordModle) rows(list).getItem(i);
			states.put(row.getDates() + " " + row.getBeginTime(), row.getStateName());
		}
		assertEquals("正常", states.get(yesterday + " 14:00"));
		assertEquals("漏巡", states.get(yesterday + " 22:00"));

		choose(records, "本地记录");
		assertEquals("本地记录", text(records, R.id.head_title));
		// Empty, because this test kept no punch.
		assertEquals(0, rows(list).getCount());
		choose(records, "巡更记录");
		// Checked at once, without a wait, so the eleven patrol records loaded earlier must still
		// be held.
		assertEquals(11, rows(list).getCount());
	}

	/** A kept punch's update and a pull with no answer leave the patrol records shown. */
	@Test
	public void patrolRecordsStayThroughAKeptPunchAndAPullWithNoAnswer() throws Exception {
		login("guard", "123456");
		MineRecordActivity records = start(MineRecordActivity.class, new Intent());
		final PullToRefreshListView list = records.findViewById(R.id.listView);
		waitFor(() -> rows(list).getCount() == 10);
		// The broadcast says a punch was kept; idling the main looper delivers it before the
		// checks.
		records.sendBroadcast(new Intent(Gloal.UPDATE_LOC_RECORD));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("巡更记录", text(records, R.id.head_title));
		assertEquals(10, rows(list).getCount());

		server.stop();
		// With the server stopped the refresh gets no answer, and the pull must still stop
		// refreshing.
		pullDown(list);
		assertTrue(waitFor(() -> !list.isRefreshing()));
	}

	/** Taps right_btn and the popup's item with that text. */
	private static void choose(MineRecordActivity records, String item) {
		click(records, R.id.right_btn);
		ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_list);
		// Every item is compared, and a match is clicked with its index as both position and id.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (item.equals(menu.getAdapter().getItem(i))) {
				menu.performItemClick(null, i, i);
			}
		}
	}
}
