/*
 * Plays one session's received audio on an Android AudioTrack from its own thread at 8000 Hz mono
 * 16-bit PCM. Write puts decoded samples into a shared buffer, and the Main loop takes them out
 * 160 at a time with Read and hands them to the track. When too few samples are waiting, Read
 * fills the rest of the frame with low-level pseudonoise. Each frame, Main also compares the
 * shared JungleSession.JungleSpeaker against the route it last applied and switches the audio
 * route when they differ.
 */
package com.telnobex.jungle;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.telnobex.Debug;
import com.telnobex.ZMutex;
import com.telnobex.ZThread;
import com.bridano.android.Global;

public class MPlayer extends com.telnobex.ZThread
{
	public AudioManager am;
	public AudioTrack track;
	public int min_buf_size;
	/**
	 * State of the noise generator; pseudonoise changes it on every call.
	 */
	public int shift_reg = 9;
	/**
	 * Samples waiting to play; 8000 samples is one second at 8000 Hz.
	 */
	public short buffer[] = new short[8000];

	public volatile boolean terminate = false;

	public JungleSession jsession;

	/**
	 * Number of valid samples at the front of buffer; semaphore guards both.
	 */
	public int buffer_left;
	public com.telnobex.ZMutex semaphore;
	
	public int CurrentVolume;
	/**
	 * Starts at -1, so the first frame applies a route unless the shared setting is itself -1.
	 */
	public int CurrentSpeaker;

	public MPlayer(JungleSession J)
	{
		super(10, "MPlayer:" + J.session_id);

		jsession = J;
		buffer_left = 0;
		
		terminate = false;

		semaphore = new com.telnobex.ZMutex();
		CurrentVolume = -1;
		CurrentSpeaker = -1;
		
		// Starts Main, which then opens the audio device on the player thread.
		Resume();

		if (Debug.ON) jsession.callback.GetNetworkConnection().syslog.Write("MPlayer::MPlayer()\tCreated");
	}

	public void Close()
	{
		// stop the main loop
		terminate = true;

		// Blocks until Main has finished its teardown, so the track is released and the mode reset
		// when Close returns.
		WaitForTermination();

		if (Debug.ON) jsession.callback.GetNetworkConnection().syslog.Write("MPlayer::Close()\tDestructed");
	}

	// MAIN LOOP IS HERE:
	public void Main()
	{
		if (Debug.ON) jsession.callback.GetNetworkConnection().syslog.Write("MPlayer::Main()\tInitializing audio device...");
		
		Global.player.stop();
		
		am = (AudioManager) jsession.callback.GetNetworkConnection().context.getSystemService(Context.AUDIO_SERVICE);
		am.setMode(AudioManager.MODE_IN_COMMUNICATION);
		// The track buffer is the smallest size the platform allows, which keeps the delay short.
		min_buf_size = AudioTrack.getMinBufferSize(
			8000,
			AudioFormat.CHANNEL_CONFIGURATION_MONO,
			AudioFormat.ENCODING_PCM_16BIT);

		track = new AudioTrack(
			AudioManager.STREAM_VOICE_CALL,
			8000,
			AudioFormat.CHANNEL_CONFIGURATION_MONO,
			AudioFormat.ENCODING_PCM_16BIT,
			min_buf_size,
			AudioTrack.MODE_STREAM
		);
		
		// If the track cannot be set up, routing and mode are put back, the session is told
		// through onAudioError, and no audio plays.
		if (track.getState() == AudioTrack.STATE_UNINITIALIZED)
		{
			if (Debug.ON) jsession.callback.GetNetworkConnection().syslog.Write("MPlayer::Main() ERROR: track.getState() == AudioTrack.STATE_UNINITIALIZED");
			RouteAudioToEarpieceSpeaker();
			track.release();
			am.setMode(AudioManager.MODE_NORMAL);
			jsession.callback.onAudioError(jsession.session_id, jsession.session_remote);
			if (Debug.ON) jsession.callback.GetNetworkConnection().syslog.Write("MPlayer::Main()::2 Main loop terminated!");
			return;
		}
		
		if (Debug.ON) jsession.callback.GetNetworkConnection().syslog.Write("MPlayer::Main()\tMain loop started, min_buf_size = " + min_buf_size);

		// 160 samples is 20 ms at 8000 Hz.
		short one_frame[] = new short[160];
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		
		track.play();

		while (!terminate)
		{
			// take one frame from the buffer
			Read(one_frame);

			// store in the wave buffer
			try
			{
				// In stream mode, write blocks until the frame is queued, which paces the loop to
				// the playback rate.
				track.write(one_frame, 0, one_frame.length);
			} catch (Throwable e)
			{
				if (Debug.ON) jsession.callback.GetNetworkConnection().syslog.Write("MPlayer::Main()\tTRACK WRITE EXCEPTION: " + e.getMessage());
			}

			// Checked once per frame, so a route change takes effect within about one frame.
			if (CurrentSpeaker != JungleSession.JungleSpeaker)
			{
				switch (JungleSession.JungleSpeaker)
				{
				case JungleSession.SPEAKER_LOUD: // loudspeaker
					RouteAudioToLoudSpeaker();
					break;
				case JungleSession.SPEAKER_BLUETOOTH: // bluetooth
					RouteAudioToBluetooth();
					break;
				default:
					RouteAudioToEarpieceSpeaker();
					break;
				}
				CurrentSpeaker = JungleSession.JungleSpeaker;
			}
		}
		
		// Audio goes back to the earpiece before the track is released.
		RouteAudioToEarpieceSpeaker();
		
		track.stop();
		track.release();
		am.setMode(AudioManager.MODE_NORMAL);

		if (Debug.ON) jsession.callback.GetNetworkConnection().syslog.Write("MPlayer::Main()\tMain loop terminated!");
	}

