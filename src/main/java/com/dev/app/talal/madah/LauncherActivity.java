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
		Audio475038.class,
	};

	static final int[] TITLES = {
		R.string.Audio475024_activity_title,
		R.string.Audio475025_activity_title,
		R.string.Audio475038_activity_title,
	};

	@Override
	protected void setContentView()
	{
		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++)
		{
			titles[i] = getString(TITLES[i]);
		}
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		startActivity(new Intent(this, SCREENS[position]));
	}
}
