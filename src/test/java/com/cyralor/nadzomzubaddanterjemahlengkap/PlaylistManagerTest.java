/*
 * Robolectric tests for PlaylistManager's load, expand, save and cancel jobs. Each job runs
 * synchronously through onHandleIntent on the test thread, and its local broadcasts are delivered
 * by idling the main looper. The current playlist is static state kept in PlaylistManager, so
 * setUp clears it first. handle and next consume broadcasts strictly in order, so every broadcast
 * a job sends must be taken, or the next assertion sees a leftover one.
 */
package com.cyralor.nadzomzubaddanterjemahlengkap;

import static android.os.Looper.getMainLooper;
import static com.cyralor.nadzomzubaddanterjemahlengkap.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	private static final String X = "com.cyralor.nadzomzubaddanterjemahlengkap.PlaylistManager.extra.";
	/**
	 * A framework string array used as the resource for all four expand columns, so each entry
	 * supplies the file, title, description and type of one added track.
	 */
	private static final int ARRAY = android.R.array.emailAddressTypes;

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			received.add(intent);
		}
	};
	private PlaylistManager service;


	@Before
	public void setUp()
	{
		// Clears the static current playlist, which would otherwise carry over from an earlier
		// test.
		setCurrentPlaylist(null);
		service = Robolectric.buildService(PlaylistManager.class)
			.create().get();

		// The broadcasts carry CATEGORY_DEFAULT, which the filter must list to match them.
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
			"PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(getActionPrefix() + "broadcast." + name);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}


	@After
	public void tearDown()
	{
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}


	private static Intent action(String name)
	{
		// Every job intent built here names "out" as its file.
		return new Intent(getActionPrefix() + "action." + name).putExtra(X + "FILENAME", "out");
	}


	/** Runs the job, delivers its broadcasts and returns the first, which must be the given one. */
	private Intent handle(Intent intent, String broadcast)
	{
		service.onHandleIntent(intent);
		return next(broadcast);
	}


	/**
	 * Removes the oldest recorded broadcast and checks its action; it throws if nothing was
	 * received.
	 */
	private Intent next(String broadcast)
	{
		shadowOf(getMainLooper()).idle();
		Intent intent = received.remove(0);
		assertEquals(getActionPrefix() + "broadcast." + broadcast, intent.getAction());
		return intent;
	}


	private static Playlist playlist()
	{
		// Two tracks, the second with a null description, so saving and loading must keep a null.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", new ArrayList<>());
		expander.title = "Title";
		expander.image = "img";
		return expander.addTracks(new String[] {"f1", "f2"}, new String[] {"t1", "t2"},
			new String[] {"d1", null}, new String[] {"x1", "x2"}).build();
	}


	private void save(String name) throws Exception
	{
		new Playlist.PlaylistLoader(playlist()).save(app, name);
	}


	private static String dump(Playlist p)
	{
		// Appending a null field adds the text "null", so nulls compare equal only if both
		// playlists keep them.
		StringBuilder s = new StringBuilder(p.id + p.title + p.subtitle + p.description + p.image);
		for (Playlist.Track t : p.tracks)
			s.append('|').append(t.file).append(t.title).append(t.description).append(t.type);
		return s.toString();
	}


	/**
	 * Load reports FRESH for a stored file and NOT_FOUND for an absent one, and an empty name is
	 * an error.
	 */
	@Test
	public void load() throws Exception
	{
		save("p");
		Intent loaded = handle(createLoadIntent(app, "p"), "PLAYLIST_LOADED");
		assertEquals("p", loaded.getStringExtra(X + "FILENAME"));
		assertEquals("id", loaded.getStringExtra(X + "PLAYLIST_ID"));
		assertEquals(dump(playlist()), dump(getCurrentPlaylist()));
		assertEquals(PlaylistStatus.FRESH, readStatus(app));
		assertFalse(isLoadingOrExpanding(app));

		assertEquals("NOT_FOUND", handle(createLoadIntent(app, "none"), "PLAYLIST_NOT_LOADED")
			.getStringExtra(X + "STATUS"));
		assertEquals("ERROR_LOADING", handle(createLoadIntent(app, ""), "ERROR")
			.getStringExtra(X + "STATUS"));
		// Sleeping 5 ms makes the saved file older than the 1 ms maximum age, so that load is
		// refused as STALE.
		Thread.sleep(5);
		assertEquals("STALE", handle(createLoadIntent(app, "p").putExtra(X + "MAX_AGE_MILLISECS", 1L),
			"PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
	}


	/**
	 * Expanding with no current playlist is an error. After a load, the same intent appends one
	 * track per array entry, then saves, so PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
	 */
	@Test
	public void expand() throws Exception
	{
		Intent expand = action("EXPAND").putExtra(X + "SAVE_AFTER_EXPANDING", true);
		for (String name : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"})
			expand.putExtra(X + name + "_RES_ID", ARRAY);
		assertEquals("ERROR_EXPANDING", handle(expand, "ERROR").getStringExtra(X + "STATUS"));

		save("p");
		handle(createLoadIntent(app, "p"), "PLAYLIST_LOADED");
		assertEquals("id", handle(expand, "PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
		assertEquals("out", next("PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));

		StringBuilder expected = new StringBuilder(dump(playlist()));
		for (String entry : app.getResources().getStringArray(ARRAY))
			expected.append('|').append(entry).append(entry).append(entry).append(entry);
		assertEquals(expected.toString(), dump(getCurrentPlaylist()));
		assertFalse(isSavingOrExpanding(app));

		// A missing resource id throws mid-job, which leaves EXPANDING as the stored status.
		assertThrows(Resources.NotFoundException.class,
			() -> service.onHandleIntent(action("EXPAND")));
		assertTrue(isExpanding(app) && isLoadingOrExpanding(app) && isSavingOrExpanding(app));
	}


	/**
	 * Saving with no current playlist is an error. A saved playlist loads back identical to the
	 * one saved.
	 */
	@Test
	public void save() throws Exception
	{
		assertEquals("ERROR_SAVING", handle(action("SAVE"), "ERROR").getStringExtra(X + "STATUS"));

		setCurrentPlaylist(playlist());
		assertEquals("out", handle(action("SAVE"), "PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
		// Clearing the playlist first means the loaded result can only come from the file.
		setCurrentPlaylist(null);
		handle(createLoadIntent(app, "out"), "PLAYLIST_LOADED");
		assertEquals(dump(playlist()), dump(getCurrentPlaylist()));
	}


	/**
	 * A CANCEL delivered through onStartCommand before the load runs makes the load broadcast
	 * ERROR and store CANCELLED_LOADING.
	 */
	@Test
	public void cancel() throws Exception
	{
		save("p");
		service.onStartCommand(action("CANCEL"), 0, 1);
		handle(createLoadIntent(app, "p"), "ERROR");
		assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(app));
	}
}
