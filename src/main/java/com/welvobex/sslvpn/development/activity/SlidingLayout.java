package com.welvobex.sslvpn.development.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Side drawer of the address and login screens: a menu pane (the history or auth-type list) left
 * of the main form. The form fills the layout and the menu is hidden off the left edge. Dragging
 * the form to the right pulls the menu in; dragging it back, tapping the form while the menu is
 * open, or scrollToRightLayout() hides the menu again.
 */
public class SlidingLayout extends ViewGroup implements View.OnTouchListener {

	private View bindView;
	private View menu;
	private View content;
	private int menuWidth;
	private float downX;
	private int downScroll;
	private boolean dragging = false;
	private final int touchSlop;

	public SlidingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Drags on this view move the drawer; the child pane holding it is the main form. */
	public void setScrollEvent(View view) {
		bindView = view;
		view.setOnTouchListener(this);
		requestLayout();
	}

	/** Hides the menu and shows the main form (the right layout) in full. */
	public void scrollToRightLayout() {
		scrollTo(0, 0);
	}

	private void findPanes() {
		menu = getChildAt(0);
		content = getChildAt(getChildCount() - 1);
		for (View v = bindView; v != null && v.getParent() instanceof View; v = (View) v.getParent()) {
			if (v.getParent() == this) {
				content = v;
				menu = getChildAt(indexOfChild(v) == 0 ? getChildCount() - 1 : 0);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = 0;
		findPanes();
		menuWidth = width * 4 / 5;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = (child == content) ? width : menuWidth;
			child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height));
			height = Math.max(height, child.getMeasuredHeight());
		}
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child == content) {
				child.layout(0, 0, r - l, b - t);
			} else {
				child.layout(-menuWidth, 0, 0, b - t);
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getRawX();
			downScroll = getScrollX();
			dragging = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getRawX() - downX;
			if (!dragging && Math.abs(dx) > touchSlop) {
				dragging = true;
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (dragging) {
				scrollTo((int) Math.max(-menuWidth, Math.min(0, downScroll - dx)), 0);
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging || getScrollX() != 0) {
				dragging = false;
				v.setPressed(false);
				scrollTo(getScrollX() < -menuWidth / 2 && downScroll == 0 ? -menuWidth : 0, 0);
				return true;
			}
			return false;
		}
		return false;
	}
}
