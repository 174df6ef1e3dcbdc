/*
 * Wraps one java.net Socket with plain streams and an optional TLS layer behind simple read, write
 * and timeout calls. A socket comes either from Open, which connects to host and port, or from an
 * accepted Socket passed to the second constructor. StartSSL then layers TLS over the open socket
 * and swaps istream and ostream to the TLS streams, so Read and Write go through TLS from then on.
 * Read and Write report failures through return values: 0 for a timeout and -1 for an error.
 */
package com.telnobex;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

//-----------------------------------------------------------------------------------
public class TCPSocket
{

  Socket socket = null;
  SSLContext sc;
  SSLSocket ssl_socket = null;
  SSLSocketFactory factory;
  boolean use_ssl = false;
  ZConnection NetworkConnection;
  String host;
  String port;
  String common_name;
  int state;
  /**
   * Last value passed to SetTimeout, in milliseconds.
   */
  int timeout;
  /**
   * These hold the plain socket streams, or the TLS streams once StartSSL succeeds.
   */
  InputStream istream;
  OutputStream ostream;

// state :  0 = not opened
//          1 = opened
//          2 = opened as ssl


 //-----------------------------------------------------------------------------------
 public TCPSocket(ZConnection NetCon, String Host, String Port)
 {
   NetworkConnection = NetCon;
   host = Host;
   port = Port;
   state = 0;
 }

 //-----------------------------------------------------------------------------------
 public TCPSocket(ZConnection NetCon, Socket S)
 {
   // Used for sockets already accepted by a listener; host and port stay null, so Open and
   // StartSSL return false on such a socket.
   NetworkConnection = NetCon;
   
   socket = S;
   use_ssl = false;
 
   try{
     istream = socket.getInputStream();
     ostream = socket.getOutputStream();
     state = 1;
   }catch(Throwable e)
      {
        if(Debug.ON) NetworkConnection.syslog.Write("TCPSocket::Open() get stream exception: " + e.getMessage());
        state = 0;
      }

 }

 //-----------------------------------------------------------------------------------
 public boolean isConnected()
 {
   // Checking state first makes a never-opened socket return false instead of touching a null
   // socket.
   return((state>0) && socket.isConnected()); 
 }

 //-----------------------------------------------------------------------------------
 public int Read(byte[] Buffer)
 {
   try{
     // Returns the byte count, or -1 at end of stream; a read timeout throws
     // SocketTimeoutException, an InterruptedIOException, which is mapped to 0.
     return istream.read(Buffer);
   }catch(InterruptedIOException e)
      {
       return 0; // means this is a timeout, so return 0
      }catch(Throwable e)
        {
          if(Debug.ON) System.out.println("TCPSocket::Read() exception: " + e.getMessage());
          return -1;
        }
 }

 //-----------------------------------------------------------------------------------
 public int Read(byte[] Buffer, int Offset, int MaxLen)
 {
   try{
     // Same mapping as Read(byte[]), storing at most MaxLen bytes starting at Offset.
     return istream.read(Buffer, Offset, MaxLen);
   }catch(InterruptedIOException e)
      {
       return 0; // means this is a timeout, so return 0
      }catch(Throwable e)
        {
          if(Debug.ON) System.out.println("TCPSocket::Read() exception: " + e.getMessage());
          return -1;
        }
 }

 //-----------------------------------------------------------------------------------
 public int Write(String Buffer)
 {
   // Encodes with the platform default charset.
   return Write( Buffer.getBytes(), Buffer.getBytes().length );
 }
 
 //-----------------------------------------------------------------------------------
 public int Write(byte[] Buffer, int Len)
 {

   try{
     ostream.write(Buffer,0,Len);
   }catch(InterruptedIOException e)
      {
        // An interrupted write is reported as 0 rather than the requested length.
        Len = 0;
      }catch(Throwable e)
         {
           if(Debug.ON) System.out.println("TCPSocket::Write() exception: " + e.getMessage());
           // Any other failure closes all streams and sockets, so later calls fail as well.
           Close();
           return -1;
         }
   return Len;
 }

 //-----------------------------------------------------------------------------------
 public void SetTimeout(int T)
 {
   timeout = T;
   try{
	 // After StartSSL the TLS socket is the one being read, so the timeout goes there; before that
	 // it goes to the plain socket.
	 if(use_ssl && ssl_socket!=null) ssl_socket.setSoTimeout(T);
	   else socket.setSoTimeout(T);
   }catch(Throwable e)
      {
        if(Debug.ON) System.out.println("TCPSocket::SetTimeout() exception: " + e.getMessage());
      }
 }
  
 //-----------------------------------------------------------------------------------
 public InetSocketAddress GetLocalAddress()
 {
	return (InetSocketAddress)socket.getLocalSocketAddress(); 
 }

 //-----------------------------------------------------------------------------------
 public InetSocketAddress GetRemoteAddress()
 {
	return (InetSocketAddress)socket.getRemoteSocketAddress(); 
 }

