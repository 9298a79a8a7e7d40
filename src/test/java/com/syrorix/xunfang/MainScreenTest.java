/*
 * Walks MainActivity once for each account role. Each of the eight buttons must start its screen,
 * and the lingdao_lin panel must show only for non-guard accounts. Back must take two presses to
 * exit, and logout must return to LoginActivity and clear both the stored and the in-memory
 * session. BUTTONS and SCREENS are parallel arrays matched by index.
 */
package com.syrorix.xunfang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.syrorix.xunfang.activity.AddressListActivity;
import com.syrorix.xunfang.activity.AlarmActivity;
import com.syrorix.xunfang.activity.BaobiaoActivity;
import com.syrorix.xunfang.activity.CommonPhoneActivity;
import com.syrorix.xunfang.activity.FeedBackActivity;
import com.syrorix.xunfang.activity.LoginActivity;
import com.syrorix.xunfang.activity.MainActivity;
import com.syrorix.xunfang.activity.MineActivity;
import com.syrorix.xunfang.activity.MineRecordActivity;
import com.syrorix.xunfang.activity.PaibanActivity;
import com.syrorix.xunfang.activity.R;
import com.syrorix.xunfang.modle.Gloal;

import org.junit.Test;

/** The main screen by role. */
public class MainScreenTest extends AppHarness {

	/**
	 * Order matters: BUTTONS[i] must open SCREENS[i], so a new button needs its screen at the same
	 * index.
	 */
	private static final int[] BUTTONS = { R.id.paiban_btn, R.id.xungeng_btn, R.id.phone_btn, R.id.faceback_btn,
			R.id.address_list_btn, R.id.jingbao_btn, R.id.mine_btn, R.id.baobiao_btn };
	private static final Class<?>[] SCREENS = { PaibanActivity.class, MineRecordActivity.class,
			CommonPhoneActivity.class, FeedBackActivity.class, AddressListActivity.class, AlarmActivity.class,
			MineActivity.class, BaobiaoActivity.class };

	/** Each role's buttons open their screens (reports only for the bosses), back twice exits, log out. */
	@Test
	public void everyRoleGetsItsButtonsBackTwiceExitsAndLogOutClearsTheSession() throws Exception {
		for (String account : new String[] { "guard", "boss", "manager" }) {
			// Each pass logs in again, because the previous pass ended with a logout.
			login(account, "123456");
			MainActivity main = start(MainActivity.class, new Intent());
			boolean boss = !"guard".equals(account);
			// The account is the assert message, so a failure names the role.
			assertEquals(account, boss ? View.VISIBLE : View.GONE, main.findViewById(R.id.lingdao_lin).getVisibility());
			for (int i = 0; i < BUTTONS.length; i++) {
				click(main, BUTTONS[i]);
				Intent opened = nextStarted(main);
				assertEquals(account, SCREENS[i].getName(), opened.getComponent().getClassName());
				// The alarm screen is the one destination that is also told where it was opened
				// from.
				if (BUTTONS[i] == R.id.jingbao_btn) {
					assertEquals("fromMain", opened.getStringExtra("from"));
				}
			}

			// The first back press only shows a toast; the second one finishes the activity.
			main.onBackPressed();
			assertEquals("再按一次退出程序", toast());
			assertFalse(main.isFinishing());
			main.onBackPressed();
			assertTrue(main.isFinishing());

			// A new MainActivity is started because the first one has already finished.
			Activity again = start(MainActivity.class, new Intent());
			click(again, R.id.logout_btn);
			assertEquals(LoginActivity.class.getName(), nextStarted(again).getComponent().getClassName());
			assertTrue(again.isFinishing());
			// Logout leaves the session key present but empty: with the default of null, a removed
			// key would fail this check.
			assertEquals("", again.getSharedPreferences("aiaole", 0).getString("location_session_json", null));
			assertNull(Gloal.userModle);
		}
	}
}
