package com.dev.app.talal.madah;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the program as a device would, then prints what the launcher shows. */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start()
	{
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		ListView list = launcher.findViewById(android.R.id.list);
		System.out.println(launcher.getTitle());
		for (int i = 0; i < list.getCount(); i++)
		{
			System.out.println("  " + list.getItemAtPosition(i));
		}
	}
}
