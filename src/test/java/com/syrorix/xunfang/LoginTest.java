/*
 * Checks the log-in screen's validation order and its outcomes against the fake server. The first
 * test presses the button with an empty account, then an empty password, then a wrong password,
 * and expects a toast each time and no session. It then logs in properly through login and checks
 * the profile intent, the stored user and the saved session JSON. The second test stops the
 * server, so the progress dialog must close on the network failure.
 */
package com.syrorix.xunfang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.syrorix.xunfang.activity.LoginActivity;
import com.syrorix.xunfang.activity.MineActivity;
import com.syrorix.xunfang.activity.R;
import com.syrorix.xunfang.modle.Gloal;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Log in. */
public class LoginTest extends AppHarness {

	/**
	 * Validation runs in a fixed order: the account is checked before the password, and each press
	 * reports only the first problem it finds.
	 */
	@Test
	public void emptyFieldsAndWrongPasswordAreRefusedAndTheRightOneOpensTheProfile() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		click(login, R.id.login_button);
		assertEquals("账号不能为空", toast());
		((EditText) login.findViewById(R.id.name_input)).setText("guard");
		click(login, R.id.login_button);
		assertEquals("密码不能为空", toast());
		((EditText) login.findViewById(R.id.pwd_input)).setText("wrong");
		click(login, R.id.login_button);
		// The wrong-password answer comes back asynchronously, so the toast is awaited before it
		// is asserted.
		waitFor(() -> "账号或密码错误".equals(toast()));
		assertEquals("账号或密码错误", toast());
		// A refused log-in clears the password field.
		assertEquals("", text(login, R.id.pwd_input));
		assertNull(Gloal.userModle);

		Intent profile = login("guard", "123456");
		assertEquals(MineActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("登录成功", toast());
		assertEquals("张三", Gloal.userModle.getObjectname());
		// The session JSON kept under location_session_json includes the password that was typed.
		assertTrue(login.getSharedPreferences("aiaole", 0).getString("location_session_json", "").contains("\"pwd\":\"123456\""));
	}

	/** A log-in the server does not answer closes its dialog and says so. */
	@Test
	public void aLoginWithNoAnswerClosesItsDialogAndSaysSo() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		((EditText) login.findViewById(R.id.name_input)).setText("guard");
		((EditText) login.findViewById(R.id.pwd_input)).setText("123456");
		server.stop();
		click(login, R.id.login_button);
		// The dialog must be showing while the request is pending, and closed once the failure
		// toast appears.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(waitFor(() -> "网络连接失败，请稍后再试".equals(toast())));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
