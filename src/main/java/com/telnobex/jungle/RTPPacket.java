/*
 * Holds a byte array plus a valid length, and the top nibble of byte 0 picks the layout. 0x80 and
 * 0x40 mean a 12-byte header with a big-endian sequence number in bytes 2–3 and timestamp in bytes
 * 4–7; any other value gets a 2-byte header. Accessors work on the array in place, and for the
 * 2-byte layout the sequence and timestamp getters return 1 and the setters do nothing.
 */
package com.telnobex.jungle;

public class RTPPacket {

	public static final int RTPVersionRTPSecure = 0x40;
	public static final int RTPVersionRTPStandard = 0x80;
	public static final int RTPVersionSTUNSecure = 0x30;
	public static final int RTPVersionSTUNStandard = 0x00;

	public byte[] buffer;
	public int len;

	public RTPPacket(int Size) {
		buffer = new byte[Size];
		len = 0;
	}

	/**
	 * Grows buffer only when p's array is longer, so a larger existing array is kept; a null p
	 * leaves this packet unchanged.
	 */
	public void Copy(RTPPacket p) {
		if (p != null) {
			if (buffer == null || p.buffer.length > buffer.length)
				buffer = new byte[p.buffer.length];
			len = p.len;
			System.arraycopy(p.buffer, 0, buffer, 0, len);
		}
	}

	/**
	 * buffer starts null here, so Copy allocates it; with a null p it stays null.
	 */
	public RTPPacket(RTPPacket p) {
		Copy(p);
	}

	public void SetLength(int S) {
		len = S;
	}

	public int Length() {
		return len;
	}

	public byte[] GetBytes() {
		return buffer;
	}
	
	public int GetVersion()
	{
		return (buffer[0] & 0xF0) ;
	}
	
	public int GetHeaderSize(){
		if(GetVersion()==RTPVersionRTPStandard || GetVersion()==RTPVersionRTPSecure)
			return 12;
		return 2;
	}
	
	public void SetVersion(int V){
		buffer[0] &= ~0xF0;             //first clear the bits
		buffer[0] |= (V & 0xF0);
	}
	
	public int GetType(){
		// Joins the low nibble of byte 0 and byte 1 into a 12-bit value, e.g. 0x81 0x05 gives
		// 0x105.
		return (((buffer[0] & 0x0F) << 8) + (buffer[1] & 0xFF));		
	}
	
	public void SetPayloadSize(int payload_size)	{
		// Set the version first: 160 payload bytes give len 172 under 0x80 but 162 under 0x30.
		len = GetHeaderSize() + payload_size;		
	}
	
	public void SetPayloadType(int type)	{
		buffer[1] = (byte)(type%256);		
	}
	
	public byte GetPayloadType(){
		return buffer[1];		
	}
	
	public int GetSequenceNumber()	{		
		if(GetVersion()==RTPVersionRTPStandard || GetVersion()==RTPVersionRTPSecure)
			return (((buffer[2] & 0xFF) * 256) + (buffer[3] & 0xFF));
		return 1;
	}
	
	public void SetSequenceNumber(int sequence)	{
		if(GetVersion()==RTPVersionRTPStandard || GetVersion()==RTPVersionRTPSecure)
		{
			buffer[2] = (byte)((sequence >> 8) & 0xFF);
			buffer[3] = (byte)(sequence%256);
		}
	}
	
	public int GetTimestamp()	{		
		if(GetVersion()==RTPVersionRTPStandard || GetVersion()==RTPVersionRTPSecure)
		{
			int x = ((buffer[4] & 0xFF) << 24) + ((buffer[5] & 0xFF) << 16)  + ((buffer[6] & 0xFF) << 8)  + (buffer[7] & 0xFF);
			System.out.println("GetTimestamp b[4]=" + (buffer[4] & 0xFF) + ", b[5]=" + (buffer[5] & 0xFF) + ", b[6]=" + (buffer[6] & 0xFF) + ", b[7]=" + (buffer[7] & 0xFF)+", x="+x);
			return ((buffer[4] & 0xFF) << 24) + ((buffer[5] & 0xFF) << 16)  + ((buffer[6] & 0xFF) << 8)  + (buffer[7] & 0xFF);
			}	
		return 1;
	}
	
	public void SetTimestamp(int timestamp)	{
		if(GetVersion()==RTPVersionRTPStandard || GetVersion()==RTPVersionRTPSecure)
		{
			buffer[4] = (byte)((timestamp >> 24)& 0xFF);
			buffer[5] = (byte)((timestamp >> 16)& 0xFF);
			buffer[6] = (byte)((timestamp >> 8)& 0xFF);
			buffer[7] = (byte)(timestamp & 0xFF);
		}
	}
	
	public void Zero() {
		 for (int i=0; i<buffer.length; i++) {buffer[i]=0; }
	}
	
}
