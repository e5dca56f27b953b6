/*
 * Each row names its recycling view type and inflates or reuses its own view.
 */
package org.melvimex.eacviabridgedrecommendations;

import android.view.LayoutInflater;
import android.view.View;

/**
 * A row that ListViewStandardAdaptor can show.
 */
public interface ListViewCommon {
	/**
	 * MainActivity reads this as the row's index into the current section's node list.
	 */
	public int getTag();

	public int getViewType();

	public View getView(LayoutInflater inflater, View convertView);
}
