/*
 * Wraps one DatagramSocket, bound to an ephemeral local port, for exchanges with a default peer.
 * The constructor resolves host and port into sendto_addr, opens the socket, and sets state to 1
 * only if that succeeds. Two reusable DatagramPacket objects are pointed at each caller's buffer
 * in turn. Read blocks for up to the SetTimeout value and records the sender. The Write overloads
 * send to sendto_addr or to an explicit address and return -1 on failure instead of throwing.
 */
package com.telnobex;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

public class UDPSocket
{
    ZConnection        NetworkConnection;
    DatagramSocket     socket;
    int                state;
    public InetSocketAddress   sendto_addr;
    public InetAddress         received_from_addr;
    public int                 received_from_port;
    DatagramPacket     send_datagram;
    DatagramPacket     recv_datagram;
    int                timeout;
    
    public boolean isConnected()
    {
        return (state > 0);
    }
    
    public int Read(byte[] Buffer)
    {
        // The length is reset on every call because receive shrinks a DatagramPacket's length to
        // the size of the last datagram, and a stale small length would truncate the next one;
        // received bytes land directly in Buffer.
        recv_datagram.setData(Buffer);
        recv_datagram.setLength(Buffer.length);
        
        // blocking I/O, returns 0 on timeout
        int read_len = 0;
        try {
            socket.receive(recv_datagram);
        } catch(SocketTimeoutException ste) {
            return 0;
        } catch(Throwable t) {
            if(Debug.ON) {
                System.out.println("UDPSocket::Read() exception: " + t.getMessage());
            }
            // Other failures give -1, which callers can tell apart from the timeout's 0.
            return -1;
        }
        
        // These are updated only on success, so after a timeout or error they still describe the
        // previous datagram; a zero-length datagram also returns 0, like a timeout, but does
        // update them.
        received_from_addr = recv_datagram.getAddress();
        received_from_port = recv_datagram.getPort();
        read_len = recv_datagram.getLength();
        return read_len;
    }
    
    public int Write(byte[] Buffer, InetSocketAddress To)
    {
        send_datagram.setData(Buffer);
        send_datagram.setLength(Buffer.length);
        send_datagram.setSocketAddress(To);
        try {
            socket.send(send_datagram);
        } catch(Throwable t) {
            System.out.println("UDPSocket::Write() " + t.getMessage());
            return -1;
        }
        return send_datagram.getLength();
    }
    
    public int Write(byte[] Buffer)
    {
        send_datagram.setData(Buffer);
        send_datagram.setLength(Buffer.length);
        send_datagram.setSocketAddress(sendto_addr);
        try {
            socket.send(send_datagram);
        } catch(Throwable t) {
            System.out.println("UDPSocket::Write() " + t.getMessage());
            return -1;
        }
        return send_datagram.getLength();
    }
    
    /**
     * Only Buffer[0..Len) is sent; a Len larger than Buffer.length makes setLength throw
     * IllegalArgumentException, which escapes because it happens before the try.
     */
    public int Write(byte[] Buffer, int Len, InetSocketAddress To)
    {
        send_datagram.setData(Buffer);
        send_datagram.setLength(Len);
        send_datagram.setSocketAddress(To);
        try {
            socket.send(send_datagram);
        } catch(Throwable t) {
            System.out.println("UDPSocket::Write() " + t.getMessage());
            return -1;
        }
        return send_datagram.getLength();
    }
    
    public int Write(byte[] Buffer, int Len)
    {
        send_datagram.setData(Buffer);
        send_datagram.setLength(Len);
        send_datagram.setSocketAddress(sendto_addr);
        try {
            socket.send(send_datagram);
        } catch(Throwable t) {
            System.out.println("UDPSocket::Write() " + t.getMessage());
            return -1;
        }
        return send_datagram.getLength();
    }
    
    /**
     * T is in milliseconds and bounds every later Read; 0 makes Read wait indefinitely. On failure
     * the old socket timeout stays in effect even though timeout records T.
     */
    public void SetTimeout(int T)
    {
        timeout = T;
        try {
            socket.setSoTimeout(T);
        } catch(Throwable t) {
            if(Debug.ON) {
                System.out.println("UDPSocket::SetTimeout() exception: " + t.getMessage());
            }
        }
    }
    
    /**
     * An unresolvable name yields a null InetAddress, which InetSocketAddress turns into the
     * wildcard address rather than an error; a non-numeric or out-of-range port throws.
     */
    public void SetSendAddress(String Addr, String Port)
    {
        sendto_addr = new InetSocketAddress(ResolveName(Addr), Integer.parseInt(Port));
    }
    
    public void SetSendAddress(InetSocketAddress Addr)
    {
        sendto_addr = Addr;
    }
    
    public InetAddress ResolveName(String HostName)
    {
        InetAddress i = null;
        try {
            i = InetAddress.getByName(HostName);
        } catch(Throwable t) {
            if(Debug.ON) {
                System.out.println("UDPSocket::ResolveName() exception: " + t.getMessage());
            }
        }
        return i;
    }
    
    public UDPSocket(ZConnection NCon, String Host, String Port)
    {
        if(NCon == null) {
            System.out.println("UDPSocket::UDPSocket() NCon is null!");
            state = 0;
            return;
        }
        
        sendto_addr = new InetSocketAddress(ResolveName(Host), Integer.parseInt(Port));
        if (sendto_addr == null) {
        	state=0;
        	return;
        }
        
        // def packet
        send_datagram = new DatagramPacket(new byte[1], 1);
        // Like send_datagram, a one-byte placeholder; Read and Write swap in the real buffer on
        // each call.
        recv_datagram = new DatagramPacket(new byte[1], 1);
        
        // open socket
        try {
            socket = new DatagramSocket();
        } catch(Throwable t) {
            System.out.println("UDPSocket::UDPSocket() exception: " + t.getMessage());
            state = 0;
            return;
        }
        
        state = 1; // OK
    }
    
    public void Close()
    {
        if(socket != null) {
            socket.close();
            if(Debug.ON) {
                NetworkConnection.syslog.Write("UDPSocket::Close() socket closed.");
            }
        }
    }
    
    // anything that is not a dotted quad is treated as private
    public static boolean IsRFC1918(String Addr)
    {
        boolean rfc1918 = true;
        String[] o = Addr.split("\\.");
        if(o.length == 4)
        {
            // make integer (int arithmetic, sign-extended to long)
            long a = Integer.parseInt(o[0]) * 256 * 256 * 256 +
                     Integer.parseInt(o[1]) * 256 * 256 +
                     Integer.parseInt(o[2]) * 256 +
                     Integer.parseInt(o[3]);
            // The first octet is multiplied in int arithmetic, so values of 128 and up wrap
            // negative, which is why two constants are negative: for 192.168.x.y the sum is
            // -1062731776 + 256*x + y, and clearing the low 16 bits leaves exactly -1062731776.
            // The 172.16 mask clears 20 bits, keeping only the top four bits of the second octet,
            // so 16 through 31 all match. A four-part string with a non-numeric part makes
            // Integer.parseInt throw NumberFormatException.
            if
            (
                ((a & ~0xFFFFL) != -1062731776L)     // 192.168/16
                &&
                ((a & ~0xFFFFFFL) != 2130706432L)    // 127/8
                &&
                ((a & ~0xFFFFFFL) != 167772160L)     // 10/8
                &&
                ((a & ~0xFFFFFL) != -1408237568L)    // 172.16/12
            )
            {
                rfc1918 = false;
            }
        }
        return rfc1918;
    }
}
