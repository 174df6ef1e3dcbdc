/*
 * Wraps a native Speex decoder created at a caller-chosen quality. The handle returned by create
 * is kept in context and passed to decode with the caller's byte input range and short output
 * range. Close finally hands it to destroy.
 */
package com.telnobex.codecs;

import com.telnobex.Debug;

public class SpeexDecoder {

	long context;

	public SpeexDecoder(int Quality)
	{
		this.context = 0;
		
		System.loadLibrary("codecs");

		this.context = this.create(Quality);
		
		if(Debug.ON) System.out.println("SpeexDecoder::SpeexDecoder() Created, quality = "+Quality+", context = "+this.context);
	}
	
    public native long create(int quality);
 	public native int decode(long context, byte[] in, int in_offset, int in_len, short[] out, int out_offset, int out_len);
 	public native void destroy(long context);		    
    
	public void Close()
	{
		this.destroy(this.context);
	}
	
	public int Decode(byte[] in, int in_offset, int in_len, short[] out, int out_offset, int out_len)
	{
		return this.decode(this.context, in, in_offset, in_len, out, out_offset, out_len);
	}
	
	
}
