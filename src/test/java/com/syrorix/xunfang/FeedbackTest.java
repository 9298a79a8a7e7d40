/*
 * Drives the feedback screen opened from the guard's main screen. A whitespace-only message must
 * be refused with a toast and leave the screen open. Real text is posted to the fake server, and
 * the screen closes once the server answers.
 */
package com.syrorix.xunfang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.syrorix.xunfang.activity.FeedBackActivity;
import com.syrorix.xunfang.activity.MainActivity;
import com.syrorix.xunfang.activity.R;

import java.util.Arrays;

import org.junit.Test;

/** Feedback. */
public class FeedbackTest extends AppHarness {

	/** Empty feedback is refused; sent with the token, the server keeps it and the screen closes. */
	@Test
	public void emptyFeedbackIsRefusedAndSentFeedbackIsKept() throws Exception {
		login("guard", "123456");
		MainActivity main = start(MainActivity.class, null);
		click(main, R.id.faceback_btn);
		FeedBackActivity feedback = start(FeedBackActivity.class, nextStarted(main));
		((EditText) feedback.findViewById(R.id.feedback_content)).setText("  ");
		// Two spaces count as empty, so the content is trimmed before the check.
		click(feedback, R.id.feedback_send_btn);
		assertEquals("反馈内容不能为空", toast());
		assertFalse(feedback.isFinishing());

		((EditText) feedback.findViewById(R.id.feedback_content)).setText("东门的灯不亮");
		click(feedback, R.id.feedback_send_btn);
		// Sending completes asynchronously, so the test polls with waitFor instead of asserting at
		// once.
		assertTrue(waitFor(feedback::isFinishing));
		assertEquals("感谢您的反馈", toast());
		assertEquals(Arrays.asList("1: 东门的灯不亮"), server.feedbacks);
	}
}
