/*
 * A plain holder of one shift, filled by AnalysisUtil.getPaiBanList from "begintime", "endtime",
 * "xgpointname" and "realname".
 */
package com.syrorix.xunfang.modle;

/**
 * One shift of the schedule (排班): a staff member at a patrol point from beginTime to endTime.
 */
public class PaiBanModle {

	/**
	 * The times are kept as the server's text; nothing here parses or compares them.
	 */
	private String beginTime;
	private String endTime;
	private String xGPointName;
	private String realName;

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

	public String getxGPointName() {
		return xGPointName;
	}

	public void setxGPointName(String xGPointName) {
		this.xGPointName = xGPointName;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}
}
