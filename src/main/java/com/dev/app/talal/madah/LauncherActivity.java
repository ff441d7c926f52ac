/*
 * The list is built in code when the activity sets its content. The row position indexes both
 * arrays, so the title shown at row i and the screen opened from it come from the same index.
 */
package com.dev.app.talal.madah;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The start: lists the album screens by title and opens the one tapped. */
public class LauncherActivity extends AndromoActivity implements AdapterView.OnItemClickListener
{
	/** The album screens in this build, in the order listed. */
	static final Class<?>[] SCREENS = {
		Audio475024.class,
		Audio475025.class,
		Audio475026.class,
		Audio475027.class,
		Audio475030.class,
		Audio475032.class,
		Audio475034.class,
		Audio475035.class,
		Audio475036.class,
		Audio475037.class,
		Audio475038.class,
		Audio475039.class,
	};

	/**
	 * TITLES must match SCREENS in length and order. An extra title would give a row with no
	 * screen behind it, so tapping it would throw an index error.
	 */
	static final int[] TITLES = {
		R.string.Audio475024_activity_title,
		R.string.Audio475025_activity_title,
		R.string.Audio475026_activity_title,
		R.string.Audio475027_activity_title,
		R.string.Audio475030_activity_title,
		R.string.Audio475032_activity_title,
		R.string.Audio475034_activity_title,
		R.string.Audio475035_activity_title,
		R.string.Audio475036_activity_title,
		R.string.Audio475037_activity_title,
		R.string.Audio475038_activity_title,
		R.string.Audio475039_activity_title,
	};

	@Override
	protected void setContentView()
	{
		ListView list = new ListView(this);
		// Gives the list the platform's standard list id, so code can look it up by that id.
		list.setId(android.R.id.list);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++)
		{
			// The titles are resolved once, in this activity's locale, when the list is built.
			titles[i] = getString(TITLES[i]);
		}
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The position is the tapped row's index and selects the screen class at the same index.
		startActivity(new Intent(this, SCREENS[position]));
	}
}
