/*
 * Reads the point text a patrol card carries. FILTERS and TECHLISTS are the filters for NFC
 * foreground dispatch. load takes a tag and the NDEF messages in the form an NFC intent carries
 * them. It walks every record of every message, parseText accepts only well-known text records,
 * and the first text found is returned with "T" and CommonUtil.regx in front.
 */
package com.syrorix.xunfang.xnfc;

import android.content.IntentFilter;
import android.content.res.Resources;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.os.Parcelable;

import com.syrorix.xunfang.util.CommonUtil;

import java.util.Arrays;

/**
 * 巡更卡读取：卡内第一条NDEF文本记录即巡更点信息
 */
public final class CardManager {

	/**
	 * 前台分发的过滤：NDEF卡（任意类型）和按技术发现的卡
	 */
	public static IntentFilter[] FILTERS;

	/**
	 * Each inner array is one tech list. A tag matches when it supports all techs of any one list,
	 * so either Ndef or NfcA alone is enough.
	 */
	public static String[][] TECHLISTS = new String[][] {
			{ Ndef.class.getName() }, { NfcA.class.getName() } };

	static {
		try {
			FILTERS = new IntentFilter[] {
					new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED, "*/*"),
					new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED) };
		} catch (IntentFilter.MalformedMimeTypeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns "T" + CommonUtil.regx + the text of the first NDEF text record, taken from
	 * ndefMessages or, when that is null, from the tag's cached NDEF message; null when the card
	 * holds no text record. res is not used.
	 */
	public static String load(Parcelable parcelable, Resources res, Parcelable[] ndefMessages) {
		if (ndefMessages == null) {
			// The tag is used only when no messages were passed; getCachedNdefMessage returns what
			// was read when the tag was discovered, without reading the card again.
			Ndef ndef = Ndef.get((Tag) parcelable);
			if (ndef == null || ndef.getCachedNdefMessage() == null) {
				return null;
			}
			ndefMessages = new Parcelable[] { ndef.getCachedNdefMessage() };
		}
		// Messages and records are searched in order, and the first text record found ends the
		// search; a card whose records are all of other types gives null.
		for (int i = 0; i < ndefMessages.length; i++) {
			NdefRecord[] records = ((NdefMessage) ndefMessages[i]).getRecords();
			for (int j = 0; j < records.length; j++) {
				String text = parseText(records[j]);
				if (text != null) {
					return "T" + CommonUtil.regx + text;
				}
			}
		}
		return null;
	}

	/**
	 * Text record payload: status byte (bit 7 set for UTF-16, bits 0-5 the language code length),
	 * the language code, then the text.
	 */
	private static String parseText(NdefRecord record) {
		if (record.getTnf() != NdefRecord.TNF_WELL_KNOWN
				|| !Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
			return null;
		}
		byte[] payload = record.getPayload();
		if (payload == null || payload.length == 0) {
			return null;
		}
		// The UTF-16 branch only tells Java the charset name; the text is decoded from just past
		// the language code to the end of the payload.
		String encoding = (payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16";
		int langLength = payload[0] & 0x3F;
		try {
			// A language length larger than the payload makes the offset or length out of range.
			// The exception is caught and the record yields null, so load moves on to the next
			// record.
			return new String(payload, 1 + langLength, payload.length - 1 - langLength, encoding);
		} catch (Exception e) {
			return null;
		}
	}
}