	/**
	 * Appends data_len samples after those waiting. Samples that do not fit in the free space are
	 * dropped: with 7900 waiting, only 100 of a 160-sample write are kept.
	 */
	void Write(short data[], int data_len)
	{
		semaphore.Wait();
		if (data_len > (buffer.length - buffer_left))
		{
			data_len = buffer.length - buffer_left;
		}
		if (data_len > 0)
		{
			System.arraycopy(data, 0, buffer, buffer_left, data_len);
		
			buffer_left += data_len;
		}
		semaphore.Signal();
	}

	/**
	 * Always fills the whole array. With 100 samples waiting and a 160-sample frame, 100 are
	 * copied, 60 noise samples follow, and the buffer becomes empty.
	 */
	void Read(short data[])
	{
		semaphore.Wait();
		if (buffer_left < data.length)
		{
			System.arraycopy(buffer, 0, data, 0, buffer_left);
			for (int i = buffer_left; i < data.length; i++)
			{
				data[i] = pseudonoise();
			}
			buffer_left = 0;
		} else {
			System.arraycopy(buffer, 0, data, 0, data.length);
			// Moves the remaining samples to the front, so the next Read starts at index 0.
			System.arraycopy(buffer, data.length, buffer, 0, buffer_left - data.length);
			buffer_left -= data.length;
		}
		semaphore.Signal();
	}
	
	public void RouteAudioToEarpieceSpeaker()
	{
		if (am.isBluetoothScoOn())
		{
			am.setBluetoothScoOn(false);
			am.stopBluetoothSco();
		}
		
		am.setSpeakerphoneOn(false);
	}
	
	public void RouteAudioToLoudSpeaker()
	{
		if (am.isBluetoothScoOn())
		{
			am.setBluetoothScoOn(false);
			am.stopBluetoothSco();
		}

		am.setSpeakerphoneOn(true);
	}

	public void RouteAudioToBluetooth()
	{
		com.bridano.android.Debug.log("MPlayer::RouteAudioToBluetooth()");
		if (Debug.ON) jsession.callback.GetNetworkConnection().syslog.Write("MPlayer::RouteAudioToBluetooth()\t!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		am.setBluetoothScoOn(true);
		am.startBluetoothSco();
	}

	/**
	 * Produces 16 output bits from a shift register: each step outputs bit 0, shifts right and
	 * sets bit 22 when bit 0 XOR bit 20 is 1.
	 */
	public short pseudonoise()
	{
		int no_bits = 16;
		
		int s_reg = shift_reg;
		int Sn;
		int noise_bits = 0;
		
		for (int i = 0; i < no_bits; i++)
		{
			Sn = s_reg & 0x00000001;

			if ((s_reg & 0x00100000) != 0)
			{
				Sn = Sn ^ 1;
			} else {
				Sn = Sn ^ 0;
			}

			noise_bits <<= 1;
			noise_bits = noise_bits | (s_reg & 0x00000001);

			s_reg >>= 1;

			if((Sn & 0x00000001) != 0)
			{
				s_reg = s_reg | 0x00400000;
			}
		}

		shift_reg = s_reg;
		
		// The first output bit becomes the top bit, and the shift keeps the top 4, giving 0 to 15.
		// From the start value 9 (binary 1001) the bits are 1,0,0,1 then zeros, so noise_bits is
		// 0x9000 and the result is 9.
		return (short) (noise_bits >> 12); // 4 bit noise
	}

}
