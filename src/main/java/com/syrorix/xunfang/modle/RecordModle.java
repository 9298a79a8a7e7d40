/*
 * Carries one record between components as a Serializable object, and to and from the xg_record
 * table. The DB_ constants name that table's columns, and DataHelper uses them as keys when it
 * writes. Besides id, only ten fields are stored: userId, xgtime, remark, picBase64, isok,
 * xgPointID, xGPointName, communityid, stateName and position. The other fields are plain holders
 * that are never saved locally. Every field is a String, including ids and times.
 */
package com.syrorix.xunfang.modle;

import java.io.Serializable;

public class RecordModle implements Serializable{

	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 3100840658348174184L;
	
	private String id;//主键ID
	/**
	 * The key that DataHelper matches in update and delete. The id field holds its value as a
	 * string.
	 */
	public static final String DB_ID = "_id";//主键ID
	
	/**
	 * Kept apart from id. DataHelper never reads or writes it.
	 */
	private String rowid;
	private String userId;
	public static final String DB_UserId = "userId";
	private String staffID;
	private String realName;
	private String staffName;
	
	private String xgtime;
	/**
	 * This column is filled from xgtime, not from the recordTime field, in DataHelper's insert,
	 * update and select.
	 */
	public static final String DB_RecordTime = "recordTime";
	/**
	 * Has no column, so it is lost when a record goes through the local table.
	 */
	private String recordTime;
	private String remark;
	public static final String DB_Remark = "remark";
	private String picBase64;
	public static final String DB_PIC = "picBase64";
	private String isok;
	public static final String DB_Isok = "isok";
	
	private String xgPointID;
	public static final String DB_xgPointID = "xgPointID";
	private String xGPointName;
	public static final String DB_xgPointName = "xgPointName";
	private String communityid;
	public static final String DB_Communityid = "communityid";
	private String stateName;
	public static final String DB_StateName = "stateName";
	private String position; //定位信息
	/**
	 * The column name uses the spelling mPostion. The select SQL in DataHelper must spell it the
	 * same way.
	 */
	public static final String DB_Position = "mPostion";
	
	private String state;
	private String days;
	public String getDays() {
		return days;
	}
	public void setDays(String days) {
		this.days = days;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	
	private String staffMobile;
	private String mobile;
	private String batchID;
	public String getBatchID() {
		return batchID;
	}
	public void setBatchID(String batchID) {
		this.batchID = batchID;
	}
	private String dates;
	private String beginTime;
	private String endTime;
	
	private String recordType;
	/**
	 * Constants kept next to recordType. setRecordType does not check values against them.
	 */
	public static final String JILU_TYPE = "jilu";
	public static final String KAOQIN_TYPE = "kaoqin";
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getStaffMobile() {
		return staffMobile;
	}
	public void setStaffMobile(String staffMobile) {
		this.staffMobile = staffMobile;
	}
	public String getRecordType() {
		return recordType;
	}
	public void setRecordType(String recordType) {
		this.recordType = recordType;
	}
	public String getCommunityid() {
		return communityid;
	}
	public void setCommunityid(String communityid) {
		this.communityid = communityid;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getBeginTime() {
		return beginTime;
	}
	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	public String getDates() {
		return dates;
	}
	public void setDates(String dates) {
		this.dates = dates;
	}
	public String getXgtime() {
		return xgtime;
	}
	public void setXgtime(String xgtime) {
		this.xgtime = xgtime;
	}
	public String getIsok() {
		return isok;
	}
	public void setIsok(String isok) {
		this.isok = isok;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getRecordTime() {
		return recordTime;
	}
	public void setRecordTime(String recordTime) {
		this.recordTime = recordTime;
	}
	public String getRowid() {
		return rowid;
	}
	public void setRowid(String rowid) {
		this.rowid = rowid;
	}
	public String getStaffID() {
		return staffID;
	}
	public void setStaffID(String staffID) {
		this.staffID = staffID;
	}
	public String getRealName() {
		return realName;
	}
	public void setRealName(String realName) {
		this.realName = realName;
	}
	public String getXgPointID() {
		return xgPointID;
	}
	public void setXgPointID(String xgPointID) {
		this.xgPointID = xgPointID;
	}
	public String getxGPointName() {
		return xGPointName;
	}
	public void setxGPointName(String xGPointName) {
		this.xGPointName = xGPointName;
	}
	public String getPicBase64() {
		return picBase64;
	}
	public void setPicBase64(String picBase64) {
		this.picBase64 = picBase64;
	}
	public String getStaffName() {
		return staffName;
	}
	public void setStaffName(String staffName) {
		this.staffName = staffName;
	}
	public String getStateName() {
		return stateName;
	}
	public void setStateName(String stateName) {
		this.stateName = stateName;
	}
	public String getPosition() {
		return position;
	}
	public void setPosition(String position) {
		this.position = position;
	}
	
	
}
