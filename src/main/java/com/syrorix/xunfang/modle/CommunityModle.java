/*
 * A plain serializable pair of a community's id and name, built by AnalysisUtil.analysUser from
 * "communitylist".
 */
package com.syrorix.xunfang.modle;

import java.io.Serializable;

/**
 * A community (小区) the user works in; passed between screens in extras and compared by id.
 */
public class CommunityModle implements Serializable {

	/**
	 * Fixed, so an instance put into an extra reads back under the same class version.
	 */
	private static final long serialVersionUID = 1L;

	private String community_id;
	private String community_name;

	public String getCommunity_id() {
		return community_id;
	}

	public void setCommunity_id(String community_id) {
		this.community_id = community_id;
	}

	public String getCommunity_name() {
		return community_name;
	}

	public void setCommunity_name(String community_name) {
		this.community_name = community_name;
	}
}
