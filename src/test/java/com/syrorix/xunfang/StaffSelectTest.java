/*
 * Runs the staff picker under Robolectric on top of the harness's login and wait helpers. It reads
 * each list's shown rows back as comma-joined names, fires a header refresh through the pull
 * view's private listener, and reads the confirm result from the activity's shadow.
 */
package com.syrorix.xunfang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.syrorix.xunfang.activity.R;
import com.syrorix.xunfang.activity.StaffSelectActivity;
import com.syrorix.xunfang.view.PullToRefreshView;

import java.lang.reflect.Field;

import org.junit.Test;

/** Staff picker by job. */
public class StaffSelectTest extends AppHarness {

	/** The community's jobs and their staff; another job clears the ticks; confirm returns the ids. */
	@Test
	public void listsJobsAndTheirStaffAndReturnsTheTickedIds() throws Exception {
		login("manager", "123456");
		assertTrue(start(StaffSelectActivity.class, new Intent()).isFinishing()); // no community
		StaffSelectActivity picker = start(StaffSelectActivity.class, new Intent().putExtra("selectCommunity", "1"));
		// The staff list fills from an answer that comes later, so the test waits for its three
		// rows; they show with no job tapped, so the first job's staff are the default.
		waitFor(() -> rows(picker, R.id.staffListView) == 3);
		assertEquals("巡逻岗,门岗", names(picker, R.id.departmentListView));
		assertEquals("张三,李队长,孙七", names(picker, R.id.staffListView));

		tap(picker, R.id.staffListView, 0);
		tap(picker, R.id.departmentListView, 1);
		waitFor(() -> "赵六".equals(names(picker, R.id.staffListView)));
		assertEquals("赵六", names(picker, R.id.staffListView));
		tap(picker, R.id.departmentListView, 0);
		assertEquals("张三,李队长,孙七", names(picker, R.id.staffListView));
		// 巡逻岗 asked again, then 门岗 shown: the late answer is not shown under 门岗
		PullToRefreshView pull = picker.findViewById(R.id.pull_refresh_view);
		// The listener is a private field, so it is read by reflection to start a refresh without
		// a touch gesture; renaming headerListener makes getDeclaredField throw
		// NoSuchFieldException.
		Field header = PullToRefreshView.class.getDeclaredField("headerListener");
		header.setAccessible(true);
		((PullToRefreshView.OnHeaderRefreshListener) header.get(pull)).onHeaderRefresh(pull);
		tap(picker, R.id.departmentListView, 1);
		settle();
		assertEquals("赵六", names(picker, R.id.staffListView));
		tap(picker, R.id.departmentListView, 0);
		assertEquals("张三,李队长,孙七", names(picker, R.id.staffListView));
		// Row 0 was ticked before the job switches, yet the expected result holds only two ids, so
		// that earlier tick must be gone by now.
		tap(picker, R.id.staffListView, 2);
		tap(picker, R.id.staffListView, 1);
		click(picker, R.id.right_btn);

		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("5,2", shadowOf(picker).getResultIntent().getStringExtra(StaffSelectActivity.SEND_STAFFSTRING));
	}

	/** The rows' names as shown, comma-joined. */
	private static String names(Activity activity, int listId) {
		ListView list = (ListView) activity.findViewById(listId);
		// Makes the shadow lay the adapter's rows out as child views; without it the list has no
		// children before a layout pass, and every read would come back empty.
		shadowOf(list).populateItems();
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.append(i > 0 ? "," : "").append(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText());
		}
		return names.toString();
	}
}
