/*
 * Wraps a native PCMU encoder. Its handle, returned by create once the codecs library is loaded,
 * is kept in context. Encode passes it with the caller's short input range and byte output range,
 * and Close hands it to destroy without clearing context.
 */
package com.telnobex.codecs;

import com.telnobex.Debug;

public class PCMUEncoder {

	long context;

	public PCMUEncoder()
	{
		this.context = 0;
		
		System.loadLibrary("codecs");

		this.context = this.create();
		
		if(Debug.ON) System.out.println("PCMUEncoder::PCMUEncoder() Created, context = "+this.context);
	}
	
    public native long create();
    public native int encode(long context, short[] in, int in_offset, int in_len, byte[] out, int out_offset, int out_len);
    public native void destroy(long context);
	
	public void Close()
	{
		this.destroy(this.context);
	}

	public int Encode(short[] in, int in_offset, int in_len, byte[] out, int out_offset, int out_len)
	{
		return this.encode(this.context, in, in_offset, in_len, out, out_offset, out_len);
	}

}
