/*
 * Wraps an AlertDialog whose only content is a DatePicker. init builds both; show builds them with
 * an empty title if init was never called. Later shows reuse the same picker, so it keeps the last
 * date picked. The positive button reads the picker, formats the date and passes it to whatever
 * listener is set at that moment.
 */
package com.syrorix.xunfang.wheelview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A date picker dialog: a DatePicker built in code, 确定 hands the picked date to the listener as
 * "yyyy年MM月dd日" (the text BaobiaoActivity shows and compares), 取消 closes it. Reused, it opens
 * on the last date picked.
 */
public class TimeDialog {

	public interface DateTimeChange {
		void onTimeChange(String date);
	}

	private Context ctx;
	private AlertDialog dialog;
	private DatePicker datePicker;
	private DateTimeChange dateTimeChange;

	public TimeDialog(Context ctx) {
		this.ctx = ctx;
	}

	/** Builds the dialog with its title, on today's date. */
	public void init(String title) {
		datePicker = new DatePicker(ctx);
		Calendar c = Calendar.getInstance();
		// Calendar months start at 0, as DatePicker expects, so they are passed through unchanged.
		datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dialog = new AlertDialog.Builder(ctx).setTitle(title).setView(datePicker)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// Clearing focus commits a value still being typed into the picker before
						// it is read.
						datePicker.clearFocus();
						Calendar picked = Calendar.getInstance();
						// Only the date is set and the time of day stays as now, which the
						// day-only format drops.
						picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
						if (dateTimeChange != null) {
							dateTimeChange.onTimeChange(new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA)
									.format(picked.getTime()));
						}
					}
				}).setNegativeButton("取消", null).create();
	}

	public void setOnDateTimeChanged(DateTimeChange dateTimeChange) {
		this.dateTimeChange = dateTimeChange;
	}

	public void show() {
		if (dialog == null) {
			// Calling init again later builds a new dialog and picker, which start from today.
			init("");
		}
		dialog.show();
	}
}
