/*
 * Checks two lists for the guard: the community's common phones, and an address book that nests
 * departments, leaders and staff. The address test steps down from the top departments into one
 * department. There a leader row dials at once and a team row opens RenYuanListActivity, where a
 * staff row without a number gives a toast instead of a call. names flattens any of these adapters
 * into one space-separated line, and assertCalled reads the next started intent as a call.
 */
package com.syrorix.xunfang;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syrorix.xunfang.activity.AddressListActivity;
import com.syrorix.xunfang.activity.CommonPhoneActivity;
import com.syrorix.xunfang.activity.R;
import com.syrorix.xunfang.activity.RenYuanListActivity;
import com.syrorix.xunfang.modle.RenYuanModle;
import com.syrorix.xunfang.modle.TXDepartOrBossModle;

import org.junit.Test;

/** Common phone numbers and the department address book. */
public class PhoneAndAddressTest extends AppHarness {

	/** The community's phones with their names and numbers. */
	@Test
	public void commonPhonesOfTheCommunity() throws Exception {
		login("guard", "123456");
		CommonPhoneActivity phones = start(CommonPhoneActivity.class, new Intent());
		final ListView list = phones.findViewById(R.id.listView);
		waitFor(() -> list.getAdapter().getCount() > 0);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are built through getView with no recycled view, as the list builds a fresh
			// row.
			View row = list.getAdapter().getView(i, null, list);
			shown.append(((TextView) row.findViewById(R.id.name)).getText()).append(' ')
					.append(((TextView) row.findViewById(R.id.phone_number)).getText()).append(';');
		}
		assertEquals("物业服务中心 0571-88880001;保安值班室 0571-88880002;维修热线 0571-88880003;", shown.toString());
	}

	/** Departments down to the staff of one, calling short numbers; no number gives a toast. */
	@Test
	public void departmentsHeadsAndStaffWithTheirShortNumbers() throws Exception {
		login("guard", "123456");
		AddressListActivity top = start(AddressListActivity.class, new Intent());
		final ListView topList = top.findViewById(R.id.listView);
		waitFor(() -> topList.getAdapter().getCount() > 0);
		assertEquals("保安部 管理处", names(topList.getAdapter()));
		// Position 0 is the first department, and clicking it opens another AddressListActivity
		// holding that department's children.
		topList.performItemClick(null, 0, 0);

		AddressListActivity security = start(AddressListActivity.class, nextStarted(top));
		assertEquals("保安部", text(security, R.id.head_title));
		final ListView securityList = security.findViewById(R.id.listView);
		waitFor(() -> securityList.getAdapter().getCount() > 0);
		assertEquals("保安一队 保安二队 李队长", names(securityList.getAdapter()));
		// Position 2 is a leader, not a team, so the click dials the leader's short number
		// directly.
		securityList.performItemClick(null, 2, 2);
		assertCalled(security, "tel:6602");
		securityList.performItemClick(null, 0, 0);

		Intent team = nextStarted(security);
		assertEquals(RenYuanListActivity.class.getName(), team.getComponent().getClassName());
		RenYuanListActivity staff = start(RenYuanListActivity.class, team);
		assertEquals("保安一队", text(staff, R.id.head_title));
		final ListView staffList = staff.findViewById(R.id.listView);
		waitFor(() -> staffList.getAdapter().getCount() > 0);
		assertEquals("张三 赵六", names(staffList.getAdapter()));
		View shown = staffList.getAdapter().getView(0, null, staffList); // 保安, then shown again for 赵六, who has no role
		// The first row is passed back as convertView; the description must be cleared rather than
		// keep the previous person's role.
		assertEquals("", text(staffList.getAdapter().getView(1, shown, staffList), R.id.desc_text));
		staffList.performItemClick(null, 0, 0);
		assertCalled(staff, "tel:6601");
		staffList.performItemClick(null, 1, 1);
		assertEquals("该用户没有可用号码", toast());
		// No call intent was started for the person without a number.
		assertEquals(null, shadowOf(staff).getNextStartedActivity());
	}

	private static String names(ListAdapter adapter) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object row = adapter.getItem(i);
			// Staff lists hold RenYuanModle, and every other row is taken as TXDepartOrBossModle,
			// so a row of any other type fails the cast.
			if (row instanceof RenYuanModle) {
				names.append(((RenYuanModle) row).getRealName());
			} else {
				TXDepartOrBossModle item = (TXDepartOrBossModle) row;
				// A leader row contributes the leader's real name, and a department row its
				// department name.
				names.append(item.isBossStaff() ? item.getBoss_realName() : item.getDepartName());
			}
			// The separator goes only between items, so three rows give two spaces and no trailing
			// space.
			names.append(i < adapter.getCount() - 1 ? " " : "");
		}
		return names.toString();
	}

	/**
	 * Reads a TextView from a single row view, where the harness's text is called with an
	 * activity.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void assertCalled(Activity activity, String number) {
		// This consumes the next started intent, so each call check must directly follow its own
		// click.
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(number, call.getDataString());
	}
}
