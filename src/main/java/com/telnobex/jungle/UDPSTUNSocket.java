/*
 * Wraps one UDP DatagramChannel used for connectivity messages and media, and tracks this side's
 * candidate, the peer's candidate list, and a state with the time it last changed. Read fills a
 * caller array and records the sender. Write sends to sendto_addr or a given address, retrying
 * briefly on EAGAIN. SetSendAddress, SendPing and SendPong replace sendto_addr, so a later
 * two-argument Write goes to the last target set. ConnectTURN sends an allocate request to a relay
 * and stores the mapped and public addresses from its reply, and Close releases the channel and
 * candidate objects.
 */
package com.telnobex.jungle;

import com.telnobex.Debug;
import com.telnobex.STUNMessage;
import com.telnobex.ZTime;
import com.bridano.android.Global;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.security.SecureRandom;

public class UDPSTUNSocket {
	public enum State {Initial, Active, Suspended, MarkedForRemove};	
	
	public DatagramChannel socket;
	public InetAddress 	received_from_addr;	
	public int 			received_from_port;
	public InetSocketAddress turnmapped_addr;
	public  InetSocketAddress public_addr;
	
	public boolean needs_resend_candidates;
	
	public JungleCandidate current_candidate;
	public InetSocketAddress sendto_addr;
	
	public State state;
	public ZTime state_changed_time;

	// NEw cadidates based mechanism
	public JungleMYCandidate my_candidate;
	public JungleCandidateList his_candidates;

	
	/**
	 * If the channel cannot be opened, socket stays null, and later Read and Write calls land in
	 * their catch-all handlers and return -1.
	 */
	public UDPSTUNSocket() {
		needs_resend_candidates = true;
		// Wildcard address and port 0 until SetSendAddress or a ping sets a real target.
		sendto_addr = new InetSocketAddress(0);
		my_candidate = new JungleMYCandidate();
		his_candidates = new  JungleCandidateList();
				
		state = State.Initial;
		state_changed_time = new ZTime(0);
		
		try {
			socket = DatagramChannel.open();
		} catch (Throwable e) {
			if(Debug.ON)
				Global.networkConnection.syslog.Write("UDPSTUNSocket::UDPSTUNSocket() exception: "+e.getMessage());
			return;
		}

		try {
			socket.socket().setReuseAddress(true);

			socket.socket().setSendBufferSize(8*1024); 
			socket.socket().setReceiveBufferSize(8*1024);

		} catch (Throwable e) {
			if(Debug.ON)
				Global.networkConnection.syslog.Write("UDPSTUNSocket() Socket option set exception: "+ e.getMessage());
		}

		if(Debug.ON)
			Global.networkConnection.syslog.Write("UDPSTUNSocket() socket allocated");

	}
	
