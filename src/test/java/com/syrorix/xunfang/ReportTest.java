/*
 * Tests of the report form BaobiaoActivity, its pickers and the paged BaobiaoResultActivity. Each
 * picker is reached through open, which reads the form's next started intent, and is driven by
 * tapping rows. For the community and point pickers, returnResult hands the result back by hand.
 * The staff pickers chain AddressListActivity screens into RenYuanSelectActivity, whose confirm
 * closes the whole chain. A query needs a community, a new community clears staff and points, the
 * end date may not come before the begin date, and the result pages ten rows at a time. A manager
 * and a guard pick a community first; a guard boss reports on his own.
 */
package com.syrorix.xunfang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.syrorix.xunfang.activity.AddressListActivity;
import com.syrorix.xunfang.activity.BaobiaoActivity;
import com.syrorix.xunfang.activity.BaobiaoResultActivity;
import com.syrorix.xunfang.activity.CommonityListActivity;
import com.syrorix.xunfang.activity.R;
import com.syrorix.xunfang.activity.RenYuanSelectActivity;
import com.syrorix.xunfang.activity.XGSelectActivity;
import com.syrorix.xunfang.modle.QueryParams;
import com.syrorix.xunfang.modle.RecordModle;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Report query with its pickers and the paged result. */
public class ReportTest extends AppHarness {

	/** The manager picks community, staff by department, points and dates; the report pages. */
	@Test
	public void managerQueriesTheReportWithEveryPickerAndPagesThroughIt() throws Exception {
		login("manager", "123456");
		BaobiaoActivity baobiao = start(BaobiaoActivity.class, new Intent());
		// Row 0 of the community picker is 阳光小区.
		pickCommunity(baobiao, 0);
		assertEquals("阳光小区", text(baobiao, R.id.xiaoyu_text));

		click(baobiao, R.id.renyuan_select_btn);
		// The department list loads from the server, so its row count is polled before names are
		// read.
		AddressListActivity departs = open(baobiao, AddressListActivity.class);
		waitFor(() -> rows(departs, R.id.listView) == 2);
		assertEquals("保安部", name(departs, R.id.listView, 0));
		// A department with teams opens another AddressListActivity one level down.
		tap(departs, R.id.listView, 0);
		AddressListActivity teams = open(departs, AddressListActivity.class);
		waitFor(() -> rows(teams, R.id.listView) == 3);
		assertEquals("保安一队", name(teams, R.id.listView, 0));
		tap(teams, R.id.listView, 2); // the head 李队长, then his first team
		tap(teams, R.id.listView, 0);
		RenYuanSelectActivity staff = open(teams, RenYuanSelectActivity.class);
		assertEquals("2", staff.getIntent().getStringExtra("XGString"));
		waitFor(() -> rows(staff, R.id.listView) == 2);
		assertEquals("张三", name(staff, R.id.listView, 0));
		tap(staff, R.id.listView, 0);
		// Confirming finishes the staff picker and both department screens, and the form's staff
		// text changes with no result handed back.
		click(staff, R.id.right_btn);
		waitFor(() -> departs.isFinishing() && teams.isFinishing());
		assertTrue(staff.isFinishing() && teams.isFinishing() && departs.isFinishing());
		assertEquals("已选择人员", text(baobiao, R.id.renyuan_text));

		pickPoints(baobiao, 0, 1); // 东门, 西门
		assertEquals("已选择巡更点", text(baobiao, R.id.xgdian_text));
		// Begin three days ago, end one day ago: three days in all.
		String begin = pickDate(baobiao, R.id.date_beg_btn, 3);
		String end = pickDate(baobiao, R.id.date_end_btn, 1);
		// The form shows the begin date as 年月日 text; the regex keeps the digits as they are, so
		// any zero padding must match too.
		assertEquals(begin.replaceFirst("(\\d+)-(\\d+)-(\\d+)", "$1年$2月$3日"), text(baobiao, R.id.beg_date_text));

		click(baobiao, R.id.done_button);
		BaobiaoResultActivity result = open(baobiao, BaobiaoResultActivity.class);
		PullToRefreshListView list = (PullToRefreshListView) result.findViewById(R.id.listView);
		// only 张三's six shifts a day at 东门/西门 on the three days: 18 rows, newest first
		waitFor(() -> rows(list).getCount() == 10);
		// Rows are compared as date, begin time, point name and state, the string row builds.
		assertEquals(end + " 18:00 西门 0", row(list, 0));
		assertEquals(end + " 00:00 东门 1", row(list, 5));
		// Pulling from the end loads the last eight rows; the final one is the oldest, the begin
		// day's 00:00 shift.
		pullUp(list);
		waitFor(() -> rows(list).getCount() == 18);
		assertEquals(begin + " 00:00 东门 0", row(list, 17));
		// Half a second of the main looper runs first; with every row loaded, the list is expected
		// to allow only pulls from the start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list.getMode());

		server.stop(); // a pull with no answer ends
		pullDown(list);
		assertTrue(waitFor(() -> !list.isRefreshing()));
	}

