/*
 * Plain JUnit checks, without the app harness, of two helpers. AnalysisUtil.setPageInfo copies the
 * page numbers of a JSON answer into a PageModle. TimeUtil.switchTimeZh turns the Chinese date
 * shown on the report into the server's dashed form.
 */
package com.syrorix.xunfang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrorix.xunfang.util.AnalysisUtil;
import com.syrorix.xunfang.util.PageModle;
import com.syrorix.xunfang.util.TimeUtil;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the paged lists and the report rest on. */
public class PagingRulesTest {

	/** A page says more until the last one; an empty answer says none. */
	@Test
	public void onlyPagesBeforeTheLastSayThereIsMore() throws Exception {
		PageModle<String> page = new PageModle<String>();
		// There are more pages while page is below totalpage: page 1 of 2 has more, page 2 of 2
		// does not.
		AnalysisUtil.setPageInfo(page, new JSONObject("{\"page\":1,\"totalpage\":2}"));
		assertEquals(1, page.getPage());
		assertTrue(page.isMore());
		AnalysisUtil.setPageInfo(page, new JSONObject("{\"page\":2,\"totalpage\":2}"));
		assertEquals(2, page.getPage());
		assertFalse(page.isMore());
		// A total of 0 pages, as an empty answer gives, reports no more pages even on page 1.
		AnalysisUtil.setPageInfo(page, new JSONObject("{\"page\":1,\"totalpage\":0}"));
		assertFalse(page.isMore());
	}

	/** The report sends the shown date "yyyy年MM月dd日" as "yyyy-MM-dd". */
	@Test
	public void shownDateBecomesTheServersDate() {
		// Year, month and day keep their digits and order; only the Chinese markers become dashes.
		assertEquals("2026-03-08", TimeUtil.switchTimeZh("2026年03月08日"));
	}
}
