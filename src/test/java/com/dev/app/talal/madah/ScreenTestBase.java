/*
 * Gives the parameterized screen tests a shared life cycle and helpers. setUp creates the
 * Music/Madah files and a Host before each test; tearDown resets DataSource, tears the screen down
 * and then closes the host. open starts from the launcher, clicks the row at index, checks that
 * the started intent names the expected class, builds that screen with the intent and runs the
 * host until the track list shows rows. The view and menu helpers read screen, which stays null
 * until open has run.
 */
package com.dev.app.talal.madah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** What the screen tests share: opening a screen from the launcher, reading and driving its views. */
abstract class ScreenTestBase
{
	/** The screens the launcher lists, by their index there; all of them, or only the template's copies. */
	static List<Object[]> screens(boolean templateOnly)
	{
		// Each entry is the {index, simple name} pair the constructor takes; with templateOnly,
		// classes that are AlbumActivity or extend it are left out.
		List<Object[]> screens = new ArrayList<>();
		for (int i = 0; i < LauncherActivity.SCREENS.length; i++)
		{
			if (!templateOnly || !AlbumActivity.class.isAssignableFrom(LauncherActivity.SCREENS[i]))
			{
				screens.add(new Object[] {i, LauncherActivity.SCREENS[i].getSimpleName()});
			}
		}
		return screens;
	}

	final Application app = RuntimeEnvironment.getApplication();
	private final int index;
	private final String name;
	Host host;
	ActivityController<? extends Activity> controller;
	Activity screen;

	ScreenTestBase(int index, String name)
	{
		this.index = index;
		this.name = name;
	}

	@Before
	public void setUp() throws Exception
	{
		// An expandable album lists this folder on external storage
		File folder = new File(Environment.getExternalStorageDirectory(), "Music/Madah");
		folder.mkdirs();
		for (String file : new String[] {"a.mp3", "b.mp3"})
		{
			new FileOutputStream(new File(folder, file)).close();
		}
		// Host makes every track open as a ten-second track and hands bindService AudioService's
		// binder, so it must exist before any screen opens.
		host = new Host();
	}

	@After
	public void tearDown() throws Exception
	{
		// DataSource keeps static state, such as the transform MediaInfos.asset installs, that
		// would otherwise carry into the next test.
		DataSource.reset();
		if (controller != null)
		{
			// The screen goes first, then host.close destroys the services and clears every
			// manager's playlist.
			controller.pause().stop().destroy();
		}
		host.close();
	}

	// Opens the screen from the launcher, as a person would
	void open() throws Exception
	{
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		ListView list = launcher.findViewById(android.R.id.list);
		// While checking is on, starting an activity the manifest does not declare fails; it is
		// only on for the click.
		shadowOf(app).checkActivities(true);
		shadowOf(list).performItemClick(index);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		shadowOf(app).checkActivities(false);
		// The short class name starts with a dot, which substring(1) drops before comparing with
		// the simple name.
		assertEquals(name, intent.getComponent().getShortClassName().substring(1));
		controller = Robolectric.buildActivity(LauncherActivity.SCREENS[index].asSubclass(Activity.class), intent).setup();
		screen = controller.get();
		// Waits until the adapter has items and at least one row is laid out, so view holders can
		// be found.
		host.runUntil(() -> tracks().getAdapter() != null && tracks().getAdapter().getItemCount() > 0
				&& tracks().getChildCount() > 0);
	}

	void play(int position) throws Exception
	{
		// A list changed meanwhile is laid out anew first
		shadowOf(android.os.Looper.getMainLooper()).idle();
		tracks().findViewHolderForAdapterPosition(position).itemView.performClick();
		// Returns only once AudioService plays and its current index is the clicked position.
		host.runUntil(() -> audio().isPlaying() && audio().getPlaylist().getCurrentIndex() == position);
	}

	AudioService audio()
	{
		return host.service(AudioService.class);
	}

	RecyclerView tracks()
	{
		return screen.findViewById(R.id.recycler);
	}

	String rowTitle(int position)
	{
		// Off-screen rows have no view holder, so the list scrolls and the looper runs before the
		// lookup.
		tracks().scrollToPosition(position);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return ((TextView) tracks().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title)).getText().toString();
	}

	// The album's string array of that kind (files, titles, descriptions, types)
	String[] array(String kind)
	{
		return app.getResources().getStringArray(app.getResources().getIdentifier(name + "_track_" + kind, "array", app.getPackageName()));
	}

	// The row of the first track of that type as the screen lists it, -1 if the album has none
	int position(AudioItem.TrackType type)
	{
		// Searches in adapter order, so the first row of that type wins.
		PlaylistAdapter adapter = (PlaylistAdapter) tracks().getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++)
		{
			if (adapter.getItem(i).type == type)
			{
				return i;
			}
		}
		return -1;
	}

	String audio(int position)
	{
		return ((PlaylistAdapter) tracks().getAdapter()).getItem(position).uri;
	}

	void click(int id)
	{
		screen.findViewById(id).performClick();
	}

	String text(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id)
	{
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static String shadowOfLatestToast()
	{
		return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
	}

	Dialog infoDialog()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a showing dialog with a title_text view counts; any other latest dialog gives null.
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
	}

	Menu menu()
	{
		// A PopupMenu supplies an empty Menu for the screen's options-menu callbacks to fill.
		Menu menu = new PopupMenu(screen, tracks()).getMenu();
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	// The context menu of a track's row, as a long press builds it
	Menu contextMenu(int position)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		tracks().scrollToPosition(position);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// createContextMenu has the row's context-menu callbacks fill the builder, as a long press
		// would.
		tracks().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		return menu;
	}

	MenuItem find(Menu menu, int titleRes)
	{
		for (int i = 0; i < menu.size(); i++)
		{
			// Titles are compared as text with the string resource; with no match the method
			// returns null.
			if (app.getString(titleRes).equals(menu.getItem(i).getTitle().toString()))
			{
				return menu.getItem(i);
			}
		}
		return null;
	}

	void select(Menu menu, int titleRes)
	{
		// Fails unless the screen reports the item as handled.
		assertTrue(screen.onContextItemSelected(find(menu, titleRes)));
	}

	void writeSettings(int mode)
	{
		// Sets this app's WRITE_SETTINGS app-op mode, for example AppOpsManager.MODE_ALLOWED or
		// MODE_ERRORED.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
	}

	String sharedText()
	{
		// getNextStartedActivity takes the intent off the queue, so each call reads the next
		// share; it must be an ACTION_SEND.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}
}
