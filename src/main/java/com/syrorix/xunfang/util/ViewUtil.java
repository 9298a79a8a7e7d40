/*
 * Fills a RecordModle into the text views of a list row that may be recycled. Both set methods
 * look up their fields by id and pass each string through text, so a value CommonUtil.notNull
 * rejects shows as empty instead of leaving the previous row's text. They share timeText for the
 * time range and setStateText for the coloured state.
 */
package com.syrorix.xunfang.util;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.syrorix.xunfang.activity.R;
import com.syrorix.xunfang.modle.RecordModle;

/**
 * Fills the record rows of the list screens. Rows are recycled, so every field is set each time.
 */
public class ViewUtil {

	/**
	 * An item_alarm02 row (alarm / missed shift): staff, point, date with the shift's time, state.
	 */
	public static void setRecordView2(RecordModle record, View view, Context ctx) {
		TextView name_text = (TextView) view.findViewById(R.id.name_text);
		TextView didian_text = (TextView) view.findViewById(R.id.didian_text);
		TextView xgtime_text = (TextView) view.findViewById(R.id.xgtime_text);
		TextView state_text = (TextView) view.findViewById(R.id.state_text);
		name_text.setText(text(record.getRealName()));
		didian_text.setText(text(record.getxGPointName()));
		xgtime_text.setText(text(record.getDates()) + " " + timeText(record));
		setStateText(state_text, record.getStateName(), ctx);
	}

	/**
	 * An item_kaoqin2 row (attendance): date, the shift's time, point, state.
	 */
	public static void setKaoqinView(RecordModle record, View view, Context ctx) {
		TextView xgtime_text = (TextView) view.findViewById(R.id.xgtime_text);
		TextView time_text = (TextView) view.findViewById(R.id.time_text);
		TextView didian_text = (TextView) view.findViewById(R.id.didian_text);
		TextView state_text = (TextView) view.findViewById(R.id.state_text);
		xgtime_text.setText(text(record.getDates()));
		time_text.setText(timeText(record));
		didian_text.setText(text(record.getxGPointName()));
		setStateText(state_text, record.getStateName(), ctx);
	}

	/**
	 * Shows the state: grey for "正常", red for any other state, nothing for null or "null".
	 */
	public static void setStateText(TextView tv, String stateName, Context ctx) {
		// The text is cleared because the row may be recycled; the colour is left as it was, since
		// nothing shows.
		if (!CommonUtil.notNull(stateName)) {
			tv.setText("");
			return;
		}
		tv.setText(stateName);
		// The comparison is exact, so any other wording, e.g. "漏巡", shows red.
		if ("正常".equals(stateName)) {
			tv.setTextColor(ctx.getResources().getColor(R.color.grav_text));
		} else {
			tv.setTextColor(ctx.getResources().getColor(R.color.red));
		}
	}

	/** "08:00-17:00", or just the begin time when there is no end time. */
	private static String timeText(RecordModle record) {
		String time = text(record.getBeginTime());
		// Begin "08:00" with end "17:00" gives "08:00-17:00"; an empty begin with end "17:00"
		// gives "-17:00".
		if (CommonUtil.notNull(record.getEndTime())) {
			time += "-" + record.getEndTime();
		}
		return time;
	}

	private static String text(String value) {
		return CommonUtil.notNull(value) ? value : "";
	}
}
