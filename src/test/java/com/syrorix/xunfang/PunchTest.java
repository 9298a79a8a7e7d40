/*
 * End-to-end tests of punching a patrol card and of the records screen's local tab. Each scan
 * builds an NDEF-discovered intent for NfcSelectActivity; a valid card makes it start
 * DakaDetailActivity, whose send button uploads the punch and finishes. The tests then read
 * MineRecordActivity or UnUpLoadRecordActivity through their list adapters. An answered upload
 * leaves nothing in the local table. With the server stopped, the punch is stored, counted on an
 * already open profile through the UPDATE_LOC_RECORD broadcast and listed. Refusals are checked by
 * their toast and by no screen being started.
 */
package com.syrorix.xunfang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.syrorix.xunfang.activity.DakaDetailActivity;
import com.syrorix.xunfang.activity.MineActivity;
import com.syrorix.xunfang.activity.MineRecordActivity;
import com.syrorix.xunfang.activity.NfcSelectActivity;
import com.syrorix.xunfang.activity.R;
import com.syrorix.xunfang.activity.UnUpLoadRecordActivity;
import com.syrorix.xunfang.db.DataHelper;
import com.syrorix.xunfang.modle.Gloal;
import com.syrorix.xunfang.modle.RecordModle;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Punch a patrol card; the local tab of the patrol records. */
public class PunchTest extends AppHarness {

	/** A scan (the app not running, a saved session) opens the detail; sent, the server has the punch. */
	@Test
	public void aScannedCardIsSentAndShowsInThePatrolRecords() throws Exception {
		// Logging in stores the session; clearing the in-memory user below leaves only that stored
		// session for the scan.
		login("guard", "123456");
		Gloal.userModle = null; // the app was not running
		NfcSelectActivity nfc = start(NfcSelectActivity.class, scan("1&1&东门&东门岗亭"));
		// The detail screen is built from the very intent NfcSelectActivity started, and its point
		// name is the card's third field.
		DakaDetailActivity daka = start(DakaDetailActivity.class, nextStarted(nfc));
		assertEquals("东门", text(daka, R.id.daka_point_name));
		((RadioButton) daka.findViewById(R.id.daka_state_abnormal)).setChecked(true);
		((EditText) daka.findViewById(R.id.daka_remark)).setText("门锁坏了");
		// Sending waits for the server, so finishing is polled for, and the toast is read only
		// after the screen closes.
		click(daka, R.id.daka_send_btn);
		assertTrue(waitFor(daka::isFinishing));
		assertEquals("上传成功", toast());

		ListAdapter records = rows(start(MineRecordActivity.class, null));
		waitFor(() -> records.getCount() > 0);
		// The abnormal radio and the remark set on the detail screen come back as the newest
		// record's state name and remark.
		RecordModle newest = (RecordModle) records.getItem(0);
		assertEquals("东门", newest.getxGPointName());
		assertEquals("异常", newest.getStateName());
		assertEquals("门锁坏了", newest.getRemark());
		// An accepted punch leaves no row in the local table.
		assertTrue(DataHelper.getInstance(daka).record_select("1").isEmpty());
	}

	/** With the server down the punch is kept, counted on the profile and listed. */
	@Test
	public void aPunchThatCannotBeSentIsKeptCountedAndListed() throws Exception {
		// The login intent is kept so the profile can be opened after the server stops, already
		// offline.
		Intent profileIntent = login("guard", "123456");
		server.stop();
		MineActivity profile = start(MineActivity.class, profileIntent);
		waitFor(() -> "网络连接失败，请稍后再试".equals(toast())); // its reminders' request failed
		// The detail screen comes from the intent the scan started, as in the first test.
		DakaDetailActivity daka = start(DakaDetailActivity.class, nextStarted(start(NfcSelectActivity.class, scan("1&2&西门&西门岗亭"))));
		// Sent unchanged; with the server stopped the upload fails and the punch is stored.
		click(daka, R.id.daka_send_btn);
		assertTrue(waitFor(daka::isFinishing));
		assertEquals("上传失败，记录已保存在本地", toast());

		assertEquals("1", text(profile, R.id.text_unupload_count)); // refreshed by UPDATE_LOC_RECORD
		// This list shows the stored 西门 punch while the server is stopped.
		ListAdapter listed = rows(start(UnUpLoadRecordActivity.class, null));
		assertEquals(1, listed.getCount());
		assertEquals("西门", ((RecordModle) listed.getItem(0)).getxGPointName());
	}

	/** A guard can't punch another community's card; a manager can't punch at all. */
	@Test
	public void aCardOfAnotherCommunityAndAManagerAreRefused() throws Exception {
		login("guard", "123456");
		// The card's first field, 2, is not the guard's community, so the scan is refused and no
		// detail screen starts.
		NfcSelectActivity nfc = start(NfcSelectActivity.class, scan("2&5&南门&南门岗亭"));
		assertEquals("当前卡不属于您所在的小区,您没有权限使用", toast());
		assertNull(shadowOf(nfc).getNextStartedActivity());

		nfc.getSharedPreferences("aiaole", 0).edit().clear().commit(); // logged out
		login("manager", "123456");
		// The same card that the guard's account accepts is refused for the manager's account.
		start(NfcSelectActivity.class, scan("1&1&东门&东门岗亭"));
		assertEquals("您的账号不支持上传记录", toast());
	}

	/** The records screen's popup, 本地, lists the punches kept on the phone. */
	@Test
	public void theLocalTabListsTheKeptPunches() throws Exception {
		login("guard", "123456");
		// A minimal kept punch with only a user id and a point name is enough for the local tab to
		// list it.
		RecordModle punch = new RecordModle();
		punch.setUserId("1");
		punch.setxGPointName("地下车库");
		DataHelper.getInstance(RuntimeEnvironment.getApplication()).record_insert(punch);
		MineRecordActivity records = start(MineRecordActivity.class, null);
		waitFor(() -> rows(records).getCount() > 0); // patrol records came
		// right_btn opens a popup; the application shadow's latest popup window gives its content
		// view and menu list.
		click(records, R.id.right_btn);
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((ListView) menu.findViewById(R.id.menu_list)).performItemClick(null, 0, 0); // 本地记录
		assertEquals("本地记录", text(records, R.id.head_title));
		// After the switch the list holds only the kept punch, not the patrol records loaded
		// before.
		assertEquals(1, rows(records).getCount());
		assertEquals("地下车库", ((RecordModle) rows(records).getItem(0)).getxGPointName());
	}

	/** The intent an NFC card holding that text starts NfcSelectActivity with. */
	private static Intent scan(String text) {
		// A mock NFC-A tag with empty extras; the text reaches the activity only through the
		// intent's message array.
		Tag tag = Tag.createMockTag(new byte[] { 1, 2, 3, 4 }, new int[] { TagTechnology.NFC_A }, new Bundle[] { new Bundle() }, 0);
		NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("zh", text));
		return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setClass(RuntimeEnvironment.getApplication(), NfcSelectActivity.class)
				.putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { message });
	}

	/** The rows of a records screen's list. */
	private static ListAdapter rows(Activity screen) {
		// Both records screens keep their PullToRefreshListView under R.id.listView, so one helper
		// serves them.
		return rows((PullToRefreshListView) screen.findViewById(R.id.listView));
	}
}
