/*
 * Creates the ExoPlayer on the first applyPlaybackSettings call. On that call and every later one,
 * it copies the stored speed and skip-silence setting into the player.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;

/**
 * Holds the app's media player and hands it the playback settings.
 */
public class MediaController {
	private final Context context;
	private final PlaybackPreferences playbackPreferences;
	/**
	 * This stays null until applyPlaybackSettings first runs.
	 */
	public ExoPlayer player;

	public MediaController(Context context, PlaybackPreferences playbackPreferences) {
		this.context = context;
		this.playbackPreferences = playbackPreferences;
	}

	public void applyPlaybackSettings() {
		if (player == null) {
			player = new ExoPlayer.Builder(context).build();
		}
		player.setPlaybackParameters(new PlaybackParameters(playbackPreferences.getPlaybackSpeed()));
		player.setSkipSilenceEnabled(playbackPreferences.isSkipSilence());
	}
}
