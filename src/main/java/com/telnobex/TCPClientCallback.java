/*
 * Callbacks a TCP client reports through: a failed or established connection with its socket,
 * bytes read with their length, read timeouts and read errors.
 */
package com.telnobex;

import java.net.Socket;

//-----------------------------------------------------------------------------------
public interface TCPClientCallback
{
  public void onTCPConnectionFailed(String Host, String Port);
  public void onTCPConnectionEstablished(Socket S, String Host, String Port);
  public void onTCPRead(byte[] Buffer, int Len);
  public void onTCPReadTimeout();
  public void onTCPReadError(int Len);
}