	/** Pickers and query need a community; a new one clears staff and points; end before begin is refused. */
	@Test
	public void queryNeedsACommunityAndAnOrderedRangeAndANewCommunityClearsThePicks() throws Exception {
		login("manager", "123456");
		BaobiaoActivity baobiao = start(BaobiaoActivity.class, new Intent());
		// The toast is cleared before each button, so every button must raise the reminder on its
		// own.
		for (int button : new int[] { R.id.renyuan_select_btn, R.id.xgdian_select_btn, R.id.done_button }) {
			ShadowToast.reset();
			click(baobiao, button);
			assertEquals("请选择小区", toast());
		}
		// None of the three started a screen.
		assertNull(shadowOf(baobiao).getNextStartedActivity());

		pickCommunity(baobiao, 0);
		click(baobiao, R.id.renyuan_select_btn);
		AddressListActivity departs = open(baobiao, AddressListActivity.class);
		waitFor(() -> rows(departs, R.id.listView) == 2);
		tap(departs, R.id.listView, 1); // 管理处: its staff
		RenYuanSelectActivity staff = open(departs, RenYuanSelectActivity.class);
		waitFor(() -> rows(staff, R.id.listView) == 1);
		tap(staff, R.id.listView, 0);
		click(staff, R.id.right_btn);
		waitFor(() -> "已选择人员".equals(text(baobiao, R.id.renyuan_text)));
		// Point row 2 is picked so the points text has changed before the community is picked
		// again.
		pickPoints(baobiao, 2);
		pickCommunity(baobiao, 0); // the same community keeps them
		assertEquals("已选择人员", text(baobiao, R.id.renyuan_text));
		assertEquals("已选择巡更点", text(baobiao, R.id.xgdian_text));
		// A different community, row 1, must reset both picks and their texts.
		pickCommunity(baobiao, 1);
		assertEquals("绿城花园", text(baobiao, R.id.xiaoyu_text));
		assertEquals("选择人员", text(baobiao, R.id.renyuan_text));
		assertEquals("选择巡更点", text(baobiao, R.id.xgdian_text));
		click(baobiao, R.id.renyuan_select_btn); // the cleared selection goes along
		AddressListActivity green = open(baobiao, AddressListActivity.class);
		waitFor(() -> rows(green, R.id.listView) == 1);
		tap(green, R.id.listView, 0);
		RenYuanSelectActivity guards = open(green, RenYuanSelectActivity.class);
		waitFor(() -> rows(guards, R.id.listView) == 1);
		tap(guards, R.id.listView, 0);
		click(guards, R.id.right_btn);
		waitFor(() -> "已选择人员".equals(text(baobiao, R.id.renyuan_text)));

		// Begin one day ago and end three days ago puts the end first, which the query refuses.
		pickDate(baobiao, R.id.date_beg_btn, 1);
		pickDate(baobiao, R.id.date_end_btn, 3);
		click(baobiao, R.id.done_button);
		assertEquals("结束日期不能早于开始日期", toast());
		assertNull(shadowOf(baobiao).getNextStartedActivity());
		pickDate(baobiao, R.id.date_end_btn, 1); // one day is a range
		click(baobiao, R.id.done_button);
		QueryParams query = (QueryParams) nextStarted(baobiao).getSerializableExtra(BaobiaoResultActivity.QUERY_PARAMS);
		// The query carries the new community's id and the staff string; the point string is empty
		// because the new community cleared the points, so the joined text reads 2|6||.
		assertEquals("2|6||", query.communityModle.getCommunity_id() + "|" + query.staffString + "|" + query.xgString + "|");
	}

