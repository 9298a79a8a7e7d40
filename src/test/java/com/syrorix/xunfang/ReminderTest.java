/*
 * Tests that the guard's profile turns shift reminders into alarms. The expected times are rebuilt
 * from the guard's seed schedule, with a shift starting every two hours. Only times later than now
 * are kept, and they are compared with the sorted trigger times ShadowAlarmManager holds. The tips
 * button toggles the switch: off must leave no alarm and on must set them again, also when the
 * switch was stored off before the profile opened.
 */
package com.syrorix.xunfang;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.View;

import com.syrorix.xunfang.activity.MineActivity;
import com.syrorix.xunfang.activity.R;
import com.syrorix.xunfang.util.SharedPrefsUtil;
import com.syrorix.xunfang.view.SwitchView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Shift reminders. */
public class ReminderTest extends AppHarness {

	/** The guard's switch, on, sets an alarm at each shift still ahead today; off clears them. */
	@Test
	public void theSwitchSetsAnAlarmForEachShiftStillAheadTodayAndOffClearsThem() throws Exception {
		MineActivity profile = start(MineActivity.class, login("guard", "123456"));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.tips_btn).getVisibility());
		// Alarms are set after the schedule answer arrives, so every check below polls through
		// assertAlarms.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) profile.getSystemService(Context.ALARM_SERVICE));
		assertAlarms(alarms, shiftsAhead());

		click(profile, R.id.tips_btn);
		// The switch starts on, as the alarms already set show; one tap turns it off.
		assertEquals(SwitchView.STATE_SWITCH_OFF, ((SwitchView) profile.findViewById(R.id.tips_switch)).getState());
		assertAlarms(alarms, new ArrayList<Long>());

		click(profile, R.id.tips_btn);
		assertAlarms(alarms, shiftsAhead());
	}

	/** A switch stored off and turned on sets today's alarms. */
	@Test
	public void aSwitchStoredOffAndTurnedOnSetsTodaysAlarms() throws Exception {
		// Stored false before the profile starts, so the single tap below turns it on.
		SharedPrefsUtil.putValue(RuntimeEnvironment.getApplication(), "paiban_switch", false);
		MineActivity profile = start(MineActivity.class, login("guard", "123456"));
		click(profile, R.id.tips_btn);
		assertAlarms(shadowOf((AlarmManager) profile.getSystemService(Context.ALARM_SERVICE)), shiftsAhead());
	}

	/** Waits for the alarms expected; for none, gives the schedule's answer a second to come. */
	private static void assertAlarms(ShadowAlarmManager alarms, List<Long> expected) throws Exception {
		// An empty expectation matches at once, so the wait is held open for at least a second,
		// letting a late schedule answer show up as a failure.
		long answered = System.currentTimeMillis() + (expected.isEmpty() ? 1000 : 0);
		waitFor(() -> System.currentTimeMillis() > answered && triggers(alarms).equals(expected));
		assertEquals(expected, triggers(alarms));
	}

	/** The times of the set alarms, earliest first. */
	private static List<Long> triggers(ShadowAlarmManager alarms) {
		// Sorted so the comparison does not depend on the order the alarms were set.
		return alarms.getScheduledAlarms().stream().map(alarm -> alarm.getTriggerAtMs()).sorted().collect(Collectors.toList());
	}

	/** Begin times still ahead today of the guard's seed shifts (00:00, 02:00, ... 22:00). */
	private static List<Long> shiftsAhead() {
		List<Long> times = new ArrayList<Long>();
		for (int hour = 0; hour < 24; hour += 2) {
			// Today's shift start in the device's zone as epoch milliseconds; for example, at
			// 15:30 the list holds 16:00, 18:00, 20:00 and 22:00.
			long begin = LocalDate.now().atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
			// Strictly later than now; a shift that has already begun is expected to get no alarm.
			if (begin > System.currentTimeMillis()) {
				times.add(begin);
			}
		}
		return times;
	}
}
