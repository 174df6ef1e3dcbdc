/*
 * Builds and parses STUN-style binary messages in one byte buffer: a 20-byte header (two-byte
 * type, two-byte big-endian body length, 16-byte transaction ID) followed by type-length-value
 * attributes. The type constructor allocates a fixed 1024-byte buffer, and the Add methods append
 * attributes at offset 20 + body_len, growing body_len and rewriting header bytes 2 and 3 each
 * time. The byte-array constructor copies a received message and takes body_len from its header.
 * The Get methods then walk the attribute list from offset 20 to find one type. Two static helpers
 * XOR-mask and unmask a raw buffer in place, keyed on flag bits in byte 0.
 */
package com.telnobex;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;

public class STUNMessage 
{
	public static final short BindingRequest  = 0x0001;
	public static final short BindingResponse = 0x0101;
	public static final short BindingError    = 0x0111;
	public static final short AllocateRequest = 0x0003;
	/**
	 * Stored as a negative short so it fits the type; its bit pattern is 0x8888, and casting it to
	 * byte gives 0x88, which AddBlob and AddBlobSpace write into both type bytes.
	 */
	public static final short BLOB            = 0x8888 - 0x10000;
	
	//These are the basic general attributes of all STUN Messages…
	public static final short MAPPED_ADDRESS                     = 0x0001;
	public static final short RESPONSE_ADDRESS                   = 0x0002;
	public static final short CHANGE_REQUEST                     = 0x0003;
	public static final short SOURCE_ADDRESS                     = 0x0004;
	public static final short CHANGED_ADDRESS                    = 0x0005;
	public static final short USERNAME                           = 0x0006;
	public static final short PASSWORD                           = 0x0007;
	public static final short MESSAGE_INTEGRITY                  = 0x0008;
	public static final short ERROR_CODE                         = 0x0009;
	public static final short UNKNOWN_ATTRIBUTES                 = 0x000A;
	public static final short REFLECTED_FROM                     = 0x000B;
	public static final short STUN_PUBLIC_ADDRESS                = 0x000C;
	public static final short MAGICCOOKIE                        = 0x000F;
	
	public static final byte StunVersionSecure = (byte)0x30;
	public static final byte StunVersionBits   = (byte)0x30;

	// transaction ids from the clock's last digit took 10 values: replies matched several probes
	private static final SecureRandom random = new SecureRandom();

	/**
	 * With the type constructor this is 1024 bytes, so 20 + body_len must stay at or below 1024 or
	 * the Add methods write past its end.
	 */
	public byte[] buffer = null;   // the buffer that holds this message
	
	
	/**
	 * Count of attribute bytes after the 20-byte header; the Add methods mirror it into buffer[2]
	 * and buffer[3].
	 */
	public int body_len = 0;
	
	//----------------------------------------------------------------------------
	public STUNMessage(short Type)
	{
	  buffer = new byte[1024];
	  this.body_len=0;
	  
	  // Type is written big-endian, e.g. BindingRequest 0x0001 gives bytes 0x00, 0x01.
	  buffer[0] = (byte)( (Type>>8) & 0xff);
	  buffer[1] = (byte)(Type & 0xff);
	  buffer[2] = (byte)( (body_len>>8) & 0xff);
	  buffer[3] = (byte)(body_len & 0xff);
	  // The transaction ID is 16 random ASCII digits ('0' plus 0..9), so GetID returns a readable
	  // string.
	  for(int i=0;i<16;i++)
	    buffer[i+4] = (byte)( 48 + random.nextInt(10));
	}
	
	//----------------------------------------------------------------------------
	public STUNMessage(byte[] buf,int Len)
	{
	  // Len must be at least 4 so the length bytes exist; only the first Len bytes are copied, so
	  // buf may be a larger receive buffer.
	  buffer=new byte[Len];
	  for(int i=0; i<Len; i++)
	    buffer[i]=buf[i];
	  // Big-endian body length, each byte masked to unsigned; e.g. bytes 0x00, 0x0C give 12.
	  this.body_len = ((buffer[2]&0xff)<<8) + (buffer[3]&0xff);
	}
	
