/*
 * Wraps a native Speex encoder created at a given quality, keeping the returned handle in context
 * for Encode and Close. Unlike the other codec wrappers here, its constructor writes the quality
 * and handle to standard output whether or not debugging is on.
 */
package com.telnobex.codecs;

public class SpeexEncoder {
	
	long context;

	public SpeexEncoder(int Quality)
	{
		this.context = 0;
		
		System.loadLibrary("codecs");
		
		this.context = this.create(Quality);
		
		System.out.println("SpeexEncoder::SpeexEncoder() Created, quality = "+Quality+", context = "+this.context);
	}

	public void Close()
	{
		this.destroy(this.context);
	}

    public native long create(int quality);
    public native int encode(long context, short[] in, int in_offset, int in_len, byte[] out, int out_offset, int out_len);
    public native void destroy(long context);

	public int Encode(short[] in, int in_offset, int in_len, byte[] out, int out_offset, int out_len)
	{
		return this.encode(this.context, in, in_offset, in_len, out, out_offset, out_len);
	}

	
}
