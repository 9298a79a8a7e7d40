package com.syrorix.xunfang;

import static org.junit.Assert.assertEquals;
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

/** Job 8: shift schedule. */
public class PaibanTest extends AppHarness {

	/** Job 8: today's shifts, the next page, another day, then today again from the one-day cache. */
	@Test
	public void weekDaysShiftsPagesAndTodaysCache() throws Exception {
		login("guard", "123456");
		PaibanActivity paiban = start(PaibanActivity.class, new Intent());
		ListView week = paiban.findViewById(R.id.weekListView);
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		assertEquals(7, week.getAdapter().getCount());
		assertEquals("周日", week.getAdapter().getItem(0));
		assertEquals(View.GONE, week.getAdapter().getView(today, null, week).findViewById(R.id.icon).getVisibility());
		assertEquals(View.VISIBLE, week.getAdapter().getView((today + 1) % 7, null, week).findViewById(R.id.icon).getVisibility());

		final PullToRefreshListView list = paiban.findViewById(R.id.paibanListView);
		waitFor(() -> rows(list).getCount() == 10);
		PaiBanModle first = (PaiBanModle) rows(list).getItem(0);
		assertEquals("00:00 02:00 东门 张三", first.getBeginTime() + " " + first.getEndTime() + " " + first.getxGPointName() + " " + first.getRealName());
		pullUp(list);
		waitFor(() -> rows(list).getCount() == 12);
		assertEquals(12, rows(list).getCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list.getMode());

		int other = (today + 1) % 7;
		week.performItemClick(null, other, other);
		assertEquals(View.GONE, week.getAdapter().getView(other, null, week).findViewById(R.id.icon).getVisibility());
		waitFor(() -> rows(list).getCount() == 10);
		assertEquals(10, rows(list).getCount());

		server.stop();
		PaibanActivity again = start(PaibanActivity.class, new Intent());
		assertEquals(10, rows((PullToRefreshListView) again.findViewById(R.id.paibanListView)).getCount());
	}

	/** A manager's next page holds the community's other shifts too, as his first page does. */
	@Test
	public void aManagersNextPageIsTheWholeCommunitysToo() throws Exception {
		login("manager", "123456");
		final PullToRefreshListView list = start(PaibanActivity.class, new Intent()).findViewById(R.id.paibanListView);
		waitFor(() -> rows(list).getCount() == 10);
		pullUp(list);
		waitFor(() -> rows(list).getCount() == 13);
		assertEquals(13, rows(list).getCount());
	}
}
