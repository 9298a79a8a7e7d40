/*
 * Holds a user's profile: ids, company, account, mobile, type and boss flags, and community
 * context. Gloal.userModle can keep one shared instance. Unlike the other models this class is not
 * Serializable. It keeps community as a raw JSONObject alongside the typed currentCommunity and
 * communityList.
 */
package com.syrorix.xunfang.modle;

import java.util.List;

import org.json.JSONObject;

public class UserModle {
	private String staffid;//员工ID
	private String companyname;//公司名称
	private String typeid;
	private String objectname;
	
	private CommunityModle currentCommunity;//当前操作小区
	/**
	 * Has no access modifier, so code in the same package can change it directly, bypassing the
	 * accessors.
	 */
	List<CommunityModle> communityList;  //小区列表
	/**
	 * Stored as given. Nothing here parses it into currentCommunity or communityList.
	 */
	private JSONObject community;
	
	private String account;//账号
	private String mobile;//手机号
	private String pwd;  
	private String departid;
	private String isboss;
	/**
	 * Stored separately from currentCommunity, and neither setter updates the other.
	 */
	private String curCommunityId;
	private String pic;
	private String lgcode;
	
	public String getCompanyname() {
		return companyname;
	}
	public void setCompanyname(String companyname) {
		this.companyname = companyname;
	}
	public String getCurCommunityId() {
		return curCommunityId;
	}
	public void setCurCommunityId(String curCommunityId) {
		this.curCommunityId = curCommunityId;
	}
	public CommunityModle getCurrentCommunity() {
		return currentCommunity;
	}
	public void setCurrentCommunity(CommunityModle currentCommunity) {
		this.currentCommunity = currentCommunity;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public List<CommunityModle> getCommunityList() {
		return communityList;
	}
	public String getStaffid() {
		return staffid;
	}
	public void setStaffid(String staffid) {
		this.staffid = staffid;
	}
	public void setCommunityList(List<CommunityModle> communityList) {
		this.communityList = communityList;
	}
	public String getIsboss() {
		return isboss;
	}
	public void setIsboss(String isboss) {
		this.isboss = isboss;
	}
	public String getDepartid() {
		return departid;
	}
	public void setDepartid(String departid) {
		this.departid = departid;
	}
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public String getPwd() {
		return pwd;
	}
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
	/**
	 * True only when typeid is exactly "2". Because equals is called on the literal, a null typeid
	 * returns false rather than throwing.
	 */
	public boolean isBaoan(){
		return "2".equals(typeid);
	}
	/**
	 * True only when isboss is "1". Any other value, such as "0" or null, returns false.
	 */
	public boolean isBoss(){
		return "1".equals(isboss);
	}
	public String getPic() {
		return pic;
	}
	public void setPic(String pic) {
		this.pic = pic;
	}
	public String getLgcode() {
		return lgcode;
	}
	public void setLgcode(String lgcode) {
		this.lgcode = lgcode;
	}
	public String getObjectname() {
		return objectname;
	}
	public void setObjectname(String objectname) {
		this.objectname = objectname;
	}
	public String getTypeid() {
		return typeid;
	}
	public void setTypeid(String typeid) {
		this.typeid = typeid;
	}
	public JSONObject getCommunity() {
		return community;
	}
	public void setCommunity(JSONObject community) {
		this.community = community;
	}
}
