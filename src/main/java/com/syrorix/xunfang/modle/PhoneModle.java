/*
 * A plain holder of a phone's label and number, filled by AnalysisUtil.getPhoneList from
 * "phonename" and "phonenumber".
 */
package com.syrorix.xunfang.modle;

/**
 * One common phone number of the current community.
 */
public class PhoneModle {

	private String phonename;
	private String phoneNumber;

	public String getPhonename() {
		return phonename;
	}

	public void setPhonename(String phonename) {
		this.phonename = phonename;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
}
