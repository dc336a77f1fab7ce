/*
 * Stand-in for com.daimajia.swipe.adapters.BaseSwipeAdapter (AndroidSwipeLayout): a BaseAdapter
 * whose rows hold a SwipeLayout. New rows come from generateView, every shown row is bound by
 * fillValues, and a recycled row's SwipeLayout is closed before it is bound again.
 */
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;

public abstract class BaseSwipeAdapter extends BaseAdapter {

	public abstract int getSwipeLayoutResourceId(int position);

	public abstract View generateView(int position, ViewGroup parent);

	public abstract void fillValues(int position, View convertView);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = generateView(position, parent);
		} else {
			View swipe = view.findViewById(getSwipeLayoutResourceId(position));
			if (swipe instanceof SwipeLayout) {
				((SwipeLayout) swipe).close();
			}
		}
		fillValues(position, view);
		return view;
	}
}
