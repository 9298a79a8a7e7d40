/*
 * Handles one vertical drag per gesture. onInterceptTouchEvent takes the gesture from the list
 * once it moves past the touch slop in a direction pullDirection allows. onTouchEvent then scrolls
 * this layout through pull and ends with release. A negative top margin keeps the header above the
 * top edge and the footer lies below the full-height list, so a negative scroll shows the header
 * and a positive one the footer. refreshing refuses new pulls until the owner calls the matching
 * complete method.
 */
package com.syrorix.xunfang.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical layout around one list (an AdapterView child, e.g. a ListView). Pulling down at the
 * top of the list past the header's height calls the header listener, pulling up at the bottom
 * (while load-more is enabled) calls the footer listener. The header and footer are TextViews
 * built here, above and below the list; the pull scrolls this layout to show them. Each stays
 * shown, "正在刷新..." / "正在加载...", until onHeaderRefreshComplete / onFooterRefreshComplete.
 */
public class PullToRefreshView extends LinearLayout {

	/**
	 * pullState holds which of these the current gesture is; a down in onTouchEvent and every
	 * release reset it to PULL_NONE.
	 */
	private static final int PULL_NONE = 0, PULL_DOWN = 1, PULL_UP = 2;

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	private TextView headerView, footerView;
	private AdapterView<?> adapterView;
	private int barHeight, touchSlop;
	private int downY, pullState = PULL_NONE;
	private boolean refreshing, enableLoadMore = true;
	private OnHeaderRefreshListener headerListener;
	private OnFooterRefreshListener footerListener;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// 50 dp in pixels, rounded: at density 2.0 it is 100 px. It is both the bar height and the
		// pull distance needed to start a refresh.
		barHeight = (int) (50 * getResources().getDisplayMetrics().density + 0.5f);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headerView = makeBar("下拉刷新");
		footerView = makeBar("上拉加载更多");
	}

	private TextView makeBar(String text) {
		TextView tv = new TextView(getContext());
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.GRAY);
		tv.setText(text);
		return tv;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// When several AdapterView children exist, the last one found is the list used.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView) {
				adapterView = (AdapterView<?>) getChildAt(i);
				// The list fills this layout, so the footer lies just below its bottom edge.
				adapterView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
		}
		LayoutParams headerParams = new LayoutParams(LayoutParams.MATCH_PARENT, barHeight);
		// The negative margin hides the header above the layout's top; scrollTo(0, -barHeight)
		// brings it fully into view.
		headerParams.topMargin = -barHeight;
		addView(headerView, 0, headerParams);
		addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, barHeight));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int y = (int) e.getY();
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			// Only the down position is recorded, and false is returned so the list still gets the
			// event; taps and ordinary scrolls keep working.
			downY = y;
		} else if (e.getAction() == MotionEvent.ACTION_MOVE && Math.abs(y - downY) > touchSlop) {
			pullState = pullDirection(y - downY);
			// Returning true takes the rest of the gesture from the list; later moves reach
			// onTouchEvent with pullState already set.
			return pullState != PULL_NONE;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int y = (int) e.getY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = y;
			pullState = PULL_NONE;
			// Returning true on a down that reached this layout keeps the rest of the gesture
			// here.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (pullState == PULL_NONE && Math.abs(y - downY) > touchSlop) {
				// The direction is decided once per gesture; while it stays PULL_NONE, pull only
				// holds the layout at rest.
				pullState = pullDirection(y - downY);
			}
			pull(y);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pull(y);
			release();
			return true;
		}
		return super.onTouchEvent(e);
	}

	/** PULL_DOWN at the list's top, PULL_UP at its bottom with load-more on, else PULL_NONE. */
	private int pullDirection(int dy) {
		if (refreshing || adapterView == null) {
			return PULL_NONE;
		}
		int count = adapterView.getChildCount();
		if (dy > 0 && headerListener != null) {
			View first = adapterView.getChildAt(0);
			// An empty list counts as at the top. Otherwise the first row must be position 0 and
			// not scrolled above the top padding.
			if (count == 0 || (adapterView.getFirstVisiblePosition() == 0 && first.getTop() >= adapterView.getPaddingTop())) {
				return PULL_DOWN;
			}
		} else if (dy < 0 && enableLoadMore && footerListener != null && count > 0) {
			View last = adapterView.getChildAt(count - 1);
			// At the bottom when the last adapter position is visible and its bottom is within the
			// bottom padding; an empty list never pulls up.
			if (adapterView.getLastVisiblePosition() == adapterView.getCount() - 1
					&& last.getBottom() <= adapterView.getHeight() - adapterView.getPaddingBottom()) {
				return PULL_UP;
			}
		}
		return PULL_NONE;
	}

	/** Moves the content by half the finger's way, at most twice the bar's height. */
	private void pull(int y) {
		// Half the finger's distance, capped at twice the bar. With barHeight 100, a 150 px drag
		// moves 75 and a 200 px drag moves 100, which reaches the release threshold. Beyond 400 px
		// the move stays at 200.
		int dist = Math.min(Math.abs(y - downY) / 2, barHeight * 2);
		if (pullState == PULL_DOWN && y > downY) {
			headerView.setText(dist >= barHeight ? "松开刷新" : "下拉刷新");
			scrollTo(0, -dist);
		} else if (pullState == PULL_UP && y < downY) {
			footerView.setText(dist >= barHeight ? "松开加载" : "上拉加载更多");
			scrollTo(0, dist);
		} else {
			// Moving back past the start point snaps to rest but keeps pullState, so pulling again
			// in the same gesture resumes.
			scrollTo(0, 0);
		}
	}

	private void release() {
		int dist = Math.abs(getScrollY());
		// Uses the real scroll, so a pull released short of the bar's height only springs back. At
		// or past it, the bar is held shown at exactly its height while the listener runs.
		if (pullState == PULL_DOWN && dist >= barHeight) {
			// Set before the listener is called, so pullDirection refuses every pull until a
			// complete method clears it.
			refreshing = true;
			headerView.setText("正在刷新...");
			scrollTo(0, -barHeight);
			headerListener.onHeaderRefresh(this);
		} else if (pullState == PULL_UP && dist >= barHeight) {
			refreshing = true;
			footerView.setText("正在加载...");
			scrollTo(0, barHeight);
			footerListener.onFooterRefresh(this);
		} else {
			scrollTo(0, 0);
		}
		pullState = PULL_NONE;
	}

	/**
	 * Either complete method clears the one shared refreshing flag and scrolls back to rest.
	 */
	public void onHeaderRefreshComplete() {
		refreshing = false;
		headerView.setText("下拉刷新");
		scrollTo(0, 0);
	}

	public void onFooterRefreshComplete() {
		refreshing = false;
		footerView.setText("上拉加载更多");
		scrollTo(0, 0);
	}

	/** Turns pulling up for more on or off (off when the last page is shown). */
	public void setEnablePullLoadMoreDataStatus(boolean enable) {
		// Read only when a pull's direction is decided, so a change during a pull applies from the
		// next gesture.
		enableLoadMore = enable;
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		headerListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		footerListener = listener;
	}
}
