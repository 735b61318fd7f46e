/*
 * Shows each name in the given list as a single text row, using the platform's simple_list_item_1
 * layout.
 */
package com.valvator.applications.chronometer.utils;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/** The names of the heart-rate monitors found in a scan, one row each. */
public class HrmListAdapter extends ArrayAdapter<String>
{
	public HrmListAdapter(Context context, List<String> names)
	{
		super(context, android.R.layout.simple_list_item_1, names);
	}
}
