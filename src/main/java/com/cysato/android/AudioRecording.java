/*
 * Holds the state of one audio recording or playback, with each reference null and startedAt -1
 * until set.
 */
package com.cysato.android;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

class AudioRecording {
	RemoteConnection owner;
	MediaRecorder recorder;
	MediaPlayer player;
	Long id;
	String path;
	long startedAt;

	public AudioRecording() {
		owner = null;
		recorder = null;
		player  = null;
		id = null;
		path = null;
		startedAt = -1;
	}
}
