package com.cyralor.nadzomzubaddanterjemahlengkap;

/**
 * Stand-in for the app's player service, which isn't part of this code. It only keeps the
 * playlist it was last told of, for the player.
 */
public class AudioService
{
	private static volatile Playlist playlist;


	static void notifyPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}


	static void notifyPlaylistExpanded(Playlist expanded)
	{
		playlist = expanded;
	}
}