	//----------------------------------------------------------------------------
	public InetSocketAddress GetStunPublicAddress()
	{
	  int p=20;
	  InetSocketAddress addr= null;
	  
	  byte[] ip = new byte[4];
	  // Stops at the declared body end or the real buffer end, whichever comes first, so a header
	  // that claims more body than was received does not carry the loop test past buffer.length.
	  while(p<this.body_len+20 && p<buffer.length)
	  {
	    int t = (((short)buffer[p]<<8)&0xffff) + (short)buffer[p+1];
	    if(t==STUN_PUBLIC_ADDRESS) 
	    {
	      // The address value skips two leading bytes, then holds the port at p+6..7 and an IPv4
	      // address at p+8..11; e.g. port bytes 0x1F, 0x90 give 8080.
	      ip[0]=buffer[p+8];
	      ip[1]=buffer[p+9];
	      ip[2]=buffer[p+10];
	      ip[3]=buffer[p+11];
	      try{
	        // A 4-byte array yields an IPv4 address; any failure here makes the method return
	        // null.
	        addr = new InetSocketAddress(InetAddress.getByAddress(ip), ((buffer[p+6]<<8)&0xffff) + (buffer[p+7]&0xff) );
	      }catch(Throwable e)
	         {
	           System.out.println("STUNMessage::GetStunPublicAddress() exception: " + e.getMessage());
	           addr = null;
	         }
	      break;
	    }
	    // Skips the 4-byte attribute header plus the value length with no padding, matching how
	    // the Add methods lay attributes out back to back.
	    p = p + 4 + (((buffer[p+2]&0xff)<<8) + (buffer[p+3]&0xff));
	  }
	  return addr;
	}
	
	//----------------------------------------------------------------------------
	public InetSocketAddress GetMappedAddress()
	{
	  // Same walk as GetStunPublicAddress, but matching MAPPED_ADDRESS.
	  int p=20;
	  InetSocketAddress addr = null;
	  
	  byte[] ip = new byte[4];
	  while(p<this.body_len+20 && p<buffer.length)
	  {
	    int t = (((short)buffer[p]<<8)&0xffff) + (short)buffer[p+1];
	    if(t==MAPPED_ADDRESS) 
	    {
	      ip[0]=buffer[p+8];
	      ip[1]=buffer[p+9];
	      ip[2]=buffer[p+10];
	      ip[3]=buffer[p+11];
	      try{
	        addr = new InetSocketAddress(InetAddress.getByAddress(ip), ((buffer[p+6]<<8)&0xffff) + (buffer[p+7]&0xff) );
	      }catch(Throwable e)
	         {
	    	   System.out.println("STUNMessage::GetMappedAddress() exception: " + e.getMessage());
	           addr=null;
	         }
	      break;
	    }
	    p = p + 4 + (((buffer[p+2]&0xff)<<8) + (buffer[p+3]&0xff));
	  }
	  return addr;
	}
	
	//----------------------------------------------------------------------------
	public InetSocketAddress GetChangedAddress()
	{
	  // Same walk as GetStunPublicAddress, but matching CHANGED_ADDRESS.
	  int p=20;
	  InetSocketAddress addr= null;
	  
	  byte[] ip = new byte[4];
	  while(p<this.body_len+20 && p<buffer.length)
	  {
	    int t = (((short)buffer[p]<<8)&0xffff) + (short)buffer[p+1];
	    if(t==CHANGED_ADDRESS) 
	    {
	      ip[0]=buffer[p+8];
	      ip[1]=buffer[p+9];
	      ip[2]=buffer[p+10];
	      ip[3]=buffer[p+11];
	      try{
	        addr = new InetSocketAddress(InetAddress.getByAddress(ip), ((buffer[p+6]<<8)&0xffff) + (buffer[p+7]&0xff) );
	      }catch(Throwable e)
	         {
	    	   System.out.println("STUNMessage::GetChangedAddress() exception: " + e.getMessage());
	           addr=null;
	         }
	      break;
	    }
	    p = p + 4 + (((buffer[p+2]&0xff)<<8) + (buffer[p+3]&0xff));
	  }
	  return addr;
	}
	
