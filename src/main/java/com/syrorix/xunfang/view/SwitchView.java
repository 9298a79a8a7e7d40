/*
 * Draws its whole look in onDraw from the single state field, which sets both the track colour and
 * the knob position. Every change goes through setState, which stores the state and asks for a
 * redraw. setState alone changes the look without telling anyone, so it suits showing a stored
 * value. toggleSwitch also reports the change to the listener.
 */
package com.syrorix.xunfang.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch drawn in code: a rounded track, green when on and grey when off, with a white
 * knob at the right (on) or left (off). It takes no touches itself, so a tap goes to the row that
 * holds it; the row reads getState() and calls toggleSwitch.
 */
public class SwitchView extends View {

	/** getState() while off; tapping then turns it on. */
	public final static int STATE_SWITCH_OFF = 1;
	/** getState() while on. */
	public final static int STATE_SWITCH_ON = 4;

	private static final int COLOR_ON = 0xFF4CD964;
	private static final int COLOR_OFF = 0xFFDDDDDD;

	/**
	 * Only STATE_SWITCH_OFF or STATE_SWITCH_ON is ever stored here; a new view starts off.
	 */
	private int state = STATE_SWITCH_OFF;
	private OnStateChangedListener listener;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public interface OnStateChangedListener {
		void toggleToOn();

		void toggleToOff();
	}

	public SwitchView(Context context) {
		this(context, null);
	}

	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnStateChangedListener(OnStateChangedListener listener) {
		this.listener = listener;
	}

	/** Shows on or off without telling the listener. */
	public void setState(boolean on) {
		state = on ? STATE_SWITCH_ON : STATE_SWITCH_OFF;
		invalidate();
	}

	/** STATE_SWITCH_OFF (1) or STATE_SWITCH_ON (4). */
	public int getState() {
		return state;
	}

	/** Turns the switch on (true) or off (false) and tells the listener. */
	public void toggleSwitch(boolean on) {
		setState(on);
		if (listener != null) {
			// The listener is called even when the switch already had that state.
			if (on) {
				listener.toggleToOn();
			} else {
				listener.toggleToOff();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// Asks for 52 by 32 dp unless the parent's measure spec limits or fixes the size; at
		// density 2.0 that is 104 by 64 px.
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
				resolveSize((int) (32 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight();
		// A corner radius of half the height gives the track round ends. The knob shares that
		// centre height and is shrunk by gap, at least 2 px, e.g. 4 px for a 64 px height, so a
		// rim of track shows around it.
		float r = h / 2;
		float gap = Math.max(2, h / 16);
		rect.set(0, 0, w, h);
		paint.setColor(state == STATE_SWITCH_ON ? COLOR_ON : COLOR_OFF);
		canvas.drawRoundRect(rect, r, r, paint);
		paint.setColor(Color.WHITE);
		// The knob's centre sits one radius in from the chosen end, so it lines up with the
		// track's rounded end.
		float cx = state == STATE_SWITCH_ON ? w - r : r;
		canvas.drawCircle(cx, r, r - gap, paint);
	}
}
