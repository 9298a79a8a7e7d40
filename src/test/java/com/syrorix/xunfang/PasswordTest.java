/*
 * Runs the two-stage password change reached from the profile. The first stage sends an SMS code
 * to the bound phone, and only a correct code swaps check_lin for update_lin. The second stage
 * checks the old and new passwords on the device in order, then on the server; afterwards the test
 * clears stored state and logs in with the new password. submit types into one field, clears
 * earlier toasts and waits for the expected one, and fields keep their values between calls.
 */
package com.syrorix.xunfang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.syrorix.xunfang.activity.MineActivity;
import com.syrorix.xunfang.activity.R;
import com.syrorix.xunfang.activity.UpdatePwdActivity;
import com.syrorix.xunfang.modle.Gloal;
import com.syrorix.xunfang.util.NetRestClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Change the password. */
public class PasswordTest extends AppHarness {

	/** The SMS code is checked, the new password's rules apply, and the new password is kept. */
	@Test
	public void smsCodeThenNewPasswordIsKeptByServerAndSession() throws Exception {
		MineActivity mine = start(MineActivity.class, login("guard", "123456"));
		click(mine, R.id.update_pwd_btn);
		UpdatePwdActivity screen = start(UpdatePwdActivity.class, nextStarted(mine));
		assertTrue(text(screen, R.id.bind_tishi).contains("13800000001"));

		click(screen, R.id.get_code_btn);
		assertTrue(waitFor(() -> "验证码已发送".equals(toast())));
		// The code button stays disabled after sending, which blocks repeated requests.
		assertFalse(screen.findViewById(R.id.get_code_btn).isEnabled());
		submit(screen, R.id.input_checkCode, R.id.vcode_btn, "abc", "验证码错误");
		assertEquals(View.GONE, screen.findViewById(R.id.update_lin).getVisibility());
		// server.smsCode gives the code the fake server sent to that number.
		type(screen, R.id.input_checkCode, server.smsCode("13800000001"));
		click(screen, R.id.vcode_btn);
		assertTrue(waitFor(() -> screen.findViewById(R.id.update_lin).getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, screen.findViewById(R.id.check_lin).getVisibility());

		submit(screen, R.id.input_oldpwd, R.id.done_btn, "", "请输入原密码");
		// Fields are filled one at a time, so each toast names the next missing or bad field; the
		// old password itself is judged only by the server.
		submit(screen, R.id.input_oldpwd, R.id.done_btn, "wrong", "请输入新密码");
		// "abc" is too short, and "abc_123" fails on its underscore although its length of 7 fits.
		submit(screen, R.id.input_newspwd, R.id.done_btn, "abc", "请输入6-16字符密码");
		submit(screen, R.id.input_newspwd, R.id.done_btn, "abc_123", "请输入6-16字符密码");
		submit(screen, R.id.input_newspwd, R.id.done_btn, "abc123", "两次输入的新密码不一致");
		// With every check on the device passed, the server rejects the old password "wrong".
		submit(screen, R.id.input_newspwd_again, R.id.done_btn, "abc123", "原密码错误");
		assertFalse(screen.isFinishing());
		server.stop(); // no answer: the dialog closes
		submit(screen, R.id.input_oldpwd, R.id.done_btn, "123456", "网络连接失败，请稍后再试");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// start(0) lets the server pick a free port, so the client's base address must be set
		// again to that port.
		server.start(0);
		System.setProperty(NetRestClient.SERVER_SETTING, "http://127.0.0.1:" + server.getPort() + "/");
		submit(screen, R.id.input_oldpwd, R.id.done_btn, "123456", "密码修改成功");
		assertTrue(screen.isFinishing());
		assertEquals("abc123", Gloal.userModle.getPwd());
		String session = screen.getSharedPreferences("aiaole", 0).getString("location_session_json", "");
		assertEquals("abc123", new JSONObject(session).getString("pwd"));

		// Clearing the preferences and the in-memory user makes login go to the server with the
		// new password, not to a saved session.
		screen.getSharedPreferences("aiaole", 0).edit().clear().commit();
		Gloal.userModle = null;
		Intent profile = login("guard", "abc123");
		assertEquals(MineActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("张三", Gloal.userModle.getObjectname());
	}

	private static void type(UpdatePwdActivity screen, int field, String value) {
		((EditText) screen.findViewById(field)).setText(value);
	}

	/** Types value, presses the button and waits for the toast. */
	private static void submit(UpdatePwdActivity screen, int field, int button, String value, String expected)
			throws Exception {
		type(screen, field, value);
		// The reset keeps a toast left from an earlier step from satisfying the wait.
		ShadowToast.reset();
		click(screen, button);
		waitFor(() -> expected.equals(toast()));
		assertEquals(expected, toast());
	}
}