	/** A guard boss reports on his current community, picking staff from his department's list. */
	@Test
	public void guardBossPicksStaffFromHisDepartment() throws Exception {
		login("boss", "123456");
		BaobiaoActivity baobiao = start(BaobiaoActivity.class, new Intent());
		// The boss has no community picker; his community is already set.
		assertEquals(View.GONE, baobiao.findViewById(R.id.xiaoyu_select_btn).getVisibility());
		click(baobiao, R.id.renyuan_select_btn);
		AddressListActivity team = open(baobiao, AddressListActivity.class);
		assertEquals(3, rows(team, R.id.listView)); // 保安一队, 保安二队 and the head 李队长
		assertEquals("李队长", name(team, R.id.listView, 2));
		// The boss's department list has its own confirm button, so the head himself can be chosen
		// without going down a level.
		assertEquals(View.VISIBLE, team.findViewById(R.id.right_btn).getVisibility());
		tap(team, R.id.listView, 2);
		click(team, R.id.right_btn);
		waitFor(() -> "已选择人员".equals(text(baobiao, R.id.renyuan_text)));
		click(baobiao, R.id.done_button);
		QueryParams query = (QueryParams) nextStarted(baobiao).getSerializableExtra(BaobiaoResultActivity.QUERY_PARAMS);
		// The boss's community is taken without a pick, and choosing the head gives staff string
		// 2.
		assertEquals("阳光小区 2", query.communityModle.getCommunity_name() + " " + query.staffString);
	}

	/** A guard picks a community before staff, as the other roles do. */
	@Test
	public void aGuardPicksACommunityBeforeStaff() throws Exception {
		login("guard", "123456");
		BaobiaoActivity baobiao = start(BaobiaoActivity.class, new Intent());
		click(baobiao, R.id.renyuan_select_btn);
		// A guard gets the same reminder as the other roles before any community is chosen.
		assertEquals("请选择小区", toast());
		assertNull(shadowOf(baobiao).getNextStartedActivity());
	}

	/** The screen the activity started, checked to be of type and built. */
	private static <T extends Activity> T open(Activity from, Class<T> type) throws Exception {
		// The started intent must name the expected class before that class is built from it.
		Intent intent = nextStarted(from);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return start(type, intent);
	}

	/** Hands a finished picker's result back to the form, as Android does. */
	private static void returnResult(BaobiaoActivity baobiao, Activity picker) {
		// The picker must already have finished; receiveResult then delivers its result code and
		// intent to the form as onActivityResult would.
		assertTrue(picker.isFinishing());
		shadowOf(baobiao).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	private static void pickCommunity(BaobiaoActivity baobiao, int row) throws Exception {
		click(baobiao, R.id.xiaoyu_select_btn);
		CommonityListActivity picker = open(baobiao, CommonityListActivity.class);
		// Tapping a row chooses that community and closes the picker.
		tap(picker, R.id.listView, row);
		returnResult(baobiao, picker);
	}

	private static void pickPoints(BaobiaoActivity baobiao, int... rows) throws Exception {
		click(baobiao, R.id.xgdian_select_btn);
		XGSelectActivity picker = open(baobiao, XGSelectActivity.class);
		// The picker loads four points from the server before any tap; the taps choose rows and
		// right_btn confirms.
		waitFor(() -> rows(picker, R.id.xgListView) == 4);
		for (int row : rows) {
			tap(picker, R.id.xgListView, row);
		}
		click(picker, R.id.right_btn);
		returnResult(baobiao, picker);
	}

	/** Picks the date daysAgo in the button's dialog; answers it as yyyy-MM-dd. */
	private static String pickDate(BaobiaoActivity baobiao, int button, int daysAgo) {
		click(baobiao, button);
		// The latest alert dialog is the date dialog the button just opened, and its view is the
		// DatePicker.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Calendar day = Calendar.getInstance();
		// Subtracting on the calendar rolls over month and year boundaries.
		day.add(Calendar.DATE, -daysAgo);
		((DatePicker) shadowOf(dialog).getView()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
				day.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the form apply the picked date before any text is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The yyyy-MM-dd form matches the dates the result rows report.
		return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
	}

	private static String name(Activity activity, int listId, int row) {
		ListView list = (ListView) activity.findViewById(listId);
		// populateItems lays out the rows so getChildAt can reach the row's name text; the row
		// must be among the laid-out children.
		shadowOf(list).populateItems();
		return ((TextView) list.getChildAt(row).findViewById(R.id.name)).getText().toString();
	}

	private static String row(PullToRefreshListView list, int i) {
		RecordModle record = (RecordModle) rows(list).getItem(i);
		// The raw state code is used here, not the state name.
		return record.getDates() + " " + record.getBeginTime() + " " + record.getxGPointName() + " " + record.getState();
	}
}
