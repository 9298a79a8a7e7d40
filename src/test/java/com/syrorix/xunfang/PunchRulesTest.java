/*
 * Tests of two rules under the punch flow: how CardManager.load picks a card's text, and how
 * CommonUtil.uploadRecord treats punches by the server's answer. The card test gives load an NFC-A
 * tag with messages passed in, and an NDEF tag whose message sits in the tag's own extras. It then
 * starts NfcSelectActivity with a card that is not a patrol card and with one that has too few
 * fields. The upload test inserts punches through the shared DataHelper, runs two uploads from a
 * bare BaseActivity host and reads which rows remain.
 */
package com.syrorix.xunfang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Parcelable;

import com.syrorix.xunfang.activity.BaseActivity;
import com.syrorix.xunfang.activity.NfcSelectActivity;
import com.syrorix.xunfang.db.DataHelper;
import com.syrorix.xunfang.modle.RecordModle;
import com.syrorix.xunfang.util.CommonUtil;
import com.syrorix.xunfang.xnfc.CardManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Rules the punch rests on: the card's text, keep / delete on upload. */
public class PunchRulesTest extends AppHarness {

	/**
	 * Four &-separated fields, the count NfcSelectActivity requires.
	 */
	private static final NdefRecord TEXT = NdefRecord.createTextRecord("zh", "1&1&东门&东门岗亭");
	/**
	 * A non-text record, placed first in the messages, shows that load passes over it for the text
	 * record behind it.
	 */
	private static final NdefRecord URI = NdefRecord.createUri("http://example.com/");
	/**
	 * Used by kept to insert punches and after each upload to read which rows uploadRecord left.
	 */
	private final DataHelper db = DataHelper.getInstance(RuntimeEnvironment.getApplication());

	/** The card's text is its first text record (scan or tag); NfcSelectActivity needs four fields. */
	@Test
	public void theCardTextIsTheFirstTextRecordWithFourFields() throws Exception {
		// An NFC-A tag with empty extras, so its text can only come from the messages passed as
		// load's third argument.
		Tag nfcA = tag(TagTechnology.NFC_A, new Bundle());
		// The result is "T", then the CommonUtil.regx separator, then the text record's content;
		// the URI record before it is skipped.
		assertEquals("T" + CommonUtil.regx + "1&1&东门&东门岗亭", CardManager.load(nfcA, null, messages(URI, TEXT)));
		// No messages and no NDEF extras on the tag yield null, not an empty string.
		assertNull(CardManager.load(nfcA, null, null));
		Bundle ndef = new Bundle();
		// Here the message rides in the tag's NDEF extras and null is passed for messages, so load
		// has to read the tag itself.
		ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(URI, TEXT));
		assertEquals("T" + CommonUtil.regx + "1&1&东门&东门岗亭", CardManager.load(tag(TagTechnology.NDEF, ndef), null, null));

		login("guard", "123456");
		// Cleared so toast() below reflects only what this start shows.
		ShadowToast.reset();
		NfcSelectActivity nfc = start(NfcSelectActivity.class, scan(nfcA, messages(URI))); // not a patrol card: ignored
		assertNull(toast());
		assertFalse(nfc.isFinishing());
		// Three fields instead of four: the screen rejects the format with a toast and closes.
		nfc = start(NfcSelectActivity.class, scan(nfcA, messages(NdefRecord.createTextRecord("zh", "1&1&东门"))));
		assertEquals("数据格式不对!", toast());
		assertTrue(nfc.isFinishing());
	}

	/** A kept punch the server takes is deleted, a refused one stays; a refused new one is kept with keepOnFail. */
	@Test
	public void uploadDeletesWhatIsTakenAndKeepsWhatFailsOnlyAsAsked() throws Exception {
		login("guard", "123456");
		// kept stores each punch and writes the new row id back, so ids can be compared with the
		// rows that remain.
		RecordModle taken = kept(punch("1"));
		RecordModle refused = kept(punch("5")); // point 5 is not in community 1
		// Never inserted and given no id; the first upload passes keepOnFail false, so this
		// refusal must not add a row.
		RecordModle refusedNew = punch("5");
		upload(Arrays.asList(taken, refused, refusedNew), false);
		// Only the refused kept punch should remain: the accepted one is deleted and the refused
		// new one was not stored.
		List<RecordModle> left = db.record_select("1");
		assertEquals(1, left.size());
		assertEquals(refused.getId(), left.get(0).getId());

		// The new remark must be what the kept row reads afterwards, while the table still holds
		// only two rows, so the second upload does not duplicate it.
		refused.setRemark("再试一次");
		upload(Arrays.asList(refused, refusedNew), true);
		left = db.record_select("1");
		assertEquals(2, left.size());
		// The newly kept punch is listed first; its id matches only because uploadRecord set the
		// new row's id on refusedNew itself.
		assertEquals(refusedNew.getId(), left.get(0).getId());
		assertEquals("再试一次", left.get(1).getRemark());
	}

	/** Uploads from a screen that closes when every punch is answered. */
	private static void upload(List<RecordModle> punches, boolean keepOnFail) throws Exception {
		// A BaseActivity built and resumed by setup() serves as the host; uploadRecord finishes it
		// once every punch is answered, which is what the wait below watches for.
		BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
		CommonUtil.uploadRecord(host, punches, false, true, keepOnFail, DataHelper.getInstance(host));
		assertTrue(waitFor(host::isFinishing));
	}

	private static RecordModle punch(String pointId) {
		RecordModle punch = new RecordModle();
		punch.setUserId("1");
		punch.setCommunityid("1");
		punch.setXgPointID(pointId);
		punch.setXgtime("2024-01-01 10:00:00");
		return punch;
	}

	private RecordModle kept(RecordModle punch) {
		// record_insert's return value is taken as the row id and stored on the model as a string.
		punch.setId(String.valueOf(db.record_insert(punch)));
		return punch;
	}

	private static Tag tag(int tech, Bundle extras) {
		// The technology list and the extras array run in parallel, one bundle per technology; the
		// id is a fixed four bytes.
		return Tag.createMockTag(new byte[] { 1, 2, 3, 4 }, new int[] { tech }, new Bundle[] { extras }, 0);
	}

	private static Parcelable[] messages(NdefRecord... records) {
		// All records go into one message in the given order, so the first record passed is the
		// first one the card holds.
		return new Parcelable[] { new NdefMessage(records) };
	}

	private static Intent scan(Tag tag, Parcelable[] messages) {
		// The action and extras a dispatched card scan carries: the tag and the message array.
		return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setClass(RuntimeEnvironment.getApplication(), NfcSelectActivity.class)
				.putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, messages);
	}
}
