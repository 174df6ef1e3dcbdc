/*
 * Runs the client side of an XMPP stream over a SocketConnection: open connects, chains the socket
 * through a UTF8Reader into a FastXmlReader, and calls restartStream, which sends the stream
 * header and reads the server's stream and features elements into the mechanism table and the TLS
 * and zlib flags. startSSL and useZlib only switch the transport, so the protocol expects
 * restartStream to be called again afterwards for fresh features. sendTerminate ends the stream.
 */
package com.bridano.xmpp;

import com.bridano.android.Debug;
import com.bridano.android.PlatformUtils;
import com.bridano.misc.FastXml;
import com.bridano.misc.FastXmlReader;
import com.bridano.misc.SocketConnection;
import com.bridano.misc.UTF8Reader;
import com.bridano.misc.Utf8Utils;

import java.util.Hashtable;

class FastXmppSocketConnection
{
  private SocketConnection mConn;
  private UTF8Reader mUtf;
  private FastXmlReader mReader;

  /**
   * Keys are the mechanism names from the last features element; the value is always the
   * placeholder "1", and authType tests only the key.
   */
  private Hashtable mAuthType;
  private String mSid;
  private boolean mTlsSupport;
  private boolean mZlibSupport;
  /**
   * Set once sendTerminate has written the closing markup; nothing in the class clears it, so the
   * markup goes out at most once per object.
   */
  private boolean mTerminated;

  FastXmppSocketConnection()
  {
    mConn = new SocketConnection();
    mUtf = new UTF8Reader();
    mReader = new FastXmlReader();

    mAuthType = new Hashtable();
    mSid = "";
    mTlsSupport = false;
    mZlibSupport = false;
    mTerminated = false;
  }

  /**
   * Returns the SocketConnection's nonzero code if the connect fails, otherwise restartStream's
   * result, so 0 means connected with features read.
   */
  public int open(String domain, String host, String port, boolean useSSL, String common_name)
  {
      Debug.log("FastXmppSocketConnection.open");
      int rc = mConn.open(host, PlatformUtils.atoi(port), useSSL, common_name);
      int ret = rc;
      Debug.log("FastXmppSocketConnection.open::2 rc="+rc);
      if (rc == 0)
      {
          // The reader chain must be attached before restartStream, because that call reads the
          // server's reply through mReader.
          mUtf.setInput(mConn);
          mReader.setInput(mUtf);
          Debug.log("FastXmppSocketConnection.open::4");
          // brief pause before starting the stream
          try { Thread.sleep(1); } catch (Throwable e) { }
    	  rc = restartStream(domain);
          Debug.log("FastXmppSocketConnection.open::end rc="+rc);
          ret = rc;
      }
      return ret;
  }

  public void close()
  {
      Debug.log("FastXmppSocketConnection.close");
      mConn.close();
  }

  public void cancel()
  {
      Debug.log("FastXmppSocketConnection.cancel");
      mConn.cancel();

  }

  public void sendTerminate()
  {
      if (!mTerminated)
      {
          write("<presence type='unavailable'/></stream:stream>");
          mTerminated = true;
      }
  }

  public int read(FastXml result)
  {
      Debug.log("FastXmppSocketConnection::read::1");
      int ret;
      result.copy(new FastXml());

      // End of input and a failed parse both give -1, so callers cannot tell them apart; 0 means
      // result holds the element just read.
      if (mReader.eof())
    	  ret = -1;
      else if (!mReader.read(result))
      {
          ret = -1;
      }
      else
      {
          ret = 0;
          Debug.log("FastXmppSocketConnection::read:: result="+result.toString());
      }
      return ret;
  }

  public int write(String data)
  {
      Debug.log("FastXmppSocketConnection::write data="+data);
      byte[] utf8 = Utf8Utils.utf8FromStr(data);
      int rc = mConn.write(utf8, 0, utf8.length);
      Debug.log("FastXmppSocketConnection::write::2 rc="+rc);
      // Negative codes from the socket pass through unchanged and any non-negative result becomes
      // 0, e.g. a write returning 57 yields 0.
      return (rc < 0) ? rc : 0;
  }

  /**
   * Returns 0 only when the reply starts with a stream element followed by a features element; a
   * failed write or read returns that code, and any other element name leaves ret at -1, e.g. a
   * server answering the header with an error element yields -1.
   */
  public int restartStream(String domain)
  {
      int ret = -1;

      FastXml ans;
      String header = new String();
      // The TLS and zlib flags and the mechanisms are cleared on every restart, so they reflect
      // only the most recent features element.
      mZlibSupport = false;
      mTlsSupport = false;
      mAuthType.clear();
      ans = new FastXml();
      header += "<stream:stream to='" + domain +
          "' version='1.0' xmlns='jabber:client'" +
          " xmlns:stream='http://etherx.jabber.org/streams'>";
      int rc = write(header);
      if (rc != 0)
      {
          ret = rc;
      }
      else
      {
          rc = read(ans);
          if (rc != 0)
          {
              ret = rc;
          }
          else
          {
              if (ans.name().equals("stream"))
              {
                  if (ans.attr("id").length() > 0)
                  {
                      mSid = ans.attr("id");
                  }
                  // read features
                  rc = read(ans);
                  if (rc != 0)
                  {
                      ret = rc;
                  }
                  else
                  {
                      if (ans.name().equals("features"))
                      {
                          FastXml mech, mechs = ans.child("mechanisms");
                          FastXml zmeth;
                          mech = new FastXml();
                          // Each mechanism's text becomes a key, so a duplicate name collapses
                          // into one entry.
                          while (mechs.nextChild(mech))
                          {
                              mAuthType.put(mech.text(), "1");
                          }

						  mech = ans.child("compression");
						  // Compression counts only under this exact namespace, and the loop stops
						  // at the first method whose text is zlib.
						  if (mech.attr("xmlns").equals("http://jabber.org/features/compress"))
						  {
							  zmeth = new FastXml();
							  while (mech.nextChild(zmeth))
							  {
								  if (zmeth.text().equals("zlib"))
									  {mZlibSupport = true;break;}
							  }
						  }

                          ans = ans.child("starttls");
                          if (ans.attr("xmlns").equals("urn:ietf:params:xml:ns:xmpp-tls"))
                          {
                              mTlsSupport = true;
                          }
                          return 0;
                      }
                  }
              }
          }
      }
      return ret;
  }

  public int useZlib()
  {
      return mConn.useZlib();
  }

  public boolean haveZlibSupport()
  {
      return mZlibSupport;
  }

  public int startSSL()
  {
      return mConn.startSSL();
  }

  public boolean haveTlsSupport()
  {
      return mTlsSupport;
  }

  public boolean authType(String what)
  {
      return mAuthType.containsKey(what);
  }

  public String sid()
  {
      return mSid;
  }
}
