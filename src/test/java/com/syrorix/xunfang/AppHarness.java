/*
 * Gives every test a fresh backend server and clean static app state, plus helpers that act like a
 * user and wait for asynchronous answers. startServer and stopServer bracket each test. waitFor
 * runs the Robolectric main looper in a polling loop so that callbacks posted by the HTTP client
 * run; nextStarted, login, settle and the pull helpers are built on it. The pull helpers send no
 * touches: they put the list into its refreshing state and call its own refresh listener, read by
 * reflection.
 */
package com.syrorix.xunfang;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.syrorix.xunfang.activity.LoginActivity;
import com.syrorix.xunfang.activity.R;
import com.syrorix.xunfang.db.DataHelper;
import com.syrorix.xunfang.modle.Gloal;
import com.syrorix.xunfang.receiver.ConnectionChangeReceiver;
import com.syrorix.xunfang.util.NetRestClient;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

/**
 * Starts the backend stand-in on a free port for each test, points the app at it, and drives the
 * app's screens: log-in through the login screen, waiting for the server's answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

	protected BackendServer server;

	@Before
	public void startServer() throws Exception {
		server = new BackendServer(new File("stubs/stubserver/seed.json"));
		// Port 0 lets the server pick a free port, read back with getPort, so repeated runs do not
		// collide.
		server.start(0);
		// NetRestClient reads this property on every request, so the app talks to this test's
		// server from its first call.
		System.setProperty(NetRestClient.SERVER_SETTING, "http://127.0.0.1:" + server.getPort() + "/");
		// Static fields outlive a test in the same JVM, so they are reset here: no user, and
		// connectionFla set true.
		Gloal.userModle = null;
		ConnectionChangeReceiver.connectionFla = true;
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
		// answers still under way end here, not in the next test
		for (int i = 0; i < 10; i++, Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Closes the database the app opened through DataHelper during this test.
		DataHelper.getInstance(RuntimeEnvironment.getApplication()).close();
	}

	/** Runs the main looper until done answers true (at most 10 s); false when it never did. */
	protected static boolean waitFor(Callable<Boolean> done) throws Exception {
		// Polls every 20 ms until 10 000 ms have passed. Each round runs whatever the main looper
		// has queued, which is where the HTTP client's callbacks land, then checks the condition.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return true;
			}
		}
		return false;
	}

	/** The next screen that activity starts, waiting for it. */
	protected static Intent nextStarted(final Activity activity) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes the intent it returns, so each started screen is
				// reported once.
				started[0] = shadowOf(activity).getNextStartedActivity();
				return started[0] != null;
			}
		});
		// null when no screen started within the wait.
		return started[0];
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		// setup runs create, start, postCreate, resume and visible, so the screen is fully shown
		// when it is returned.
		return controller.setup().get();
	}

	/** Logs in through the login screen; answers the screen it opened (the profile). */
	protected static Intent login(String account, String password) throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		((EditText) login.findViewById(R.id.name_input)).setText(account);
		((EditText) login.findViewById(R.id.pwd_input)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		// Waits for the screen opened after the server accepts the login; null when none opens
		// within the wait.
		return nextStarted(login);
	}

	/** The rows of a pull-to-refresh list, without the header row it adds. */
	protected static ListAdapter rows(PullToRefreshListView list) {
		// The library wraps the list's adapter in a HeaderViewListAdapter for its header row, so
		// the screen's own adapter is unwrapped here.
		return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter();
	}

	/** Taps a row of a plain list, as a finger would. */
	protected static void tap(Activity activity, int listId, int row) {
		ListView list = (ListView) activity.findViewById(listId);
		// populateItems lays out the rows so performItemClick finds a view at that position.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(row);
	}

	protected static int rows(Activity activity, int listId) {
		return ((ListView) activity.findViewById(listId)).getAdapter().getCount();
	}

	/** Pulls the list up as a finger would, once its last-page check allows pull-up. */
	protected static void pullUp(PullToRefreshListView list) throws Exception {
		// Half a second of looper time lets the screen finish its last-page check; Mode.BOTH means
		// both pull directions are enabled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(PullToRefreshBase.Mode.BOTH, list.getMode());
		released(list).onPullUpToRefresh(list);
	}

	/** Pulls the list down as a finger would, once the last refresh has ended. */
	protected static void pullDown(PullToRefreshListView list) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		released(list).onPullDownToRefresh(list);
	}

	/** The list as a released pull leaves it, refreshing; answers its listener. */
	private static PullToRefreshBase.OnRefreshListener2 released(PullToRefreshListView list) throws Exception {
		// setRefreshing(false) enters the refreshing state without the scroll animation, as a real
		// release does, so the screen's later completion ends it.
		list.setRefreshing(false);
		// The listener field is private to PullToRefreshBase, so it is read by reflection; a
		// rename of that field breaks every pull helper.
		Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		listener.setAccessible(true);
		return (PullToRefreshBase.OnRefreshListener2) listener.get(list);
	}

	/** Gives answers still under way a second to come. */
	protected static void settle() throws Exception {
		long end = System.currentTimeMillis() + 1000;
		// Keeps idling the looper for one second, so callbacks that arrive in that time run before
		// the test goes on.
		waitFor(() -> System.currentTimeMillis() > end);
	}

	protected static String toast() {
		// Text of the most recent toast; null when none was shown.
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
	}
}
