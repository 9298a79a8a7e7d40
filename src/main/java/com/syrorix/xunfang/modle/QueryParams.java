/*
 * Groups a query's time range, community, staffString and xgString into one Serializable object.
 */
package com.syrorix.xunfang.modle;

import java.io.Serializable;

public class QueryParams implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public String begTime;
	public String endTime;
	public CommunityModle communityModle;
	public String staffString;
	public String xgString;
	
}
