/*
 * Hands every list callback to the row itself: the adapter keeps only the inflater, so view type
 * and view building live in each ListViewCommon.
 */
package org.melvimex.eacviabridgedrecommendations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Shows a list of rows, each of which builds its own view.
 */
public class ListViewStandardAdaptor extends ArrayAdapter<ListViewCommon> {
	public enum RowType {
		LIST_ITEM
	}

	private final LayoutInflater mInflater;

	public ListViewStandardAdaptor(Context context, List<ListViewCommon> items) {
		// The resource id is 0 because rows inflate their own layouts, and the ArrayAdapter
		// getView that would use it is overridden.
		super(context, 0, items);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getViewTypeCount() {
		// Every row's getViewType must fall in 0 to this count minus one, as Android requires for
		// view recycling.
		return RowType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getViewType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItem(position).getView(mInflater, convertView);
	}
}
