/*
 * Holds one staff member's id, picture, real name, community id and mobile number as Strings. The
 * accessors only get and set these fields. The class is Serializable, so a whole instance can be
 * passed between components as one value.
 */
package com.syrorix.xunfang.modle;

import java.io.Serializable;

public class StaffModle implements Serializable{
	private static final long serialVersionUID = 1L;
	private String id;
	private String staffpic;
	private String realname;
	private String communityid;
	private String mobile;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getStaffpic() {
		return staffpic;
	}
	public void setStaffpic(String staffpic) {
		this.staffpic = staffpic;
	}
	public String getRealname() {
		return realname;
	}
	public void setRealname(String realname) {
		this.realname = realname;
	}
	public String getCommunityid() {
		return communityid;
	}
	public void setCommunityid(String communityid) {
		this.communityid = communityid;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	
}
