package com.appyet.exoplayer;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadIndex;

import java.io.IOException;

import util.ErrorLogger;

/**
 * Reads the state of the media downloads from the download manager's index; a download's id is its media URL.
 */
public class DownloadTracker {
	private final DownloadIndex downloadIndex;

	public DownloadTracker(DownloadIndex downloadIndex) {
		this.downloadIndex = downloadIndex;
	}

	public Download getDownload(String mediaUrl) {
		try {
			return downloadIndex.getDownload(mediaUrl);
		} catch (IOException e) {
			ErrorLogger.log(e);
			return null;
		}
	}
}
