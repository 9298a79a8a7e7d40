/*
 * Exercises punches kept in the local DataHelper database instead of on the server. keep writes a
 * record directly, as a failed upload would leave it. One test follows the profile's pending count
 * through the list and the detail screen to a manual send. The other checks that MainActivity
 * uploads pending records when it starts, and again after network fires a connectivity broadcast.
 * Both read the server's side back through the records screen with remarks, and they use waitFor
 * because uploads complete asynchronously.
 */
package com.syrorix.xunfang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioButton;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.syrorix.xunfang.activity.DakaDetailActivity;
import com.syrorix.xunfang.activity.MainActivity;
import com.syrorix.xunfang.activity.MineActivity;
import com.syrorix.xunfang.activity.MineRecordActivity;
import com.syrorix.xunfang.activity.R;
import com.syrorix.xunfang.activity.UnUpLoadRecordActivity;
import com.syrorix.xunfang.db.DataHelper;
import com.syrorix.xunfang.modle.RecordModle;
import com.syrorix.xunfang.receiver.ConnectionChangeReceiver;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Punches not uploaded; kept punches uploaded automatically. */
public class KeptPunchTest extends AppHarness {

	/**
	 * One database handle is shared by keep and the checks; record_select("1") lists what is still
	 * pending for user id "1", the id keep writes.
	 */
	private final DataHelper db = DataHelper.getInstance(RuntimeEnvironment.getApplication());

	/** The profile's count opens the list; a kept punch opens, is sent and leaves the list. */
	@Test
	public void aKeptPunchOpensFromTheListAndIsSentFromThere() throws Exception {
		Intent profileIntent = login("guard", "123456");
		keep("3", "地下车库", "车库灯坏了");
		MineActivity profile = start(MineActivity.class, profileIntent);
		assertEquals("1", text(profile, R.id.text_unupload_count));
		click(profile, R.id.unupload_lin);
		UnUpLoadRecordActivity list = start(UnUpLoadRecordActivity.class, nextStarted(profile));
		assertEquals(1, rows(list).getCount());
		((PullToRefreshListView) list.findViewById(R.id.listView)).getRefreshableView().performItemClick(null, 1, 1); // row 0: the header
		// Row position 1 is the kept punch, because position 0 of the refreshable view is the
		// header.
		Intent opened = nextStarted(list);
		assertEquals("MineRecord", opened.getStringExtra("from"));

		// The detail screen starts with the exact intent the list sent, so its "from" extra and
		// its record arrive unchanged.
		DakaDetailActivity daka = start(DakaDetailActivity.class, opened);
		assertEquals("车库灯坏了", ((EditText) daka.findViewById(R.id.daka_remark)).getText().toString());
		// The isok value "0" written by keep shows as the abnormal state being checked.
		assertTrue(((RadioButton) daka.findViewById(R.id.daka_state_abnormal)).isChecked());
		click(daka, R.id.daka_send_btn);
		assertTrue(waitFor(daka::isFinishing));
		// An empty result means the send removed the record from the local store.
		assertTrue(db.record_select("1").isEmpty());
		// The list is read again from the same activity, so it must reload itself when the detail
		// screen finishes.
		assertEquals(0, rows(list).getCount()); // the list refreshed
	}

	/** The main screen uploads kept punches when it starts and when the connection comes back. */
	@Test
	public void keptPunchesAreUploadedWhenTheMainScreenStartsAndWhenTheConnectionReturns() throws Exception {
		login("guard", "123456");
		keep("3", "地下车库", "第一条");
		keep("4", "中心花园", "第二条");
		start(MainActivity.class, null);
		assertEquals("本地记录已自动提交", toast());
		assertTrue(waitFor(() -> db.record_select("1").isEmpty()));
		// Only the two newest server records are compared, so any older records on the fake server
		// do not matter.
		assertEquals(Set.of("第一条", "第二条"), remarks(2));

		network(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
		// connectionFla is the receiver's static flag; it turning false shows that the disconnect
		// broadcast was handled.
		assertFalse(ConnectionChangeReceiver.connectionFla);
		keep("1", "东门", "第三条"); // kept while the network was down
		// Reconnecting alone must upload the punch kept while offline; no screen is restarted.
		network(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
		assertTrue(waitFor(() -> db.record_select("1").isEmpty()));
		// remarks(1) looks only at the newest record, the one just uploaded.
		assertEquals(Set.of("第三条"), remarks(1));
	}

	/** The network goes to that state and CONNECTIVITY_CHANGE is sent. */
	private static void network(NetworkInfo.DetailedState detail, NetworkInfo.State state) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The active network becomes a Wi-Fi NetworkInfo in the given states, and the true
		// argument marks it available.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The broadcast is delivered on the main looper, so idling that looper runs the receiver
		// before this method returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Keeps an abnormal punch of the guard's, as a failed upload does. */
	private void keep(String pointId, String pointName, String remark) {
		RecordModle punch = new RecordModle();
		// User id "1" is the id later passed to record_select, so the checks see exactly these
		// punches.
		punch.setUserId("1");
		punch.setCommunityid("1");
		punch.setXgPointID(pointId);
		punch.setxGPointName(pointName);
		// isok "0" marks the punch abnormal.
		punch.setIsok("0");
		punch.setRemark(remark);
		punch.setXgtime("2024-01-01 10:00:00");
		db.record_insert(punch);
	}

	/** Remarks and positions (none kept) of the newest n patrol records, seen on the records screen. */
	private static Set<String> remarks(int n) throws Exception {
		ListAdapter rows = rows(start(MineRecordActivity.class, null));
		// The result of waitFor is ignored; if no rows arrive, the getItem calls below fail
		// instead.
		waitFor(() -> rows.getCount() > 0);
		// Each entry joins the remark and the position, so a comparison with bare remarks passes
		// only when the server kept no position for the record.
		return IntStream.range(0, n).mapToObj(i -> ((RecordModle) rows.getItem(i)).getRemark() + ((RecordModle) rows.getItem(i)).getPosition()).collect(Collectors.toSet());
	}

	/** The rows of a records screen's list. */
	private static ListAdapter rows(Activity screen) {
		// Every records screen uses a PullToRefreshListView under listView, and the harness's rows
		// reads the rows from it.
		return rows((PullToRefreshListView) screen.findViewById(R.id.listView));
	}
}
