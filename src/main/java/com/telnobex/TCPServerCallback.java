/*
 * Events a TCP server reports: each accepted client socket, bytes read from a client with their
 * count, read timeouts and per-client read errors.
 */
package com.telnobex;

import java.net.Socket;

//-----------------------------------------------------------------------------------
public interface TCPServerCallback
{
  public void onTCPIncomingConnection(Socket Client);
  public void onTCPRead(Socket Client, byte[] Buffer, int Len);
  public void onTCPReadTimeout();
  public void onTCPReadError(Socket Client, int Len);
}
