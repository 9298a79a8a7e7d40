/*
 * A plain holder of a staff member, filled by AnalysisUtil.getRenYuanModleList from "id",
 * "realname", "shortmobile", "staffpic" and "rolename".
 */
package com.syrorix.xunfang.modle;

/**
 * A staff member of a department in the address book and the staff pickers.
 */
public class RenYuanModle {

	private String id;
	private String realName;
	/**
	 * Kept as the server's text; since it is read with optString, a missing field becomes ""
	 * rather than null.
	 */
	private String shortMobile;
	private String staffPic;
	private String roleName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getShortMobile() {
		return shortMobile;
	}

	public void setShortMobile(String shortMobile) {
		this.shortMobile = shortMobile;
	}

	public String getStaffPic() {
		return staffPic;
	}

	public void setStaffPic(String staffPic) {
		this.staffPic = staffPic;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
}
