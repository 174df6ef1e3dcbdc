package com.bridano.android;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A call's audio under Robolectric, where AudioRecord.read returns at once without data and
 * AudioTrack.write(short[]) returns 0 at once. As the shadow of AudioTrack (robolectric.properties)
 * it plays 16-bit writes at the real rate (160 samples take 20 ms) and counts, per track, the
 * frames that carry sound rather than the player's near-silent underrun fill. microphone() gives
 * every AudioRecord a 440 Hz tone at the real rate.
 */
@Implements(AudioTrack.class)
public class CallAudio extends ShadowAudioTrack {
	public static final List<CallAudio> tracks = new CopyOnWriteArrayList<>();
	public volatile int frames;
	public volatile int soundFrames;

	@Implementation
	protected int native_write_short(short[] data, int off, int n, int format, boolean blocking) {
		if (frames++ == 0) tracks.add(this);
		int max = 0;
		for (int i = off; i < off + n; i++) max = Math.max(max, Math.abs(data[i]));
		if (max > 1000) soundFrames++;
		sleep(n / 8);
		return n;
	}

	/** A 440 Hz tone at 8000 samples a second for every AudioRecord. */
	public static void microphone() {
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			long t;

			@Override
			public int readInShortArray(short[] buf, int off, int n, boolean blocking) {
				for (int i = 0; i < n; i++) buf[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t++ / 8000));
				sleep(n / 8);
				return n;
			}
		});
	}

	/** How many tracks have played at least n frames of sound since the last clear. */
	public static int heard(int n) {
		int c = 0;
		for (CallAudio t : tracks) if (t.soundFrames >= n) c++;
		return c;
	}

	private static void sleep(long ms) {
		try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}
}
