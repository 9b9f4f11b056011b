/*
 * Holds a playlist's five strings and its tracks in final fields, and offers two helpers that
 * build one. PlaylistLoader reads or writes the binary playlist file and tracks its LoadState with
 * compare-and-set. That way a CANCELLED state set from another thread stays in place.
 * PlaylistExpander copies a track list, appends tracks and builds a new Playlist. Both helpers
 * expose a volatile state that another thread can set to CANCELLED to end their track loops early.
 */
package com.cyralor.nadzomzubaddanterjemahlengkap;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist read from an app private file by PlaylistLoader, or grown by PlaylistExpander.
 */
public class Playlist
{
	public final String id, title, subtitle, description, image;
	public final List<Track> tracks;


	public Playlist(PlaylistLoader loader, Context context)
	{
		// The loader's fields are taken as they are, so before load they are null and the track
		// list is empty.
		this(loader.id, loader.title, loader.subtitle, loader.description, loader.image,
			loader.tracks);
	}


	private Playlist(String id, String title, String subtitle, String description, String image,
					 List<Track> tracks)
	{
		this.id = id;
		this.title = title;
		this.subtitle = subtitle;
		this.description = description;
		this.image = image;
		// The list is stored as given, not copied, so the Playlist shares it with the loader or
		// expander that built it.
		this.tracks = tracks;
	}


	public static class Track
	{
		public final String file, title, description, type;

		private Track(String file, String title, String description, String type)
		{
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}


	/**
	 * Reads and writes one playlist file: the timestamp, the five strings, the track count,
	 * then four strings per track. A string is its UTF-8 length (-1 for null) and bytes.
	 */
	public static class PlaylistLoader
	{
		public enum LoadState { PENDING, RUNNING, LOADED, FAILED, CANCELLED }

		// Compare-and-set, so a CANCELLED written from another thread is never overwritten.
		private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoadState> STATE =
			AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoadState.class, "state");

		public volatile LoadState state = LoadState.PENDING;
		public long timestamp;

		private String id, title, subtitle, description, image;
		private List<Track> tracks = new ArrayList<>();


		public PlaylistLoader()
		{
		}


		/**
		 * Shares the playlist's track list. This loader exists to save that playlist.
		 */
		public PlaylistLoader(Playlist playlist)
		{
			id = playlist.id;
			title = playlist.title;
			subtitle = playlist.subtitle;
			description = playlist.description;
			image = playlist.image;
			tracks = playlist.tracks;
		}


		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}


		public void load(Context context, String fileName) throws IOException
		{
			// Only a PENDING loader reads. A second call, or a call after cancel, returns at once
			// without touching the file or the state.
			if (! STATE.compareAndSet(this, LoadState.PENDING, LoadState.RUNNING))
				return;

			try (DataInputStream in = new DataInputStream(
				new BufferedInputStream(context.openFileInput(fileName)))) {
				timestamp = in.readLong();
				id = read(in);
				title = read(in);
				subtitle = read(in);
				description = read(in);
				image = read(in);

				// A cancel stops the loop after the current track; the tracks read so far remain.
				// A negative count reads no tracks.
				for (int i = in.readInt(); i > 0 && ! isCancelled(); i--)
					tracks.add(new Track(read(in), read(in), read(in), read(in)));
			} catch (IOException e) {
				// Moves to FAILED only from RUNNING, so a loader cancelled during the read stays
				// CANCELLED while the exception is still rethrown.
				STATE.compareAndSet(this, LoadState.RUNNING, LoadState.FAILED);
				throw e;
			}

			// After a cancel this compare-and-set does nothing, which is how callers tell a
			// partial read from a LOADED one.
			STATE.compareAndSet(this, LoadState.RUNNING, LoadState.LOADED);
		}


		public void save(Context context, String fileName) throws IOException
		{
			// The timestamp is updated even when the write that follows fails.
			timestamp = System.currentTimeMillis();

			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
				out.writeLong(timestamp);
				write(out, id);
				write(out, title);
				write(out, subtitle);
				write(out, description);
				write(out, image);
				out.writeInt(tracks.size());

				for (Track track : tracks) {
					write(out, track.file);
					write(out, track.title);
					write(out, track.description);
					write(out, track.type);
				}
			}
		}


		private static String read(DataInputStream in) throws IOException
		{
			// The length counts UTF-8 bytes, not characters: "ab" is stored as 2 followed by two
			// bytes, and "é" as 2 followed by two bytes. A short file makes readFully throw
			// EOFException.
			int length = in.readInt();

			if (length < 0)
				return null;

			byte[] bytes = new byte[length];
			in.readFully(bytes);

			return new String(bytes, StandardCharsets.UTF_8);
		}


		private static void write(DataOutputStream out, String value) throws IOException
		{
			if (value == null) {
				out.writeInt(-1);
			} else {
				byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
				out.writeInt(bytes.length);
				out.write(bytes);
			}
		}
	}


	/**
	 * Builds a new playlist from the given tracks followed by the ones added. The given list is
	 * copied, so the original playlist is left as it was.
	 */
	public static class PlaylistExpander
	{
		public enum ExpandState { PENDING, RUNNING, EXPANDED, CANCELLED }

		private static final AtomicReferenceFieldUpdater<PlaylistExpander, ExpandState> STATE =
			AtomicReferenceFieldUpdater.newUpdater(PlaylistExpander.class, ExpandState.class, "state");

		public volatile ExpandState state = ExpandState.PENDING;
		public String title, subtitle, description, image;

		private final String id;
		private final List<Track> tracks;


		public PlaylistExpander(String id, List<Track> tracks)
		{
			this.id = id;
			// Copied so that adding tracks leaves the original playlist's list unchanged.
			this.tracks = new ArrayList<>(tracks);
		}


		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
										  String[] trackTypes)
		{
			// Moves only from PENDING. If already cancelled, the state stays CANCELLED and the
			// loop below adds nothing.
			STATE.compareAndSet(this, ExpandState.PENDING, ExpandState.RUNNING);

			// The arrays are read in parallel by index, so each of the other three must be at
			// least as long as files.
			for (int i = 0; i < files.length && ! isCancelled(); i++)
				tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));

			return this;
		}


		public Playlist build()
		{
			// If cancelled, the state stays CANCELLED, but build still returns a playlist holding
			// the tracks added before the cancel.
			STATE.compareAndSet(this, ExpandState.RUNNING, ExpandState.EXPANDED);

			return new Playlist(id, title, subtitle, description, image, tracks);
		}


		public void cancel()
		{
			// A plain write rather than compare-and-set, so a cancel replaces any state, even
			// EXPANDED.
			state = ExpandState.CANCELLED;
		}


		public boolean isCancelled()
		{
			return state == ExpandState.CANCELLED;
		}
	}
}