	//----------------------------------------------------------------------------
	public String GetUsername()
	{
	  // Returns the first USERNAME value decoded as UTF-8, or an empty string when the body holds
	  // none.
	  int p=20;
	  while(p<this.body_len+20 && p<buffer.length)
	  {
	    int t = (buffer[p]<<8) + buffer[p+1];
	    if(t==USERNAME) 
	    {
	      // The attribute's length field is the exact byte count of the string value.
	      int len = ((buffer[p+2]&0xff)<<8)+(buffer[p+3]&0xff);
	      return new String(buffer,p+4,len,java.nio.charset.Charset.forName("UTF-8"));
	    }
	    p = p + 4 + ( ((buffer[p+2]&0xff)<<8) + (buffer[p+3]&0xff) );
	  }
	  return("");
	}

	//----------------------------------------------------------------------------
	public String GetPassword()
	{
	  // Same walk as GetUsername, but returns the first PASSWORD value, or an empty string.
	  int p=20;
	  while(p<this.body_len+20 && p<buffer.length)
	  {
	    int t = (buffer[p]<<8) + buffer[p+1];
	    if(t==PASSWORD) 
	    {
	      int len = ((buffer[p+2]&0xff)<<8)+(buffer[p+3]&0xff);
	      return new String(buffer,p+4,len,java.nio.charset.Charset.forName("UTF-8"));
	    }
	    p = p + 4 + ( ((buffer[p+2]&0xff)<<8) + (buffer[p+3]&0xff) );
	  }
	  return("");
	}

	//----------------------------------------------------------------------------
	public String GetID()
	{
		   // Decodes the 16 ID bytes at offsets 4..19 with the platform default charset.
		   return new String(buffer,4,16);
	}

	//----------------------------------------------------------------------------
	public void SetID(String ID)
	{
      // Copies at most the first 16 UTF-8 bytes of ID into the header; a shorter ID leaves the
      // remaining old ID bytes in place.
      byte[] b;
	  try {
	    b=ID.getBytes("UTF-8");
	  }catch (Throwable e)
	     {
		   System.out.println("STUNMessage::SetID() exception: " + e.getMessage());
		   return;
	     }
		
	  int l = b.length;
	  if(l>16) l=16;
	  
	  for(int i=0;i<l;i++)
		buffer[i+4]=b[i]; 
	}
	
	//----------------------------------------------------------------------------
	public short GetType()
	{
	  // Combines bytes 0 and 1 big-endian; e.g. 0x01, 0x01 gives 0x0101, BindingResponse.
	  return (short) ( ((short)buffer[0]<<8) + (buffer[1]&0xff) );
	}

	//----------------------------------------------------------------------------
	public short GetLength()
	{
	  // Size to send: header plus body, e.g. 20 + 12 = 32 bytes.
	  return (short) (this.body_len + 20);
	}

	//----------------------------------------------------------------------------
	public void AddUsername(String User)
	{
	  byte[] buf;
	  // On an encoding failure the method returns with the message unchanged.
	  try {
	    buf = User.getBytes("UTF-8");
	  }catch (Throwable e)
	     {
		return;
	     }
	
	  // The new attribute starts right after the current last one.
	  int p = this.body_len + 20;
	  // Grows the body by the value plus its 2-byte type and 2-byte length; e.g. "bob" adds 3 + 4
	  // = 7 bytes.
	  this.body_len=this.body_len + buf.length + 2 + 2;
	  buffer[2] = (byte)(this.body_len >> 8);
	  buffer[3] = (byte)(this.body_len % 256);
	  // Type 0x0006 is written as a zero high byte and the low byte of USERNAME.
	  buffer[p]=(byte)0;
	  buffer[p+1]=(byte)USERNAME;
	  buffer[p+2]=(byte)( (buf.length>>8) & 0xff );
	  buffer[p+3]=(byte)(buf.length & 0xff);
	  for(int i=0; i<buf.length; i++)
	    buffer[p+4+i]=buf[i]; 
	}

