/*
 * Listens for TCP connections on one interface and port and hands each to a TCPServerCallback.
 * Bind must succeed before StartListener, which sets the callback and resumes the ZThread. Main
 * then accepts in a loop and starts a separate read thread for each accepted socket. Only the
 * latest accepted socket is kept in Client, and a new connection closes the previous one.
 * Terminate closes the listener so a pending accept fails and the loop ends.
 */
package com.telnobex;

import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

//-----------------------------------------------------------------------------------
public class TCPServerSocket extends ZThread
{
   boolean terminate = false;
   /**
    * 0 until Bind succeeds, then 1.
    */
   int state;
   ZConnection NetworkConnection;
   TCPServerCallback callback=null;
   ServerSocket socket=null;
   /**
    * The most recently accepted connection, shared with the read threads.
    */
   Socket Client=null;
   String port;
   String iface;
   int timeout;
   InetSocketAddress local_addr=null;
   
   //-----------------------------------------------------------------------------------
   public TCPServerSocket(ZConnection NetCon, String Iface, String Port)
   {
	 super(5, "TCPServerSocket:" + Iface + ":" + Port );
     NetworkConnection = NetCon;
     this.port=Port;
     this.iface=Iface;
     this.state=0;
     try{
       // Created unbound so Bind can set SO_REUSEADDR before binding; if creation fails, socket
       // stays null and Bind returns false.
       socket = new ServerSocket();
     }catch(Throwable e)
        {
	      if(Debug.ON) this.NetworkConnection.syslog.Write("TCPServerSocket() exception: " + e.getMessage());
        }
   }

   //-----------------------------------------------------------------------------------
   public boolean Bind()
   {
     try{
   	   // An unresolved name gives null, and InetSocketAddress then uses the wildcard address; a
   	   // non-numeric port makes parseInt throw and Bind return false.
   	   InetAddress Ip = ResolveName(iface);
   	   local_addr = new InetSocketAddress(Ip, Integer.parseInt(port));
       if( local_addr == null ) return false;
   	   socket.setReuseAddress(true);
   	   socket.bind(local_addr);
       // A 3-second accept timeout makes accept throw periodically so Main can recheck terminate.
       socket.setSoTimeout(3000); // the server socket timeout

     }catch(Throwable e)
    	{
	      if(Debug.ON) this.NetworkConnection.syslog.Write("TCPServerSocket::Bind() bind() exception: " + e.getMessage());
    	  return false;
    	}

     state=1;
     if(Debug.ON) this.NetworkConnection.syslog.Write("TCPServerSocket::Bind() bound to " + local_addr.toString());
     return true;
   }
   
   //-----------------------------------------------------------------------------------
   public void StartListener(TCPServerCallback Callback)
   {
    callback = Callback;
    Resume();
   }
   
   
   //-----------------------------------------------------------------------------------
   public void Main()
   {
     if(Debug.ON) this.NetworkConnection.syslog.Write("TCPServerSocket::Main() loop started");
     while(!terminate)
     {
       Socket client;
       try {
         // A timeout arrives as SocketTimeoutException, an InterruptedIOException, and only loops;
         // any other failure, such as the socket being closed by Terminate, ends the loop.
         client = socket.accept();
       }catch (InterruptedIOException e)
          {
        	  // this is expected !!!
            continue;
  	      }catch(Throwable e)
  	      {
	        if(Debug.ON) this.NetworkConnection.syslog.Write("TCPServerSocket::Main() accept exception: " + e.getMessage());
            break;
           }// try-catch
       
       // Closing the earlier connection keeps at most one accepted socket open; its read thread
       // then gets a negative Read and ends.
       if(Client!=null) {
    	   try{
    	     Client.close();
    	   }catch(Throwable e)
    	    {}
       }

       Client=client;
       
       if(Debug.ON) this.NetworkConnection.syslog.Write("TCPServerSocket::Main() Incoming connection from: " + client.toString());
       callback.onTCPIncomingConnection(this.Client);
       
       // This is the TCP READ thread for each connection
       new Thread()
       {
	     public void run()
	     {
		   TCPSocket tcp = new TCPSocket(NetworkConnection, Client);
		   byte[] buffer = new byte[8192];
		   int len;    	  
    	   // A 5-second read timeout yields zero-length reads, which are reported as
    	   // onTCPReadTimeout.
    	   tcp.SetTimeout(5000); // SO_TIMEOUT
           if(Debug.ON) NetworkConnection.syslog.Write("TCPServerSocket::Main() Read loop started");
                
           do{
	         len=tcp.Read(buffer);
	         if(len<0) break;
    	     if(len>0)
    	     {
    	       if(Debug.ON) NetworkConnection.syslog.Write("TCPServerSocket::Main() Read() len = " + len);
		       callback.onTCPRead(Client, buffer, len);
    	     }
    	     if(len==0)
    	     {
	           callback.onTCPReadTimeout();// Read() timeout event occurred
    	     }
         } while( len >= 0 );

         // Reached for both a read error and a closed stream, since Read maps both to -1.
         callback.onTCPReadError(Client,len);
         tcp.Close();
         if(Debug.ON) NetworkConnection.syslog.Write("TCPServerSocket::Main() Read loop terminated, len = " + len);
       }
      }.start();
    }// while

    // Also reached when accept failed, so the listener socket is closed here as well.
    terminate=true;
    if(socket!=null) try{ socket.close(); }catch(Throwable e) { }
    if(Debug.ON) this.NetworkConnection.syslog.Write("TCPServerSocket::Main() Listen loop stopped");
   }
   
   //-------------------------------------
   public void Terminate()
   {
	 // Closing first unblocks accept; WaitForTermination then waits for Main to finish.
	 Close();
	 terminate = true;
	 if(Debug.ON) this.NetworkConnection.syslog.Write("TCPServerSocket() waiting for loop termination");
	 WaitForTermination();
   }

   //-----------------------------------------------------------------------------------
   public InetAddress ResolveName(String HostName)
   {
     // Returns null when the name cannot be resolved.
     InetAddress i=null;
     try{
       i = InetAddress.getByName(HostName);
     }catch(Throwable e)
    	 {
    	   if(Debug.ON) System.out.println("TCPServerSocket::ResolveName() exception: " + e.getMessage());
    	 }
     return i;
   }
   
   //-----------------------------------------------------------------------------------
   public void Close()
   {
       if(socket!=null)
       {
         try{ socket.close(); }catch(Throwable e) { }
         if(Debug.ON) this.NetworkConnection.syslog.Write("TCPServerSocket::Close() listener socket closed.");
       }
   }

}//class TCPServerSocket
