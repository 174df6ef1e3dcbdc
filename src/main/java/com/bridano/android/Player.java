/*
 * Plays one sound at a time on an Android MediaPlayer, from a raw resource or a Uri. Each play
 * call stops and releases the current player before creating a new one. All methods that touch the
 * player are synchronized, and playback errors are logged rather than thrown.
 */
package com.bridano.android;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

public class Player {
    Player(Context applicationContext) { mContext = applicationContext; }
    /**
     * Safe to call when nothing is playing; afterwards mMediaPlayer is null until the next play.
     */
    public synchronized void stop() {
        if (mMediaPlayer != null) {
            try { mMediaPlayer.stop(); }
            catch(Throwable e) { Debug.log("Player::stop failed e=" + e.toString() + ", msg=" + e.getMessage()); }
            // The player is released even if stop threw, so its resources are freed either way.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
    /**
     * If the resource yields no descriptor, nothing plays and mMediaPlayer stays null.
     */
    synchronized void play(int resid, int streamType, boolean isLooping) {
    	stop();
       	try {
           	AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(resid);
           	if (afd != null) {
           		mMediaPlayer = new MediaPlayer();
           		mMediaPlayer.setAudioStreamType(streamType);
           		mMediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
           		// The descriptor can be closed once setDataSource has taken it.
           		afd.close();
          		mMediaPlayer.setLooping(isLooping);
           		// prepare is synchronous, so the calling thread waits until the sound is ready.
           		mMediaPlayer.prepare();
           		mMediaPlayer.start();
           	}
 		} catch(Throwable e) { Debug.log("Player::play failed e=" + e.toString() + ", msg=" + e.getMessage()); }
    }
    synchronized void play(Uri uri, int streamType, boolean isLooping) {
    	stop();
       	try {
           	mMediaPlayer = new MediaPlayer();
           	mMediaPlayer.setAudioStreamType(streamType);
           	mMediaPlayer.setDataSource(mContext,uri);
           	mMediaPlayer.setLooping(isLooping);
           	mMediaPlayer.prepare();
           	mMediaPlayer.start();
 		} catch(Throwable e) { Debug.log("Player::play failed e=" + e.toString() + ", msg=" + e.getMessage()); }
    }
    void playChatMessage() { play(R.raw.chat_message,AudioManager.STREAM_NOTIFICATION,false); }
    void playCallEnded() { play(R.raw.call_ended,AudioManager.STREAM_NOTIFICATION,false); }
    /**
     * Ringing sounds loop until stop is called; the other sounds play once.
     */
    void playCallRingin() { play(R.raw.call_ringin,AudioManager.STREAM_RING,true); }
    void playCallRingout() { play(R.raw.call_ringout,AudioManager.STREAM_MUSIC,true); }
    void playLogin() { play(R.raw.login,AudioManager.STREAM_NOTIFICATION,false); }
    private Context mContext;
    private MediaPlayer mMediaPlayer;
}