	//----------------------------------------------------------------------------
	public void AddPassword(String Pass)
	{
	  // Same layout as AddUsername with type PASSWORD; an encoding failure leaves the message
	  // unchanged.
	  byte[] buf;
	  try {
	    buf = Pass.getBytes("UTF-8");
	  }catch (Throwable e)
	  {
	    return;
	  }
	  int p = this.body_len + 20;
	  this.body_len=this.body_len + buf.length + 2 + 2;
	  buffer[2] = (byte)( (this.body_len >> 8) & 0xff );
	  buffer[3] = (byte)(this.body_len & 0xff);
	  buffer[p]=(byte)0;
	  buffer[p+1]=(byte)PASSWORD;
	  buffer[p+2]=(byte)( (buf.length >> 8) & 0xff );
	  buffer[p+3]=(byte)(buf.length & 0xff);
	  for(int i=0; i<buf.length; i++)
	    buffer[p+4+i]=buf[i]; 
	}

	//----------------------------------------------------------------------------
	public void AddBlob(byte[] buf)
	{
	  // Appends a type 0x8888 attribute holding the bytes of buf as given.
	  int p = this.body_len + 20;
	  this.body_len=this.body_len + buf.length + 2 + 2;
	  buffer[2] = (byte)( (this.body_len >> 8) & 0xff );
	  buffer[3] = (byte)(this.body_len & 0xff);
	  buffer[p]=(byte)BLOB;
	  buffer[p+1]=(byte)BLOB;
	  buffer[p+2]=(byte)( (buf.length >> 8) & 0xff );
	  buffer[p+3]=(byte)(buf.length & 0xff);
	  for(int i=0; i<buf.length; i++)
		buffer[p+4+i]=buf[i]; 
	}

	//----------------------------------------------------------------------------
	public void AddBlobSpace(int space_size)
	{
	  // Reserves a BLOB header and space_size value bytes without writing them; the caller fills
	  // them from offset GetLength() - space_size.
	  int p = this.body_len + 20;
	  this.body_len=this.body_len + space_size + 2 + 2;
	  buffer[2] = (byte)( (this.body_len >> 8) & 0xff );
	  buffer[3] = (byte)(this.body_len & 0xff);
	  buffer[p]=(byte)BLOB;
	  buffer[p+1]=(byte)BLOB;
	  buffer[p+2]=(byte)( (space_size >> 8) & 0xff );
	  buffer[p+3]=(byte)(space_size & 0xff);
	}
	
	//----------------------------------------------------------------------------
	// Only messages flagged with the secure version bits are XOR-scrambled
	public static void Deobfuscate(byte[] buf, int len)
	{
	  // A buffer without both 0x30 bits set in byte 0 is treated as plain and left untouched.
	  if( (buf[0] & StunVersionSecure) != StunVersionSecure) return;
	  // Byte 0 is never masked, so its flag bits stay readable; each later byte i is XORed with
	  // the low 8 bits of 170 + i, e.g. byte 1 with 171, and XORing twice restores it.
	  for(int i=1; i<len; i++)
	      buf[i] ^= 170 + i ;
	}

	//----------------------------------------------------------------------------
	public static void Obfuscate(byte[] buf, int len)
	{
	  for(int i=1; i<len; i++) buf[i] ^= i + 170 ;
	  buf[0] &= (byte)~StunVersionBits;
	  buf[0] |= StunVersionSecure;
	}

}//class STUNMessage
