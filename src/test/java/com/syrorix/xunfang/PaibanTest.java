/*
 * Drives the shift schedule screen, which pairs a seven-day week list with a paged pull-to-refresh
 * shift list. The guard test checks that the week starts on Sunday and that the selected day hides
 * its icon. It also loads pages of ten, switches the day, and then reads today's shifts from the
 * cache with the server stopped. The manager test checks a larger second page, and that a slow
 * answer for one day does not replace the list after the user has moved on.
 */
package com.syrorix.xunfang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.syrorix.xunfang.activity.PaibanActivity;
import com.syrorix.xunfang.activity.R;
import com.syrorix.xunfang.modle.PaiBanModle;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;

/** Shift schedule. */
public class PaibanTest extends AppHarness {

	/** Today's shifts, the next page, another day, then today again from the one-day cache. */
	@Test
	public void weekDaysShiftsPagesAndTodaysCache() throws Exception {
		login("guard", "123456");
		PaibanActivity paiban = start(PaibanActivity.class, new Intent());
		ListView week = paiban.findViewById(R.id.weekListView);
		// Calendar counts Sunday as 1, so subtracting 1 gives the week list index, from Sunday 0
		// through Saturday 6.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		assertEquals(7, week.getAdapter().getCount());
		assertEquals("周日", week.getAdapter().getItem(0));
		// The icon is hidden on the selected row, which starts as today; (today + 1) % 7 wraps
		// Saturday 6 round to Sunday 0.
		assertEquals(View.GONE, week.getAdapter().getView(today, null, week).findViewById(R.id.icon).getVisibility());
		assertEquals(View.VISIBLE, week.getAdapter().getView((today + 1) % 7, null, week).findViewById(R.id.icon).getVisibility());

		final PullToRefreshListView list = paiban.findViewById(R.id.paibanListView);
		// The first page holds ten rows, and pulling up adds the next page, two more rows for the
		// guard.
		waitFor(() -> rows(list).getCount() == 10);
		PaiBanModle first = (PaiBanModle) rows(list).getItem(0);
		assertEquals("00:00 02:00 东门 张三", first.getBeginTime() + " " + first.getEndTime() + " " + first.getxGPointName() + " " + first.getRealName());
		pullUp(list);
		waitFor(() -> rows(list).getCount() == 12);
		assertEquals(12, rows(list).getCount());
		// After the last page the list offers only pull from the start; idling lets the mode
		// change that follows the load run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list.getMode());

		int other = (today + 1) % 7;
		week.performItemClick(null, other, other);
		assertEquals(View.GONE, week.getAdapter().getView(other, null, week).findViewById(R.id.icon).getVisibility());
		waitFor(() -> rows(list).getCount() == 10);
		assertEquals(10, rows(list).getCount());

		// With the server down, the new screen can show today's ten rows only from the one-day
		// cache, and it must have them at once, without waiting.
		server.stop();
		PaibanActivity again = start(PaibanActivity.class, new Intent());
		assertEquals(10, rows((PullToRefreshListView) again.findViewById(R.id.paibanListView)).getCount());
	}

	/** A manager's next page holds the community's other shifts too; a late answer for another day is not shown. */
	@Test
	public void aManagersNextPageIsTheWholeCommunitysTooAndALateDayIsNotShown() throws Exception {
		login("manager", "123456");
		PaibanActivity paiban = start(PaibanActivity.class, new Intent());
		final PullToRefreshListView list = paiban.findViewById(R.id.paibanListView);
		waitFor(() -> rows(list).getCount() == 10);
		pullUp(list);
		// The manager's second page adds three rows rather than two.
		waitFor(() -> rows(list).getCount() == 13);
		assertEquals(13, rows(list).getCount());

		// 赵六 has weekday shifts, 孙七 weekend ones: the other day is Monday or Sunday
		ListView week = paiban.findViewById(R.id.weekListView);
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		// On Sunday or Saturday the other day is Monday, otherwise Sunday, so it is never today
		// and always falls on one of the two extra staff members' days.
		int other = today == 0 || today == 6 ? 1 : 0;
		String otherStaff = other == 1 ? "赵六" : "孙七";
		week.performItemClick(null, other, other);
		waitFor(() -> shows(list, otherStaff));
		week.performItemClick(null, today, today); // from the cache
		pullDown(list); // asked again
		week.performItemClick(null, other, other); // from the cache
		// settle lets pending answers arrive; the list must still show the other day, so the late
		// answer for today must not replace it.
		settle();
		assertTrue(shows(list, otherStaff));
	}

	private static boolean shows(PullToRefreshListView list, String staff) {
		for (int i = 0; i < rows(list).getCount(); i++) {
			if (staff.equals(((PaiBanModle) rows(list).getItem(i)).getRealName())) {
				return true;
			}
		}
		return false;
	}
}
