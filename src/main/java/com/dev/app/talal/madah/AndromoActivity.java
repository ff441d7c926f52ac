package com.dev.app.talal.madah;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the album screens: lays out the screen's content, shows its toolbar and takes Up to the
 * first reachable parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/** Finds the first parent screen named by an activity that this build holds. */
	public static class ParentChecker
	{
		public boolean isReachable(AndromoActivity activity, String style)
		{
			return findParent(activity) != null;
		}

		static Class<?> findParent(AndromoActivity activity)
		{
			for (String name : activity.getParentClassNamesArray())
			{
				try
				{
					Class<?> parent = Class.forName(name);
					if (Activity.class.isAssignableFrom(parent))
					{
						return parent;
					}
				}
				catch (ClassNotFoundException e)
				{
					// Not in this build; try the next one
				}
			}
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			if (isToolbarEnabled())
			{
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
			else
			{
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		if (isToolbarEnabled())
		{
			// The toolbar's colour comes from its theme; its text is white or black, whichever reads.
			TypedArray a = getTheme().obtainStyledAttributes(new int[] { R.attr.colorPrimary });
			boolean hasToolbarColor = a.hasValue(0);
			int toolbarColor = a.getColor(0, -1);
			a.recycle();
			onToolbarSwatchReady(toolbarColor, !hasToolbarColor || isDark(toolbarColor) ? Color.WHITE : Color.BLACK);
		}
	}

	private static boolean isDark(int color)
	{
		return Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 < 128000;
	}

	/** Sets the screen's layout; called from onCreate. */
	protected void setContentView()
	{
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected void setToolbarTitle(int titleRes)
	{
		setTitle(titleRes);
	}

	/** Called once the toolbar's colours are known, -1 where the theme gives none. */
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	public String[] getParentClassNamesArray()
	{
		return new String[0];
	}

	protected boolean isParentReachable()
	{
		return false;
	}

	protected String getActivityTypeForAnalytics()
	{
		return getClass().getSimpleName();
	}

	protected String getActivityTitleForAnalytics()
	{
		return String.valueOf(getTitle());
	}

	public void onDelayedAdLoad()
	{
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addShare)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			Class<?> parent = ParentChecker.findParent(this);
			if (parent != null)
			{
				Intent intent = new Intent(this, parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
