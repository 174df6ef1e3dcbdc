/*
 * Runs one outgoing TCP connection on its own ZThread: StartConnection resumes the thread, and
 * Main connects with retries, then reads in a loop and reports each event to the
 * TCPClientCallback. Terminate, called from another thread, closes the socket and sets the
 * volatile terminate flag, which Main checks between connection attempts and between reads.
 */
package com.telnobex;

//-----------------------------------------------------------------------------------
public class TCPClientSocket extends ZThread
{
  volatile boolean terminate = false;
  ZConnection netcon;
  TCPClientCallback callback;
  TCPSocket socket;
  String host;
  String port;

  //-----------------------------------------------------------------------------------
  public TCPClientSocket(ZConnection Netcon, String Host, String Port, TCPClientCallback Callback)
  {
    this.netcon = Netcon;
    callback = Callback;
    host = Host;
    port = Port;
    socket = new TCPSocket(Netcon, Host, Port);
  }

  //-----------------------------------------------------------------------------------
  public void StartConnection()
  {
    Resume();
  }

  //-------------------------------------
  public void Terminate()
  {
	// Closing first makes a blocked Read fail and return -1, so the loop ends without waiting out
	// the 5-second timeout.
	socket.Close();
	terminate = true;
	WaitForTermination();
	if(Debug.ON) this.netcon.syslog.Write("TCPClientSocket::Terminate() Connection terminated!");
  }

  //-----------------------------------------------------------------------------------
  public void Main()
  {
    int i;
    // Up to 40 attempts 400 ms apart, about 16 seconds of sleeping before giving up.
    for(i=0;i<40;i++)
    {
      if(terminate) return;
      if(socket.Open()) break;
      Sleep(400);
    }
    // i reaches 40 only when no attempt succeeded, since a success breaks out early.
    if(i==40)
    {
      if(Debug.ON) this.netcon.syslog.Write("TCPClientSocket::Main() Cannot connect to " + host + ":" + port);
      terminate = true;
      callback.onTCPConnectionFailed(host, port);
      return;
    }

    callback.onTCPConnectionEstablished(socket.socket, host, port);
    
    if(Debug.ON) this.netcon.syslog.Write("TCPClientSocket::Main() Connected to " + host + ":" + port);

    // Start the read loop
    if(Debug.ON) this.netcon.syslog.Write("TCPClientSocket::Main() Main loop started");

    // The same buffer is reused on every read, so onTCPRead must consume or copy the bytes before
    // it returns.
    byte[] buffer = new byte[8192];
    int len = 0;
    
    socket.SetTimeout(5000);
    
    while(!terminate)
    {
      // Read returns 0 on a timeout and -1 on an error or a closed stream.
      len = socket.Read(buffer);
      if(len<0) break;
      
      if(len>0)
      {
	    if(Debug.ON)
	    	this.netcon.syslog.Write("TCPClientSocket::Main() Read EVENT from XMPP len = " + len);
	    
	    callback.onTCPRead(buffer,len);
      }
      if(len==0) callback.onTCPReadTimeout(); // Read() timeout event occurred probably
    }
    if( len < 0 ) callback.onTCPReadError(len);
    if(terminate) socket.Close();

    if(Debug.ON)
    	this.netcon.syslog.Write("TCPClientSocket::Main() Main loop stopped");
}
}//class TCPClientSocket