	/**
	 * socket is nulled, so a second Close skips the channel; my_candidate is closed but not
	 * cleared.
	 */
	public void Close() {
		try {
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (Throwable e) {
		}
		
		
		if(his_candidates!=null){
			his_candidates.Close();
			his_candidates = null;
		}
		if(my_candidate!=null)
			my_candidate.Close();
			
		if(Debug.ON)
			Global.networkConnection.syslog.Write("UDPSTUNSocket::Close() socket closed.");
		
	}
	
	/**
	 * Stamps the current time so callers can tell how long the state has held.
	 */
	public void SetState(State state) {
		this.state = state;
		state_changed_time = new ZTime();
	}
	
	/**
	 * Returns the bytes received. Returns 0 for a null Buffer, for a timeout, or for a
	 * non-blocking channel with nothing pending (receive returns null and the position stays 0).
	 * Returns -1 for any other failure.
	 */
	public int Read(byte[] Buffer) {
		int count;
		if(Buffer==null)	{
			if(Debug.ON)
				System.out.println("UDPSTUNSocket::Read() Buffer is null !!!");
				count = 0;
		} else
		try {
			
			ByteBuffer b = ByteBuffer.wrap(Buffer);
			SocketAddress addr;
			if (socket.isBlocking()) {
				// The channel's own receive ignores SetTimeout; the socket's honours it.
				DatagramPacket p = new DatagramPacket(Buffer, Buffer.length);
				socket.socket().receive(p);
				addr = p.getSocketAddress();
				// Setting the position to the received length makes the flip below give count
				// equal to that length.
				b.position(p.getLength());
			} else
				addr = socket.receive(b);
			// The previous sender stays recorded when nothing arrived.
			if (addr != null) {
				received_from_addr = ((InetSocketAddress) addr).getAddress();
				received_from_port = ((InetSocketAddress) addr).getPort();
			}
			b.flip();
			count = b.remaining();
			
		} catch (SocketTimeoutException stex) {
			count = 0;
		} catch (Throwable e) {			
			if(Debug.ON)
				System.out.println("UDPSTUNSocket::Read() exception: e="+e.toString()+", msg="+e.getMessage());
			count = -1;
		}
		return count;
	}
	
	public int Write(byte[] Buffer, int Len) {
		return Write(Buffer, Len, sendto_addr);
	}
	
	/**
	 * Sends the first Len bytes to To and returns the count from send. On an EAGAIN error it tries
	 * up to three times, sleeping 20 ms after each of the first two failures. Any other error, a
	 * Len of 0 or less, or three EAGAIN failures give -1.
	 */
	public int Write(byte[] Buffer, int Len, InetSocketAddress To) {
		int result = -1;
		
		if (Len > 0) {
				ByteBuffer b = ByteBuffer.wrap(Buffer, 0, Len);
				for(int i=0; i<3; i++)
					try{
					return socket.send(b, To);
					}
					catch (SocketException e)   {
		    			if(e.toString().contains("EAGAIN")){
		    				if(Debug.ON)
		    					Global.networkConnection.syslog.Write("UDPSTUNSocket::Write::EAGAIN i="+i);
		    				// sleep for 20ms and resend
		    				if(i<2)
		    					try{
				                    Thread.sleep(20);
		    					}
		    					catch (Throwable ex){
		    					}
		    			}
		    			else{
		    				if(Debug.ON)
		    					Global.networkConnection.syslog.Write("UDPSTUNSocket::Write::Exception () e="+e.toString()+", msg="+e.getMessage());
		    				return result;
		    				
		    			}
		    		}
					catch (Throwable e) {
		    			if(Debug.ON)
		    				Global.networkConnection.syslog.Write("UDPSTUNSocket::Write::Exception () e="+e.toString()+", msg="+e.getMessage());
		    			return result;
		            } 
		}
		return result;
	}
	
	/**
	 * Timeout in milliseconds for the blocking receive in Read; ConnectTURN uses 200.
	 */
	public void SetTimeout(int T) {
		try {
			socket.socket().setSoTimeout(T);
		} catch (Throwable e) {
			if(Debug.ON)
				System.out.println("UDPSTUNSocket::SetTimeout() exception: " + e.getMessage());
		}
	}
	
	public void SetSendAddress(String Addr, String Port) {
		// Integer.parseInt throws on a non-numeric Port; a failed lookup passes ResolveName's null
		// into the address.
		sendto_addr = new InetSocketAddress(ResolveName(Addr), Integer.parseInt(Port));
	}

	public InetAddress ResolveName(String HostName) {
		InetAddress result = null;
		try {
			result = InetAddress.getByName(HostName);
		} catch (Throwable e) {
			if(Debug.ON)
				System.out.println("UDPSTUNSocket::ResolveName() exception: " + e.getMessage());
		}
		return result;
	}
	
	/**
	 * Returns true only when a reply of at least 32 bytes arrives within about 800 ms and carries
	 * both a mapped address and a STUN public address.
	 */
	public boolean ConnectTURN(String turn_server, String turn_port) {

		InetSocketAddress turn_addr = new InetSocketAddress(ResolveName(turn_server), Integer.parseInt(turn_port));
		if (Debug.ON)
			Global.networkConnection.syslog.Write("UDPSTUNSocket::ConnectTURN() TURN: " + turn_addr.toString());

		byte[] buf = new byte[256];
		SecureRandom random = new SecureRandom();
		// Fills the first 64 bytes with random ASCII digits; the username takes digits 0–11 and
		// the password digits 16–27, each after its fixed prefix.
		for (int i = 0; i < 64; i++) {
			buf[i] = (byte) (0x30 + random.nextInt(10));
		}

		String username = "USER", password = "PASS";
		username += new String(buf, 0, 12);
		password += new String(buf, 16, 12);

		STUNMessage req = new STUNMessage(STUNMessage.AllocateRequest);
		req.AddUsername(username);
		req.AddPassword(password);
		int req_len = req.GetLength();
		
		// With the secure STUN version, STUNMessage transforms the request bytes before sending,
		// and the reply is reversed the same way after reading.
		if(JungleSession.JungleSTUNVersion == JungleSession.JungleSTUNVersionSecure)
			STUNMessage.Obfuscate(req.buffer, req_len);
		
		int read = 0;
		this.SetTimeout(200);

		ZTime start_time = new ZTime();
		// Resends after each empty 200 ms read, so about four attempts fit in the 800 ms window;
		// buf is reused for the reply, overwriting digits already copied into the strings.
		while ((new ZTime()).MicroSecondsFrom(start_time).Int64() < 800000) {
			Write(req.buffer, req_len, turn_addr);
			read = Read(buf);
			if (read > 0)
				break;
		}

		if (read == 0) {
			if (Debug.ON)
				Global.networkConnection.syslog.Write("UDPSTUNSocket::ConnectTURN Read timeout");
			return false;
		}
		// A -1 read error also ends here, since it passes the zero check above.
		if (read < 32) {
			if (Debug.ON)
				Global.networkConnection.syslog.Write("UDPSTUNSocket::ConnectTURN() Bogus response. Read = " + read);
			return false;
		}
		
		if(JungleSession.JungleSTUNVersion == JungleSession.JungleSTUNVersionSecure)
			STUNMessage.Deobfuscate(buf, read);		

		STUNMessage resp = new STUNMessage(buf, read);

		turnmapped_addr = resp.GetMappedAddress();
		if (turnmapped_addr == null) {
			if (Debug.ON)
				Global.networkConnection.syslog.Write("UDPSTUNSocket::ConnectTURN() Mapped addr not found!");
			return false;
		}

		public_addr = resp.GetStunPublicAddress();
		if (public_addr == null) {
			if (Debug.ON)
				Global.networkConnection.syslog.Write("UDPSTUNSocket::ConnectTURN() STUN public addr not found!");
			return false;
		}

		if (Debug.ON)
			Global.networkConnection.syslog.Write("UDPSTUNSocket::ConnectTURN() TURN mapped addr: " + turnmapped_addr.toString());
		if (Debug.ON)
			Global.networkConnection.syslog.Write("UDPSTUNSocket::ConnectTURN() STUN public_addr: " + public_addr.toString());

		return true;
	}
	
	public String GetTurnMappedAddressAddress() {
		return turnmapped_addr == null ? "0.0.0.0" : turnmapped_addr.getAddress().getHostAddress();
	}

	public String GetTurnMappedAddressPort() {
		return turnmapped_addr == null ? "0" :	Integer.toString(turnmapped_addr.getPort());
	}

	public String GetPublicAddressAddress() {
		return public_addr == null ? "0.0.0.0" : public_addr.getAddress().getHostAddress();
	}

	public String GetPublicAddressPort() {
		return public_addr == null ? "0" :	Integer.toString(public_addr.getPort());
	}

	public String GetRemoteAddressAddress() {
		// Formats the first four address bytes as dotted decimal, with & 0xFF turning signed bytes
		// into 0–255.
		return received_from_addr == null ? "0.0.0.0" :
			(received_from_addr.getAddress()[0] & 0xFF) + "." 
			+ (received_from_addr.getAddress()[1] & 0xFF)+ "." 
			+ (received_from_addr.getAddress()[2] & 0xFF) + "." 
			+ (received_from_addr.getAddress()[3] & 0xFF);
	}

	public String GetRemoteAddressPort() {
		return Integer.toString(received_from_port);
	}
	
	public void SetSendBufferSize(int S){		
		try{
			socket.socket().setSendBufferSize(S);
		} catch (Throwable e) {
		}
	}
	
	public static boolean IsRFC1918(String Addr) {
		boolean result = true;
		String[] octets = Addr.split("\\.");
		if (octets.length == 4) {
			long addr = (Integer.parseInt(octets[0]) * 256 * 256 * 256) + (Integer.parseInt(octets[1]) * 256 * 256) + (Integer.parseInt(octets[2]) * 256) + Integer.parseInt(octets[3]);
			if ((addr & ~0xFFFFL) == 0xC0A80000 || (addr & ~0xFFFFFFL) == 0x7F000000 || (addr & ~0xFFFFFFL) == 0x0A000000 || (addr
					& ~0xFFFFFL) == 0xAC100000) {
			} else
				result = false;
		}
		return result;
	}
	
	/**
	 * Skips empty slots and Dead candidates, marks any non-udp candidate TestedFail without
	 * pinging it, and pings the rest; info_index only labels the log line.
	 */
	void PingAll(int info_index) {
		for (int i = 0; i < JungleSession.MAX_CANDIDATES; i++) {
			if (his_candidates.list[i] == null) continue;

			if (!his_candidates.list[i].c_protocol.equals("udp")) {
				his_candidates.list[i].operational = JungleCandidate.State.TestedFail;
				continue;
			}

			if (his_candidates.list[i].operational == JungleCandidate.State.Dead) continue;
			SendPing(his_candidates.list[i], info_index);
		}
	}

	/**
	 * The ping username is the peer candidate's username followed by ours. The same timestamp is
	 * stored on both candidates, and the shared JungleSession.ping_sent counter is incremented.
	 */
	void SendPing(JungleCandidate his_candidate, int info_index) {

		STUNMessage ping = new STUNMessage(STUNMessage.BindingRequest);

		String ping_username = his_candidate.c_username + my_candidate.c_username;
		ping.AddUsername(ping_username);

		int ping_len = ping.GetLength();
		if(JungleSession.JungleSTUNVersion == JungleSession.JungleSTUNVersionSecure)
			STUNMessage.Obfuscate(ping.buffer, ping_len);
			
		SetSendAddress(his_candidate.c_address, his_candidate.c_port);
		Write(ping.buffer, ping_len);

		ZTime curtime = new ZTime();
		// update 'last sent time' variables
		his_candidate.last_ping_sent = curtime;
		my_candidate.last_ping_sent = curtime;

		JungleSession.ping_sent++;

		if (Debug.ON)
			Global.networkConnection.syslog.Write("UDPSTUNSocket:: PING TO[" + info_index + "] "
					+ his_candidate + ", U:" + ping_username);
	}

	/**
	 * Copies id into the response. Whether the bytes are transformed depends on the rtp_ver passed
	 * in, not on the global JungleSTUNVersion.
	 */
	void SendPong(String id, String username, String addr, String port, int rtp_ver, int info_index) {
		STUNMessage pong = new STUNMessage(STUNMessage.BindingResponse);
		pong.SetID(id);
		pong.AddUsername(username);
		int pong_len = pong.GetLength();
		if(rtp_ver == RTPPacket.RTPVersionSTUNSecure)
			STUNMessage.Obfuscate(pong.buffer, pong_len);

		SetSendAddress(addr, port);
		Write(pong.buffer, pong_len);

		if (Debug.ON)
			Global.networkConnection.syslog.Write("UDPSTUNSocket:: PONG TO[" + info_index + "] "
					+ addr + ":" + port + ", U:" + username);
	}

}
