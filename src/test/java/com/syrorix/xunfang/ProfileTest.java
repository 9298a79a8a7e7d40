/*
 * Robolectric tests of the profile screen and the about-us screen. The first test stores one kept
 * punch in the local database and logs in as a manager. It then checks the profile's fields,
 * follows the about-us and log-out buttons, and logs in again as a guard to see the manager-only
 * parts hidden. The second test checks only which address the about page's WebView loads.
 */
package com.syrorix.xunfang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.syrorix.xunfang.activity.AboutUsActivity;
import com.syrorix.xunfang.activity.LoginActivity;
import com.syrorix.xunfang.activity.MineActivity;
import com.syrorix.xunfang.activity.R;
import com.syrorix.xunfang.db.DataHelper;
import com.syrorix.xunfang.modle.Gloal;
import com.syrorix.xunfang.modle.RecordModle;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The profile and about us. */
public class ProfileTest extends AppHarness {

	/** The profile shows the user, community, version and kept punches; about us; log out. */
	@Test
	public void profileShowsTheUserAndItsButtonsWork() throws Exception {
		// Inserted before the profile starts, so the profile's count of kept punches already
		// includes it; SessionTest seeds the same user id 3 for the manager.
		RecordModle kept = new RecordModle();
		kept.setUserId("3");
		kept.setCommunityid("1");
		kept.setXgPointID("1");
		DataHelper.getInstance(RuntimeEnvironment.getApplication()).record_insert(kept);

		// The intent login returns is the one the profile is started with.
		MineActivity mine = start(MineActivity.class, login("manager", "123456"));
		assertEquals("manager", text(mine, R.id.zh_text));
		assertEquals("王经理", text(mine, R.id.name));
		assertEquals(View.VISIBLE, mine.findViewById(R.id.switch_btn).getVisibility());
		assertEquals("阳光小区", text(mine, R.id.cur_xiaoqu_text));
		assertEquals("当前版本：v1.0", text(mine, R.id.version_text));
		// The version check answers with a toast saying the app is current.
		click(mine, R.id.update_version_btn);
		assertEquals("当前版本已是最新版", toast());
		assertEquals(View.VISIBLE, mine.findViewById(R.id.unupload_lin).getVisibility());
		assertEquals("1", text(mine, R.id.text_unupload_count));
		ImageView head = (ImageView) mine.findViewById(R.id.headimg);
		// the default icon until the picture (32 px) is downloaded
		assertTrue(waitFor(() -> shadowOf(head.getDrawable()).getCreatedFromResId() != R.drawable.mine_def_icon
				&& ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 32));

		// Each started screen is read with nextStarted, so the null check after log out proves
		// only the login screen was started.
		click(mine, R.id.wode_aboutus_btn);
		assertEquals(AboutUsActivity.class.getName(), nextStarted(mine).getComponent().getClassName());
		click(mine, R.id.logout_btn);
		assertEquals(LoginActivity.class.getName(), nextStarted(mine).getComponent().getClassName());
		// getNextStartedActivity consumes the shadow's queue, so null here means nothing was
		// started after the login screen.
		assertNull(shadowOf(mine).getNextStartedActivity());
		assertTrue(mine.isFinishing());
		// Log out leaves the session key present but empty rather than removed, and drops the
		// in-memory user.
		assertEquals("", mine.getSharedPreferences("aiaole", 0).getString("location_session_json", null));
		assertNull(Gloal.userModle);

		// The guard has no head picture, no community switch and no kept-punch row.
		MineActivity guard = start(MineActivity.class, login("guard", "123456"));
		ImageView icon = (ImageView) guard.findViewById(R.id.headimg);
		assertEquals(R.drawable.mine_def_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, guard.findViewById(R.id.switch_btn).getVisibility());
		assertEquals(View.GONE, guard.findViewById(R.id.unupload_lin).getVisibility());
	}

	/** About us loads the company's page. */
	@Test
	public void aboutUsLoadsTheAboutPage() {
		// About us needs no login; its address is the static Gloal.about_us, so the WebView is
		// compared with that field rather than a literal.
		AboutUsActivity about = start(AboutUsActivity.class, new Intent());
		WebView web = (WebView) about.findViewById(R.id.webView);
		assertEquals(Gloal.about_us, shadowOf(web).getLastLoadedUrl());
	}
}
