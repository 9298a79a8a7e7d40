/*
 * Holds one paged list with no logic of its own: callers set and read list, page and more, and
 * list stays null until setList is called.
 */
package com.syrorix.xunfang.util;

import java.util.List;

/**
 * One paged list from the server: the rows loaded so far, the last page loaded and whether the
 * server holds more pages (set by AnalysisUtil.setPageInfo).
 */
public class PageModle<T> {

	private List<T> list;
	private int page;
	private boolean more;

	public List<T> getList() {
		return list;
	}

	public void setList(List<T> list) {
		this.list = list;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public boolean isMore() {
		return more;
	}

	public void setMore(boolean more) {
		this.more = more;
	}
}
