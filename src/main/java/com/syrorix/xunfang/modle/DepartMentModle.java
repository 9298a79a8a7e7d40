/*
 * A plain holder of a job's id and name, filled from "id" and "jobname" by
 * AnalysisUtil.getDepartList.
 */
package com.syrorix.xunfang.modle;

/**
 * A job (岗位) of the community; the staff picker lists its staff.
 */
public class DepartMentModle {

	private String iD;
	private String jobName;

	public String getiD() {
		return iD;
	}

	public void setiD(String iD) {
		this.iD = iD;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}
}
