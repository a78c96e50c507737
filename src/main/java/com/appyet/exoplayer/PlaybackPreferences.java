/*
 * Reads and writes two values in the private "playback" SharedPreferences file; MediaController
 * copies them into the player.
 */
package com.appyet.exoplayer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player's settings kept in SharedPreferences: playback speed and skip silence.
 */
public class PlaybackPreferences {
	private static final String KEY_PLAYBACK_SPEED = "PlaybackSpeed";
	private static final String KEY_SKIP_SILENCE = "SkipSilence";
	private final SharedPreferences preferences;

	public PlaybackPreferences(Context context) {
		preferences = context.getSharedPreferences("playback", Context.MODE_PRIVATE);
	}

	public float getPlaybackSpeed() {
		// Returns normal speed 1.0 when nothing has been saved yet.
		return preferences.getFloat(KEY_PLAYBACK_SPEED, 1.0f);
	}

	public void setPlaybackSpeed(float speed) {
		// apply() writes to disk in the background but updates the in-memory value at once, so an
		// immediate getPlaybackSpeed already sees the new speed.
		preferences.edit().putFloat(KEY_PLAYBACK_SPEED, speed).apply();
	}

	public boolean isSkipSilence() {
		return preferences.getBoolean(KEY_SKIP_SILENCE, false);
	}

	public void setSkipSilence(boolean skipSilence) {
		preferences.edit().putBoolean(KEY_SKIP_SILENCE, skipSilence).apply();
	}
}
