/*
 * Stand-in for com.daimajia.swipe.SwipeLayout (AndroidSwipeLayout, no usable artifact here): only
 * the members the app calls. A FrameLayout whose first child is the bottom view and whose last
 * child is the surface; a horizontal drag to the left slides the surface away and reveals the
 * bottom view at the right edge.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

	public enum ShowMode {
		/** The bottom view stays still under the surface. */
		LayDown,
		/** The bottom view is pulled in together with the surface. */
		PullOut
	}

	private ShowMode showMode = ShowMode.PullOut;
	private boolean swipeEnabled = true;
	private int offset = 0;
	private int startOffset;
	private float downX, downY;
	private boolean dragging, childTouched;
	private final int touchSlop;

	public SwipeLayout(Context context) {
		this(context, null);
	}

	public SwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setShowMode(ShowMode mode) {
		showMode = mode;
		setOffset(offset);
	}

	public void setSwipeEnabled(boolean enabled) {
		swipeEnabled = enabled;
	}

	/**
	 * Moves the surface back at once with no animation, whereas the library's close() slides it
	 * back smoothly by default.
	 */
	public void close() {
		setOffset(0);
	}

	private View bottom() {
		return getChildCount() > 1 ? getChildAt(0) : null;
	}

	private View surface() {
		return getChildAt(getChildCount() - 1);
	}

	/**
	 * Only a bottom view at the right edge is handled, and the surface slides left by at most that
	 * view's width; the library also supports left, top and bottom drag edges.
	 */
	private void setOffset(int value) {
		View bottom = bottom();
		int width = bottom == null ? 0 : bottom.getWidth();
		offset = Math.max(0, Math.min(width, value));
		if (bottom != null) {
			surface().setTranslationX(-offset);
			bottom.setTranslationX(showMode == ShowMode.PullOut ? width - offset : 0);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottomEdge) {
		super.onLayout(changed, left, top, right, bottomEdge);
		View bottom = bottom();
		if (bottom != null) {
			int w = bottom.getMeasuredWidth();
			bottom.layout(right - left - w, bottom.getTop(), right - left, bottom.getBottom());
		}
		setOffset(offset);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!swipeEnabled && offset == 0) {
			return super.dispatchTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			startOffset = offset;
			dragging = false;
			childTouched = super.dispatchTouchEvent(ev);
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			if (!dragging && swipeEnabled && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
				dragging = true;
				getParent().requestDisallowInterceptTouchEvent(true);
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
			if (dragging) {
				setOffset((int) (startOffset - dx));
				return true;
			}
			return super.dispatchTouchEvent(ev);
		case MotionEvent.ACTION_UP:
			if (dragging) {
				View bottom = bottom();
				// The release snaps fully open or shut at half the bottom width with no animation,
				// where the library animates the settle.
				setOffset(bottom != null && offset > bottom.getWidth() / 2 ? bottom.getWidth() : 0);
				dragging = false;
				return true;
			}
			super.dispatchTouchEvent(ev);
			if (!childTouched) {
				if (offset > 0) {
					close();
				} else if (getParent() instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) getParent();
					int position = list.getPositionForView(this);
					if (position != AdapterView.INVALID_POSITION) {
						list.performItemClick(this, position, list.getItemIdAtPosition(position));
					}
				}
			}
			return true;
		default:
			return dragging || super.dispatchTouchEvent(ev);
		}
	}
}