 //-----------------------------------------------------------------------------------
 public InetAddress ResolveName(String HostName)
 {
   InetAddress i = null;
   
   try{
     i = InetAddress.getByName(HostName);
   }catch(Throwable e)
      {
	    if(Debug.ON) System.out.println("TCPSocket::ResolveName() exception: " + e.getMessage());
      }
   return i;
 }
 
 //-----------------------------------------------------------------------------------
 public boolean StartSSL(String SSLCommonName)
 {
    common_name=SSLCommonName;

    // The platform's default trust manager does the actual certificate validation
    final X509TrustManager defaultTrust;
    try{
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init((KeyStore)null);
      defaultTrust = (X509TrustManager)tmf.getTrustManagers()[0];
    }catch(Throwable e)
       {
         if(Debug.ON) NetworkConnection.syslog.Write("TCPSocket::StartSSL() TrustManagerFactory exception: " + e.getMessage());
         return false;
       }

    // Each check delegates to the default trust manager and only adds debug logging, so the
    // certificate rules are the platform's.
    TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager()
    {
      public X509Certificate[] getAcceptedIssuers()
      {
        return defaultTrust.getAcceptedIssuers();
      }
      public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
      {
        if ( Debug.ON ) NetworkConnection.syslog.Write("TCPSocket::StartSSL() checkClientTrusted authType = " + authType );
        defaultTrust.checkClientTrusted(chain, authType);
      }
      public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
      {
        if ( Debug.ON ) NetworkConnection.syslog.Write("TCPSocket::StartSSL() checkServerTrusted authType = " + authType );
        defaultTrust.checkServerTrusted(chain, authType);
      }
    }};

    try{
 	  sc = SSLContext.getInstance("TLS");
      sc.init(null, trustManagers, new SecureRandom());
      factory = sc.getSocketFactory();
      // Layers TLS over the already connected socket with autoClose false, so closing ssl_socket
      // leaves socket open, and Close closes both; the port must parse as an integer.
      ssl_socket = (SSLSocket)factory.createSocket(socket, common_name, Integer.parseInt(port), false);
      ssl_socket.setReuseAddress(true);
    }catch(Throwable e)
       {
         if(Debug.ON) NetworkConnection.syslog.Write("TCPSocket::StartSSL() SSL Factory exception: " + e.getMessage());
         return false;
       }

    // Client mode makes this side open the handshake as the TLS client.
    ssl_socket.setUseClientMode(true);
    
    try{
      // The handshake runs here, so certificate failures show up now and the method returns false
      // with the plain streams still in use.
      ssl_socket.startHandshake();
    }catch(Throwable e)
       {
         if(Debug.ON) NetworkConnection.syslog.Write("TCPSocket::StartSSL() startHandshake() exception: " + e.getMessage());
         return false;
       }

    try{
      istream = ssl_socket.getInputStream();
      ostream = ssl_socket.getOutputStream();
    }catch(Throwable e)
       {
         if(Debug.ON) NetworkConnection.syslog.Write("TCPSocket::StartSSL() get stream exception: " + e.getMessage());
         state = 0;
         return false;
       }

    // State becomes 2 only after the TLS streams are in place.
    use_ssl = true;
    state = 2;
    if(Debug.ON) NetworkConnection.syslog.Write("TCPSocket::StartSSL() started successfully.");
    return true;
 }

 //-----------------------------------------------------------------------------------
 public boolean Open()
 {
   try{
     // Resolves and connects in one blocking call; a failed connect returns false, which
     // TCPClientSocket retries.
     socket = new Socket(host,Integer.parseInt(port));
     socket.setReuseAddress(true);
     socket.setKeepAlive(true);
   }catch(Throwable e)
      {
	    if(Debug.ON) NetworkConnection.syslog.Write("TCPSocket::Open() Socket() exception: " + e.getMessage());
	    return false;
      }

   try{
     istream = socket.getInputStream();
     ostream = socket.getOutputStream();
   }catch(Throwable e)
      {
        if(Debug.ON) NetworkConnection.syslog.Write("TCPSocket::Open() get stream exception: " + e.getMessage());
        state = 0;
        return false;
      }
   
   state = 1;
   if(Debug.ON) NetworkConnection.syslog.Write("TCPSocket::Open() tcp connection established.");
   return true;
 }

 //-----------------------------------------------------------------------------------
 public void Close()
 {
   // Closes streams before sockets and ignores each close failure so every resource still gets a
   // close attempt; fields are not reset, so a second Close just repeats the attempts.
   if(istream!=null) { try{ istream.close(); }catch(Throwable e) { } if(Debug.ON) NetworkConnection.syslog.Write("TCPSocket::Close() istream closed."); }
   if(ostream!=null) { try{ ostream.close(); }catch(Throwable e) { } if(Debug.ON) NetworkConnection.syslog.Write("TCPSocket::Close() ostream closed."); }
   if(ssl_socket!=null) { try{ ssl_socket.close(); }catch(Throwable e) { } if(Debug.ON) NetworkConnection.syslog.Write("TCPSocket::Close() ssl_socket closed."); }
   if(socket!=null) { try{ socket.close(); }catch(Throwable e) { } if(Debug.ON) NetworkConnection.syslog.Write("TCPSocket::Close() socket closed."); }
 }

}//class TCPSocket
