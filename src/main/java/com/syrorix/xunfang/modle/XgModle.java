/*
 * Holds one xg point's id, code, position, adder id, state, community id, object type, name and
 * add time as Strings. The class is Serializable but declares no serialVersionUID, so Java
 * computes one from the class's structure, and that value changes when fields or methods change.
 */
package com.syrorix.xunfang.modle;

import java.io.Serializable;

public class XgModle implements Serializable{
	/**
	 * The field names start with capitals. Each setter assigns without this because its parameter
	 * differs only in case: setID(iD) runs ID = iD. If a parameter were renamed to match its
	 * field, the assignment would set nothing.
	 */
	private String ID;
	private String XGPointCode;
	private String Position;
	private String AddID;
	private String State;
	private String CommunityID;
	private String ObjectType;
	private String XGPointName;
	private String AddTime;
	public String getXGPointName() {
		return XGPointName;
	}
	public void setXGPointName(String xGPointName) {
		XGPointName = xGPointName;
	}
	public String getObjectType() {
		return ObjectType;
	}
	public void setObjectType(String objectType) {
		ObjectType = objectType;
	}
	public String getCommunityID() {
		return CommunityID;
	}
	public void setCommunityID(String communityID) {
		CommunityID = communityID;
	}
	public String getState() {
		return State;
	}
	public void setState(String state) {
		State = state;
	}
	public String getAddID() {
		return AddID;
	}
	public void setAddID(String addID) {
		AddID = addID;
	}
	public String getID() {
		return ID;
	}
	public void setID(String iD) {
		ID = iD;
	}
	public String getPosition() {
		return Position;
	}
	public void setPosition(String position) {
		Position = position;
	}
	public String getXGPointCode() {
		return XGPointCode;
	}
	public void setXGPointCode(String xGPointCode) {
		XGPointCode = xGPointCode;
	}
	public String getAddTime() {
		return AddTime;
	}
	public void setAddTime(String addTime) {
		AddTime = addTime;
	}
}
