/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, chosen by the
 * intent action, and reports each outcome as a local broadcast. Each status change is stored in
 * shared preferences through setStatus, so other components can query progress with the static
 * readStatus helpers without holding the service. The active playlist lives in a static field
 * shared with callers and is replaced after a successful load or expand. Cancel intents are acted
 * on in onStartCommand on the main thread, which flags the running loader or expander while the
 * worker keeps going.
 */
package com.cyralor.nadzomzubaddanterjemahlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Assigned in onCreate; every broadcast method depends on it.
	 */
	private LocalBroadcastManager broadcaster;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set when a cancel intent arrives and checked by the load and expand paths.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives any one service instance and is what the expand and save actions
	 * operate on.
	 */
	private static Playlist currentPlaylist;


	/**
	 * Receivers and senders must use these exact strings; getActionPrefix returns their shared
	 * leading part.
	 */
	private static final String
		ACTION_LOAD = "com.cyralor.nadzomzubaddanterjemahlengkap.Audioplayer_1585626353_1c1e8e9428.PlaylistManager.action.LOAD",
		ACTION_EXPAND = "com.cyralor.nadzomzubaddanterjemahlengkap.Audioplayer_1585626353_1c1e8e9428.PlaylistManager.action.EXPAND",
		ACTION_SAVE = "com.cyralor.nadzomzubaddanterjemahlengkap.Audioplayer_1585626353_1c1e8e9428.PlaylistManager.action.SAVE",
		ACTION_CANCEL = "com.cyralor.nadzomzubaddanterjemahlengkap.Audioplayer_1585626353_1c1e8e9428.PlaylistManager.action.CANCEL";

	private static final String
		EXTRA_FILENAME = "com.cyralor.nadzomzubaddanterjemahlengkap.PlaylistManager.extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS = "com.cyralor.nadzomzubaddanterjemahlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_SAVE_AFTER_EXPANDING = "com.cyralor.nadzomzubaddanterjemahlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_FILES_RES_ID = "com.cyralor.nadzomzubaddanterjemahlengkap.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.cyralor.nadzomzubaddanterjemahlengkap.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.cyralor.nadzomzubaddanterjemahlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.cyralor.nadzomzubaddanterjemahlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_STATUS = "com.cyralor.nadzomzubaddanterjemahlengkap.PlaylistManager.extra.STATUS",
		EXTRA_PLAYLIST_ID = "com.cyralor.nadzomzubaddanterjemahlengkap.PlaylistManager.extra.PLAYLIST_ID";

	private static final String
		STATUS = "STATUS";

	private static final String
		BROADCAST_PLAYLIST_LOADED = "com.cyralor.nadzomzubaddanterjemahlengkap.Audioplayer_1585626353_1c1e8e9428.PlaylistManager.broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_SAVED = "com.cyralor.nadzomzubaddanterjemahlengkap.Audioplayer_1585626353_1c1e8e9428.PlaylistManager.broadcast.PLAYLIST_SAVED",
		BROADCAST_PLAYLIST_EXPANDED = "com.cyralor.nadzomzubaddanterjemahlengkap.Audioplayer_1585626353_1c1e8e9428.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_NOT_LOADED = "com.cyralor.nadzomzubaddanterjemahlengkap.Audioplayer_1585626353_1c1e8e9428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_ERROR = "com.cyralor.nadzomzubaddanterjemahlengkap.Audioplayer_1585626353_1c1e8e9428.PlaylistManager.broadcast.ERROR";

	private static final String
		SHARED_PREFERENCES_FILE_NAME = "com.cyralor.nadzomzubaddanterjemahlengkap.Audioplayer_1585626353_1c1e8e9428.PlaylistManager";



	public PlaylistManager()
	{
		super("PlaylistManager");

	}


	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies positive
	 * ages; an intent lacking the extra would get 24 hours instead.
	 */
	static Intent createLoadIntent(Context context, String fileNameWithNewestChecksum)
	{
		Intent loadPlaylistIntent = new Intent(ACTION_LOAD, null, context,
			PlaylistManager.class);

		loadPlaylistIntent.putExtra(EXTRA_FILENAME, fileNameWithNewestChecksum);
		loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadPlaylistIntent;
	}


	private void broadcastPlaylistSaved(String fileName)
	{

		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

		broadcaster.sendBroadcast(broadcastIntent);
	}


	/**
	 * Carries the current status name, so callers call setStatus before this to report the right
	 * cause.
	 */
	private void broadcastError(String fileName, String playlistId)
	{

		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(broadcastIntent);
	}


	/**
	 * Returns the playlist only when the read succeeds, is not cancelled and is fresh enough;
	 * every other outcome returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String playlistFileNameWithNewestChecksum, long maxAgeMilliseconds)
	{

		Playlist result = null;

		// Kept in the field so a cancel intent or onDestroy can mark it cancelled mid-read.
		loader = new Playlist.PlaylistLoader();

		try {
			// Taken before the read so the time spent reading does not count toward the file's
			// age.
			long timeBeforeFileRead = System.currentTimeMillis();

			// Read the playlist file
			loader.load(this, playlistFileNameWithNewestChecksum);

			// A cancelled load matches neither branch, leaving status at LOADING and returning
			// null; onHandleIntent then reports it as CANCELLED_LOADING.
			if (! loader.isCancelled() &&
				loader.state != Playlist.PlaylistLoader.LoadState.FAILED) {

				long fileDownloadAge = timeBeforeFileRead - loader.timestamp;

				// Example: max age 86,400,000 ms and a file timestamp 90,000,000 ms before the
				// read gives STALE; a timestamp after the read time gives a negative age and is
				// also STALE.
				if (maxAgeMilliseconds > 0 &&
					(fileDownloadAge < 0 || fileDownloadAge > maxAgeMilliseconds)) {

					setStatus(PlaylistStatus.STALE);

					return result;
				}

				result = new Playlist(loader, this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.notifyPlaylistLoaded(result);
			} else if (loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {

				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		} catch (FileNotFoundException e) {

			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {

			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);

		}

		return result;
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	/**
	 * Returns UNKNOWN when the key is absent; a stored name that is not a PlaylistStatus constant
	 * makes Enum.valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		SharedPreferences sharedPreferences =
			context.getSharedPreferences(SHARED_PREFERENCES_FILE_NAME,
				MODE_PRIVATE);

		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		if (sharedPreferences != null &&
			sharedPreferences.contains(STATUS)) {

			String statusName = sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			result = Enum.valueOf(PlaylistStatus.class, statusName);
		}

		return result;
	}


	/**
	 * Rejects a null playlist or a null or empty name as ERROR_SAVING without writing anything;
	 * otherwise the playlist is wrapped in a new loader, which also replaces the loader field.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName)
	{
		if ( playlist == null ||
			playlistFileName == null ||
			"".equals(playlistFileName) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			try {
				loader.save(this, playlistFileName);

				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFileName, null);
			}
		}
	}


	/**
	 * Uses commit, which writes synchronously on the worker thread, so the stored status is
	 * current once setStatus returns.
	 */
	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences sharedPreferences =
			getSharedPreferences(SHARED_PREFERENCES_FILE_NAME,
				MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filenameWithNewestChecksum =
					intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to 24 hours (86,400,000 ms) when the intent has no max-age extra.
				long maxAgeMilliseconds =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000L);
				Playlist playlist = null;

				if (filenameWithNewestChecksum == null ||
					"".equals(filenameWithNewestChecksum)) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filenameWithNewestChecksum, null);

					return;
				}

				playlist = loadPlaylist(filenameWithNewestChecksum,
					maxAgeMilliseconds);

				// A cancel from any of the three sources turns the result into CANCELLED_LOADING,
				// even when a playlist was read.
				if (! cancelled &&
					(loader == null || ! loader.isCancelled()) &&
					(expander == null || ! expander.isCancelled())) {

					if (playlist != null) {

						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent so receivers calling
						// getCurrentPlaylist already see the new playlist.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME,
							filenameWithNewestChecksum);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);

						broadcaster.sendBroadcast(broadcastIntent);

					} else {

						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS,
							status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME,
							filenameWithNewestChecksum);

						broadcaster.sendBroadcast(broadcastIntent);

					}
				} else {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filenameWithNewestChecksum, null);

					return;
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);


				Playlist originalPlaylist = getCurrentPlaylist();
				String originalPlaylistId = null;

				Playlist expandedPlaylist = null;


				// Without a current playlist there is nothing to expand, so the error carries
				// neither file name nor id.
				if (originalPlaylist != null) {

					originalPlaylistId = originalPlaylist.id;

					// Missing resource extras default to 0.
					int files_resId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_resId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_resId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypes_resId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFileName =
						intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name disables saving; a null name passes this check, and
					// savePlaylist then reports it as ERROR_SAVING.
					boolean saveAfterExpanding =
						! "".equals(playlistFileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);


					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);

						return;
					}

					Resources resources = getResources();

					if (resources != null) {

						// Use expander to expand original playlist
						expander = new Playlist.PlaylistExpander(originalPlaylist.id,
							originalPlaylist.tracks);

						String[] files_strings = resources.getStringArray(
							files_resId);
						String[] titles_strings = resources.getStringArray(
							titles_resId);
						String[] descriptions_strings = resources.getStringArray(
							descriptions_resId);
						String[] trackTypes_strings = resources.getStringArray(
							trackTypes_resId);

						// Populate
						expander.title = originalPlaylist.title;
						expander.description = originalPlaylist.description;
						expander.subtitle = originalPlaylist.subtitle;
						expander.image = originalPlaylist.image;

						expandedPlaylist = expander.addTracks(files_strings, titles_strings,
							descriptions_strings, trackTypes_strings).build();
					}

					// A cancel during expansion wins even when a playlist was built, and the
					// current playlist stays unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);

						return;

					} else if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the original playlist before the static field
						// is swapped to the expanded one.
						AudioService.notifyPlaylistExpanded(originalPlaylist);
						setCurrentPlaylist(expandedPlaylist);

						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);

						broadcaster.sendBroadcast(broadcastIntent);

						// Saving comes after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {

							savePlaylist(expandedPlaylist, playlistFileName);
						}

					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

				return;

			} else if (ACTION_SAVE.equals(action)) {

				// savePlaylist sets SAVING again or replaces it with ERROR_SAVING for bad input.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = getCurrentPlaylist();
				String filenameWithNewestChecksum =
					intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filenameWithNewestChecksum);

				return;

			} else if (ACTION_CANCEL.equals(action)) {

				// Cancellation is handled in onStartCommand

			}
		}
	}


	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect at once instead of
	 * waiting in the queue behind the running job; the cancel intent is still passed to super and
	 * reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();

			}
		}


		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * A loader is left alone while status is SAVING so an in-progress save is not marked
	 * cancelled.
	 */
	@Override
	public void onDestroy()
	{

		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.state == Playlist.PlaylistLoader.LoadState.PENDING ||
				loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {

			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expander != null &&
			(expander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
				expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {

			expander.cancel();
		}

		super.onDestroy();
	}


	/**
	 * The single place status changes, keeping the field and the stored preference in step.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		saveStatus(STATUS, status);
	}


	/**
	 * These helpers read the stored status, so they work from any component with a context and
	 * need no running service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Shared prefix of the action and broadcast strings; the extra keys use a shorter prefix and
	 * do not start with it.
	 */
	public static String getActionPrefix()
	{
		return "com.cyralor.nadzomzubaddanterjemahlengkap.Audioplayer_1585626353_1c1e8e9428.PlaylistManager.";
	}


	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

}
