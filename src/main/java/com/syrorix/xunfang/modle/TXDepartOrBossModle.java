/*
 * A plain holder for a row of either kind. AnalysisUtil.getTxDepartMentList fills it and sets
 * every field on every row, whatever the row's type.
 */
package com.syrorix.xunfang.modle;

/**
 * One row of the department address book: a sub-department (id, departName, haschilds) or a
 * head of the department (bossStaff with boss_id, boss_realName, boss_shortMobile).
 */
public class TXDepartOrBossModle {

	/**
	 * True only when the row's "type" is "boss"; it tells which group of fields the row is to be
	 * read by.
	 */
	private boolean bossStaff;
	private String id;
	private String departName;
	/**
	 * Kept as the server's text, not as a boolean.
	 */
	private String haschilds;
	/**
	 * Filled from the same "id" as the id field, so both hold the same value on every row.
	 */
	private String boss_id;
	private String boss_realName;
	private String boss_shortMobile;

	public boolean isBossStaff() {
		return bossStaff;
	}

	public void setBossStaff(boolean bossStaff) {
		this.bossStaff = bossStaff;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDepartName() {
		return departName;
	}

	public void setDepartName(String departName) {
		this.departName = departName;
	}

	public String getHaschilds() {
		return haschilds;
	}

	public void setHaschilds(String haschilds) {
		this.haschilds = haschilds;
	}

	public String getBoss_id() {
		return boss_id;
	}

	public void setBoss_id(String boss_id) {
		this.boss_id = boss_id;
	}

	public String getBoss_realName() {
		return boss_realName;
	}

	public void setBoss_realName(String boss_realName) {
		this.boss_realName = boss_realName;
	}

	public String getBoss_shortMobile() {
		return boss_shortMobile;
	}

	public void setBoss_shortMobile(String boss_shortMobile) {
		this.boss_shortMobile = boss_shortMobile;
	}
}
