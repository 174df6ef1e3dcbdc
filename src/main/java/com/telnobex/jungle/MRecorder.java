/*
 * Captures 8 kHz mono 16-bit audio from the voice-communication source in 160-sample reads and
 * queues it in a fixed 3200-sample array that a consumer drains with Read. Main appends each read
 * through Write, and Read and Write share buffer and buffer_left, each holding semaphore for its
 * whole update. Main loops until terminate is set, which Close does before calling
 * WaitForTermination. If the recorder fails to initialise, Main releases it, reports onAudioError
 * and returns without capturing.
 */
package com.telnobex.jungle;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.telnobex.Debug;
import com.telnobex.ZMutex;
import com.telnobex.ZThread;

public class MRecorder extends ZThread {

	public JungleSession jsession;
	public AudioRecord record;
	public int min_buf_size;
	public int average_level;

	/**
	 * 3200 samples is 400 ms at 8000 Hz; buffer_left counts the filled, unread samples at the
	 * front.
	 */
	public short[] buffer;
	public int buffer_left;
	public ZMutex semaphore;

	/**
	 * Volatile so the loop in Main sees the flag that Close sets from another thread.
	 */
	public volatile boolean terminate = false;

	public MRecorder(JungleSession J) {
		super(10, "MRecorder" + ":" + J.session_id);
		jsession = J;
		average_level = 0;
		semaphore = new ZMutex();

		buffer = new short[3200];
		buffer_left = 0;
		
		Resume();
		if (Debug.ON) {
			jsession.callback.GetNetworkConnection().syslog.Write("MRecorder::MRecorder()\tCreated");
		}
	}

	public void Close() {
		terminate = true;
		WaitForTermination();
		if (Debug.ON) {
			jsession.callback.GetNetworkConnection().syslog.Write("MRecorder::Close()\tDestructed");
		}
	}

	public void Main() {

		if (Debug.ON) {
			jsession.callback.GetNetworkConnection().syslog.Write("MRecorder::Main()\tInitializing audio device...");
		}
		
		min_buf_size = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, min_buf_size);
		
		
		if(record.getState()==AudioRecord.STATE_UNINITIALIZED)
		{
			if (Debug.ON) {
				jsession.callback.GetNetworkConnection().syslog.Write("MRecorder::Main() ERROR: record.getState() == AudioRecord.STATE_UNINITIALIZED");
			}
			record.release();
			jsession.callback.onAudioError(jsession.session_id, jsession.session_remote);
			
			if (Debug.ON) {
				jsession.callback.GetNetworkConnection().syslog.Write("MRecorder::Main()::2 Main loop terminated.");
			}
			return;
		}

		if (Debug.ON) {
			jsession.callback.GetNetworkConnection().syslog.Write("MRecorder::Main()\tCreated, min_buf_size = " + min_buf_size);
		}
		
		// 160 samples at 8000 Hz is 20 ms of audio per read.
		short[] one_frame = new short[160];
		int len;
		
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		record.startRecording();

		while (!terminate) {

			try {
				len = record.read(one_frame, 0, one_frame.length);
				if (len > 0) Write(one_frame, len);
			} catch (Throwable e) {
				if (Debug.ON) {
					jsession.callback.GetNetworkConnection().syslog.Write("MRecorder::Main()\tRECORD READ EXCEPTION: " + e.getMessage());
				}
			}

		}

		record.stop();
		record.release();

		if (Debug.ON) {
			jsession.callback.GetNetworkConnection().syslog.Write("MRecorder::Main()\tMain loop terminated.");
		}

	}

	/**
	 * Appends after buffer_left and drops whatever does not fit: with buffer_left 3100 and Len
	 * 160, only 100 samples are kept and buffer_left becomes 3200.
	 */
	void Write(short[] buf, int Len) {
		semaphore.Wait();
		if (buffer_left + Len > buffer.length) {
			int len = buffer.length - buffer_left;
			System.arraycopy(buf, 0, buffer, buffer_left, len);
			buffer_left += len;
		} else {
			System.arraycopy(buf, 0, buffer, buffer_left, Len);
			buffer_left += Len;
		}
		semaphore.Signal();
	}

	/**
	 * If fewer samples are queued than buf holds, copies them all, zero-pads the rest and empties
	 * the queue. Otherwise shifts the remainder down: 500 queued and a 160-sample buf leave 340 at
	 * index 0.
	 */
	public void Read(short[] buf) {
		semaphore.Wait();
		if (buffer_left < buf.length) {
			System.arraycopy(buffer, 0, buf, 0, buffer_left);
			for (int i = buffer_left; i < buf.length; i++)
				buf[i] = 0;
			buffer_left = 0;
		} else {
			System.arraycopy(buffer, 0, buf, 0, buf.length);
			System.arraycopy(buffer, buf.length, buffer, 0, buffer_left - buf.length);
			buffer_left = buffer_left - buf.length;
		}
		semaphore.Signal();
	}

}
