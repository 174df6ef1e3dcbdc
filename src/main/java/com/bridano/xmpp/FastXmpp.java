/*
 * Runs an XMPP client session over a FastXmppSocketConnection: connect or register open the
 * stream, with STARTTLS when the server offers it; connect then authenticates, binds and loads the
 * roster, and readLoop pulls stanzas into dispatch, which routes messages, presences and iqs to
 * the listener. Outgoing stanzas are built as strings and written by put under mLock, so writes
 * from several threads don't interleave, and send refuses while mConnected is false. A request
 * whose reply matters records its iq id in mPending; onIqReply removes the entry and calls the
 * listener method for that kind. mRooms holds the joined rooms and decides whether incoming errors
 * and presences are treated as groupchat.
 */
package com.bridano.xmpp;

import com.bridano.android.Debug;
import com.bridano.android.DiscoIdentity;
import com.bridano.android.DiscoItem;
import com.bridano.misc.Base64;
import com.bridano.misc.CommonTime;
import com.bridano.misc.FastXml;
import com.bridano.misc.FastXmlData;
import com.bridano.misc.SHA1;
import com.bridano.misc.Utf8Utils;
import com.bridano.misc.Utils;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * XMPP client engine: drives one FastXmppSocketConnection per connection, sends stanzas and raises
 * FastXmppListener callbacks. connect/register/readLoop block and run on a worker thread; the
 * send* methods may be called from any thread, never throw and return false when not connected.
 * Every FastXml handed to the listener is a FastXmlData copy.
 */
public class FastXmpp
{
  private static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
  private static final String NS_ROSTER = "jabber:iq:roster";
  private static final String NS_MUC = "http://jabber.org/protocol/muc";
  private static final String NS_MUC_ADMIN = "http://jabber.org/protocol/muc#admin";
  private static final String NS_MUC_OWNER = "http://jabber.org/protocol/muc#owner";
  private static final String NS_DISCO_INFO = "http://jabber.org/protocol/disco#info";
  private static final String NS_DISCO_ITEMS = "http://jabber.org/protocol/disco#items";
  /**
   * Entity-capabilities element added to every available presence that presenceBody builds.
   */
  private static final String CAPS = "<c xmlns='http://jabber.org/protocol/caps' node='http://bridano.com/caps' ver='1.0' ext='voice-v1'/>";
  /**
   * Indexed by status code; entries 0 and 1 are unused because unavailable and plain available
   * send no <show>.
   */
  private static final String[] SHOW = { "", "", "dnd", "away", "chat", "xa" };

  // pending request kinds, keyed by iq id in mPending
  private static final String VCARD = "vcard", VCARD_SET = "vcard_set", DISCO_INFO = "disco_info",
      DISCO_ITEMS = "disco_items", REGISTER = "register", REGISTER_SET = "register_set",
      COMMAND = "command", SEARCH = "search", MUC_ADMIN = "muc_admin", MUC_OWNER = "muc_owner";

  /**
   * Never null: a no-op listener stands in when none is set, so callbacks are invoked without
   * checks.
   */
  private volatile FastXmppListener mListener = new FastXmppNullListener();
  /**
   * The connection made by the latest openStream; readLoop, send and disconnect act on whichever
   * instance is current.
   */
  private volatile FastXmppSocketConnection mConn;
  /**
   * Set once binding succeeds in connect and cleared on failure, disconnect or the end of the
   * current readLoop; send checks it before writing.
   */
  private volatile boolean mConnected = false;
  /**
   * Set by disconnect so that failure paths raise onXmppErrorUserCancel instead of an error
   * callback; each openStream resets it.
   */
  private volatile boolean mCancelled = false;
  /**
   * Serialises stanza writes in put and the stream terminator in close across threads.
   */
  private final Object mLock = new Object();
  /**
   * iq id to {kind, target jid} for outstanding requests; an entry goes away when its reply
   * arrives or its send fails. It is a Hashtable because senders on any thread and the read thread
   * both touch it.
   */
  private final Hashtable<String, String[]> mPending = new Hashtable<String, String[]>();
  /**
   * Bare jid of each joined room mapped to the nick used there.
   */
  private final Hashtable<String, String> mRooms = new Hashtable<String, String>();
  /**
   * Counter behind nextId, guarded by this object's monitor.
   */
  private int mId = 0;

  private volatile String mJid = "";
  private volatile String mFullJid = "";
  private volatile int mStatus = 0;
  private volatile String mStatusText = "";
  private volatile String mAvatarHash = "";

  public FastXmpp()
  {
  }

  public void setListener(FastXmppListener l)
  {
    // Null resets to the no-op listener, keeping mListener non-null.
    mListener = (l == null) ? new FastXmppNullListener() : l;
  }

  // ------------------------------------------------------------------ connection

  /**
   * Opens, secures, authenticates and binds, then loads the roster. Returns 0 after onXmppReady;
   * non-zero after onXmppOpenConnectionFailed, onXmppAuthFailed, onXmppError or
   * onXmppErrorUserCancel.
   */
  public int connect(String domain, String username, String password, String resource, String host, String port, boolean useSSL, String commonName)
  {
    Debug.log("FastXmpp.connect domain=" + domain + ", host=" + host + ":" + port);
    // Provisional bare jid; after resource binding it is replaced by the one the server assigned.
    mJid = username + "@" + domain;
    mFullJid = "";
    // State left from a previous session is dropped before the new stream opens.
    mRooms.clear();
    mPending.clear();
    // notify=true raises onXmppOpenConnection once the socket is up; null means openStream has
    // already reported the failure.
    FastXmppSocketConnection c = openStream(domain, host, port, useSSL, commonName, true);
    if (c == null)
      return -1;

    // fail turns rc 1 into onXmppAuthFailed and any other non-zero code into onXmppError.
    int rc = auth(c, domain, username, password, resource);
    if (rc != 0)
      return fail(c, rc);

    String id;
    FastXml r;
    // Legacy jabber:iq:auth has already set mFullJid, so bind and session are done only after
    // SASL.
    if (mFullJid.length() == 0)
    {
      id = nextId();
      if (!put(c, "<iq type='set' id='" + id + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>"
          + FastXml.xmlEscape(resource) + "</resource></bind></iq>")
          || (r = waitIq(c, id)) == null || !r.attr("type").equals("result"))
        return fail(c, -1);
      // The jid comes from the bind result because the server chooses the final resource; e.g.
      // alice@host/phone yields mJid alice@host.
      mFullJid = r.child("bind").child("jid").text();
      mJid = trimJid(mFullJid);

      id = nextId();
      // Only an answer is awaited; an error reply to the session request still lets the login
      // continue.
      if (!put(c, "<iq type='set' id='" + id + "'><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>")
          || waitIq(c, id) == null)
        return fail(c, -1);
    }
    // From here send* calls go through, and onXmppConnect runs before the roster is requested.
    mConnected = true;
    mListener.onXmppConnect();

    id = nextId();
    if (!put(c, "<iq type='get' id='" + id + "'><query xmlns='" + NS_ROSTER + "'/></iq>")
        || (r = waitIq(c, id)) == null)
      return fail(c, -1);
    // The listener gets a copy of the reply's <query>; the reply type isn't checked.
    mListener.onXmppRoster(new FastXmlData(r.child("query")));
    mListener.onXmppReady();
    return 0;
  }

  /**
   * Pre-auth XEP-0077 registration (or the password-recovery variant) on a fresh connection.
   * form "" fetches the form, otherwise form (inner XML of the query) is submitted.
   */
  public int register(String domain, String host, String port, boolean useSSL, String commonName, String form, boolean passwordRecovery)
  {
    Debug.log("FastXmpp.register domain=" + domain + ", recovery=" + passwordRecovery);
    // notify=false: registration streams raise no onXmppOpenConnection and are never
    // authenticated.
    FastXmppSocketConnection c = openStream(domain, host, port, useSSL, commonName, false);
    if (c == null)
      return -1;

    String ns = passwordRecovery ? "urn:bridano:password-recovery" : "jabber:iq:register";
    // An empty form means fetch (type get with an empty query); otherwise form is inserted
    // unescaped as the query body.
    boolean get = form.length() == 0;
    String id = nextId();
    FastXml r = null;
    if (put(c, "<iq type='" + (get ? "get" : "set") + "' to='" + FastXml.xmlEscape(domain) + "' id='" + id
        + "'><query xmlns='" + ns + "'" + (get ? "/>" : ">" + form + "</query>") + "</iq>"))
      r = waitIq(c, id);
    if (r == null)
      return fail(c, -1);

    // The listener is read once so that whichever outcome applies goes to the same instance.
    FastXmppListener l = mListener;
    boolean ok = r.attr("type").equals("result");
    // Taken as a copy before the connection is closed, since the callbacks run only afterwards.
    FastXml q = new FastXmlData(r.child("query"));
    // Each register call uses its own short-lived stream, closed here before any callback fires.
    close(c);
    if (passwordRecovery)
    {
      // A fetch with a result delivers the form, a fetch with an error reports it, and for a
      // submit a result means success.
      if (get && ok) l.onXmppInbandPasswordRecoveryQuery(domain, q);
      else if (get) l.onXmppInbandPasswordRecoveryQueryError(domain, r);
      else if (ok) l.onXmppInbandPasswordRecoverySuccess(domain);
      else l.onXmppInbandPasswordRecoveryError(domain, r);
    }
    else
    {
      if (get && ok) l.onXmppInbandRegistrationQuery(domain, q);
      else if (get) l.onXmppInbandRegistrationError(domain, r);
      else if (ok) l.onXmppInbandRegistrationSuccess(domain);
      else l.onXmppInbandRegistrationError(domain, r);
    }
    // 0 even when the server answered with an error; only a lost stream gives -1.
    return 0;
  }

  /**
   * Reads and dispatches stanzas until the connection ends, then raises onXmppError(-1), or
   * onXmppErrorUserCancel() when disconnect() was called.
   */
  public void readLoop()
  {
    // Read once, so this loop keeps draining the connection it started with even if a later
    // connect replaces mConn.
    FastXmppSocketConnection c = mConn;
    if (c == null)
      return;
    FastXml x = new FastXml();
    // The same FastXml is reused for every stanza, so handlers copy whatever they pass on.
    while (c.read(x) == 0)
      dispatch(x);
    Debug.log("FastXmpp.readLoop end cancelled=" + mCancelled);
    // Only the loop of the current connection clears mConnected; a stale loop ending after a
    // reconnect leaves the new session connected.
    if (c == mConn)
      mConnected = false;
    c.cancel();
    c.close();
    if (mCancelled)
      mListener.onXmppErrorUserCancel();
    else
      mListener.onXmppError(-1);
  }

  public void disconnect()
  {
    Debug.log("FastXmpp.disconnect");
    // mCancelled is set first so that a blocked connect or readLoop reports user cancel when the
    // socket closes under it.
    mCancelled = true;
    mConnected = false;
    FastXmppSocketConnection c = mConn;
    if (c != null)
      close(c);
  }

  private FastXmppSocketConnection openStream(String domain, String host, String port, boolean useSSL, String commonName, boolean notify)
  {
    // Each new stream starts out uncancelled and unconnected.
    mCancelled = false;
    mConnected = false;
    FastXmppSocketConnection c = new FastXmppSocketConnection();
    // Published before open so that disconnect from another thread can cancel a connect that is
    // still blocking.
    mConn = c;
    int rc = c.open(domain, host, port, useSSL, commonName);
    if (rc == 0 && notify)
      mListener.onXmppOpenConnection();
    // STARTTLS runs only when TLS wasn't direct and the server's stream features offer it.
    if (rc == 0 && !useSSL && c.haveTlsSupport())
    {
      FastXml x = new FastXml();
      // A failed write or read, a reply other than <proceed>, or a failed handshake all leave rc
      // at -1.
      rc = -1;
      if (put(c, "<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>") && c.read(x) == 0
          && x.name().equals("proceed") && c.startSSL() == 0)
        rc = c.restartStream(domain);
    }
    if (rc == 0)
      return c;
    Debug.log("FastXmpp.openStream failed rc=" + rc);
    c.cancel();
    c.close();
    if (mCancelled)
      mListener.onXmppErrorUserCancel();
    else
      mListener.onXmppOpenConnectionFailed();
    return null;
  }

  // rc 1 = authentication failed, other = stream error
  private int fail(FastXmppSocketConnection c, int rc)
  {
    // Closes the stream and raises one callback: user cancel takes precedence, then auth failure
    // for rc 1, else onXmppError(rc); rc is returned so callers can return fail(...) directly.
    Debug.log("FastXmpp.fail rc=" + rc);
    mConnected = false;
    close(c);
    if (mCancelled)
      mListener.onXmppErrorUserCancel();
    else if (rc == 1)
      mListener.onXmppAuthFailed();
    else
      mListener.onXmppError(rc);
    return rc;
  }

  private void close(FastXmppSocketConnection c)
  {
    // The terminator is written under mLock so it can't split a stanza that another thread is
    // writing.
    synchronized (mLock)
    {
      c.sendTerminate();
    }
    c.cancel();
    c.close();
  }

  /**
   * SASL SCRAM-SHA-1 or PLAIN, or legacy jabber:iq:auth when neither is offered. Returns 0 when
   * authenticated (stream restarted), 1 when the server refused, another code on stream errors.
   */
  private int auth(FastXmppSocketConnection c, String domain, String user, String password, String resource)
  {
    try
    {
      FastXml x = new FastXml();
      int rc;
      // Preference order is SCRAM-SHA-1, then PLAIN, then legacy iq auth when neither is offered.
      if (c.authType("SCRAM-SHA-1"))
        rc = scram(c, user, password);
      else if (c.authType("PLAIN"))
      {
        // The PLAIN message is an empty authzid, the user and the password separated by NUL bytes,
        // UTF-8 encoded, then Base64.
        if (!put(c, "<auth xmlns='" + NS_SASL + "' mechanism='PLAIN'>"
            + b64(Utf8Utils.utf8FromStr("\0" + user + "\0" + password)) + "</auth>") || c.read(x) != 0)
          return -1;
        // Any reply other than <success>, such as <failure>, counts as refused (1).
        rc = x.name().equals("success") ? 0 : 1;
      }
      else
      {
        String id = nextId();
        // The legacy digest is the hex SHA-1 of the stream id followed by the password: stream id
        // abc and password pw hash the UTF-8 bytes of "abcpw".
        if (!put(c, "<iq type='set' id='" + id + "'><query xmlns='jabber:iq:auth'><username>" + FastXml.xmlEscape(user)
            + "</username><digest>" + SHA1.encode(Utf8Utils.utf8FromStr(c.sid() + password))
            + "</digest><resource>" + FastXml.xmlEscape(resource) + "</resource></query></iq>")
            || (x = waitIq(c, id)) == null)
          return -1;
        if (!x.attr("type").equals("result"))
          return 1;
        // iq auth binds the resource itself, so mFullJid is set here and connect skips bind.
        mFullJid = mJid + "/" + resource;
        return 0;
      }
      // After SASL success the stream must be restarted before binding, and restartStream's code
      // becomes the result.
      return rc == 0 ? c.restartStream(domain) : rc;
    }
    catch (Throwable e)
    {
      Debug.log("FastXmpp.auth ERROR e=" + e);
      // Any exception, e.g. a malformed challenge or a non-numeric iteration count, is reported as
      // refused authentication.
      return 1;
    }
  }

  private int scram(FastXmppSocketConnection c, String user, String password) throws Exception
  {
    // 18 random bytes give a 24-character Base64 client nonce.
    byte[] rnd = new byte[18];
    new SecureRandom().nextBytes(rnd);
    String cnonce = b64(rnd);
    // '=' is escaped before ',' because the ',' escape contains '='; e.g. a,b becomes a=2Cb, while
    // the reverse order would give a=3D2Cb.
    String first = "n=" + user.replace("=", "=3D").replace(",", "=2C") + ",r=" + cnonce;
    FastXml x = new FastXml();
    // The client-first message is the gs2 header "n,," (no channel binding, no authzid) followed
    // by first.
    if (!put(c, "<auth xmlns='" + NS_SASL + "' mechanism='SCRAM-SHA-1'>" + b64(Utf8Utils.utf8FromStr("n,," + first)) + "</auth>")
        || c.read(x) != 0)
      return -1;
    if (!x.name().equals("challenge"))
      return 1;
    // The server-first message carries r (nonce), s (Base64 salt) and i (iteration count).
    String server = Utf8Utils.strFromUtf8(Base64.decode(x.text()));
    String nonce = scramAttr(server, "r");
    // The server nonce must begin with ours; otherwise the exchange is treated as refused.
    if (!nonce.startsWith(cnonce))
      return 1;

    // SaltedPassword = Hi(password, salt, i), the PBKDF2 loop with HMAC-SHA-1
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(Utf8Utils.utf8FromStr(password), "HmacSHA1"));
    mac.update(Base64.decode(scramAttr(server, "s")));
    // U1 = HMAC(password, salt followed by the 4-byte integer 1).
    byte[] u = mac.doFinal(new byte[] { 0, 0, 0, 1 });
    byte[] salted = u.clone();
    // Runs i-1 more rounds, each Uk = HMAC(password, Uk-1) XORed into salted, so i=4096 gives 4095
    // rounds; doFinal keeps the password key, so mac can be reused.
    for (int i = Integer.parseInt(scramAttr(server, "i")); i > 1; i--)
    {
      u = mac.doFinal(u);
      for (int j = 0; j < salted.length; j++)
        salted[j] ^= u[j];
    }

    // c=biws is the Base64 of "n,," echoing the gs2 header, and r carries the server's full nonce.
    String fin = "c=biws,r=" + nonce;
    // AuthMessage = client-first-bare, server-first and client-final without the proof, joined by
    // commas.
    String authMessage = first + "," + server + "," + fin;
    // hmac re-keys mac, so from here on it no longer holds the password key.
    byte[] clientKey = hmac(mac, salted, "Client Key");
    // StoredKey = SHA-1(ClientKey); ClientSignature = HMAC(StoredKey, AuthMessage).
    byte[] sig = hmac(mac, MessageDigest.getInstance("SHA-1").digest(clientKey), authMessage);
    // ClientProof = ClientKey XOR ClientSignature, computed in place.
    for (int j = 0; j < clientKey.length; j++)
      clientKey[j] ^= sig[j];
    // Expected server-final: v= Base64(HMAC(ServerKey, AuthMessage)) with ServerKey = HMAC(salted,
    // "Server Key").
    String verifier = "v=" + b64(hmac(mac, hmac(mac, salted, "Server Key"), authMessage));

    if (!put(c, "<response xmlns='" + NS_SASL + "'>" + b64(Utf8Utils.utf8FromStr(fin + ",p=" + b64(clientKey))) + "</response>")
        || c.read(x) != 0)
      return -1;
    String v = "";
    // The verifier may come in a further challenge, answered by an empty response, or as the text
    // of <success>.
    if (x.name().equals("challenge"))
    {
      v = Utf8Utils.strFromUtf8(Base64.decode(x.text()));
      if (!put(c, "<response xmlns='" + NS_SASL + "'/>") || c.read(x) != 0)
        return -1;
    }
    if (!x.name().equals("success"))
      return 1;
    if (v.length() == 0)
      v = Utf8Utils.strFromUtf8(Base64.decode(x.text()));
    // Success with a non-matching verifier still counts as refused, so the server must prove it
    // knows the password as well.
    return v.equals(verifier) ? 0 : 1;
  }

  private static byte[] hmac(Mac mac, byte[] key, String data) throws Exception
  {
    mac.init(new SecretKeySpec(key, "HmacSHA1"));
    return mac.doFinal(Utf8Utils.utf8FromStr(data));
  }

  private static String scramAttr(String msg, String name)
  {
    // Exact "name=" prefix match over comma-separated attributes; the first match wins and ""
    // means absent.
    for (String a : msg.split(","))
      if (a.startsWith(name + "="))
        return a.substring(name.length() + 1);
    return "";
  }

  private static String b64(byte[] data)
  {
    return new String(Base64.encode(data));
  }

  // Reads until the iq with this id arrives (returned as a copy); other stanzas are dispatched.
  // Returns null when the stream ends.
  private FastXml waitIq(FastXmppSocketConnection c, String id)
  {
    FastXml x = new FastXml();
    while (c.read(x) == 0)
    {
      // Only an iq with this id ends the wait; everything else, iqs with other ids included, goes
      // through dispatch so nothing is lost meanwhile.
      if (x.name().equals("iq") && x.attr("id").equals(id))
        return new FastXmlData(x);
      dispatch(x);
    }
    return null;
  }

  // ------------------------------------------------------------------ writing

  private boolean put(FastXmppSocketConnection c, String data)
  {
    // mLock keeps each stanza string whole on the wire when several threads send at once.
    synchronized (mLock)
    {
      try
      {
        // write reports success as 0; anything it throws becomes false.
        return c.write(data) == 0;
      }
      catch (Throwable e)
      {
        Debug.log("FastXmpp.put ERROR e=" + e);
        return false;
      }
    }
  }

  private boolean send(String data)
  {
    FastXmppSocketConnection c = mConn;
    // Nothing is written while not connected; mConn is read once so a concurrent reconnect can't
    // swap it mid-call.
    return mConnected && c != null && put(c, data);
  }

  private synchronized String nextId()
  {
    // Ids run fx1, fx2, ... per instance; synchronized so concurrent senders never get the same
    // id.
    return "fx" + (++mId);
  }

  private static String toAttr(String jid)
  {
    // An empty jid omits the attribute, which addresses the stanza to the own account.
    return jid.length() > 0 ? " to='" + FastXml.xmlEscape(jid) + "'" : "";
  }

  // Sends an iq; a non-null kind records the id so the reply is routed by onIqReply.
  private boolean sendIq(String type, String to, String attrs, String inner, String kind)
  {
    String id = nextId();
    // The entry is stored before sending so a fast reply can't arrive before it exists.
    if (kind != null)
      mPending.put(id, new String[] { kind, to });
    boolean ok = send("<iq type='" + type + "'" + toAttr(to) + " id='" + id + "'" + attrs + ">" + inner + "</iq>");
    // A failed send removes the entry so mPending doesn't keep an id that will never be answered.
    if (!ok && kind != null)
      mPending.remove(id);
    return ok;
  }

  public boolean sendIqSet(String to, String innerXml)
  {
    return sendIq("set", to, "", innerXml, null);
  }

  public boolean sendIqResult(String to, String id, String innerXml)
  {
    // The request's id is escaped and echoed so the requester can match the reply; innerXml goes
    // in unescaped.
    return send("<iq type='result'" + toAttr(to) + " id='" + FastXml.xmlEscape(id) + "'>" + innerXml + "</iq>");
  }

  // ------------------------------------------------------------------ own state

  public String jid()
  {
    return mJid;
  }

  public String fullJid()
  {
    return mFullJid;
  }

  public int getStatus()
  {
    return mStatus;
  }

  public String getStatusText()
  {
    return mStatusText;
  }

  public String getAvatarHash()
  {
    return mAvatarHash;
  }

  /**
   * Stores the own avatar hash ("" = none) and re-sends the current presence carrying it.
   */
  public void setAvatarHash(String hash)
  {
    mAvatarHash = hash;
    // Re-sent only while status isn't 0 (unavailable or never set), so contacts learn the new
    // photo hash.
    if (mStatus != 0)
      sendPresence(mStatus, mStatusText);
  }

  // ------------------------------------------------------------------ presence

  private String presenceBody()
  {
    int status = mStatus;
    // Statuses 2 to 5 map through SHOW; status 1 (available) sends no <show>.
    String s = (status >= 2 && status <= 5) ? "<show>" + SHOW[status] + "</show>" : "";
    if (mStatusText.length() > 0)
      s += "<status>" + FastXml.xmlEscape(mStatusText) + "</status>";
    // Unavailable presence carries only show and status, without priority, caps or photo.
    if (status == 0)
      return s;
    // The hash goes in unescaped; "" leaves <photo></photo> empty, which tells contacts there is
    // no avatar.
    return s + "<priority>10</priority>" + CAPS
        + "<x xmlns='vcard-temp:x:update'><photo>" + mAvatarHash + "</photo></x>";
  }

  /**
   * status: 0 unavailable, 1 available, 2 dnd, 3 away, 4 chat, 5 xa.
   */
  public boolean sendPresence(int status, String text)
  {
    // Stored even when not connected, so later MUC joins and avatar updates reuse it.
    mStatus = status;
    mStatusText = (text == null) ? "" : text;
    // sendPresence(3, "lunch") sends <presence> with <show>away</show>, <status>lunch</status>,
    // priority 10, caps and photo.
    return send("<presence" + (status == 0 ? " type='unavailable'>" : ">") + presenceBody() + "</presence>");
  }

  public boolean sendMucPresence(String room, String nick, String password)
  {
    // An empty nick falls back to the local part of the own jid, so alice@host joins as alice.
    if (nick.length() == 0)
      nick = Utils.getUsername(mJid);
    // Recording the room makes later presences and errors from it count as groupchat.
    mRooms.put(room, nick);
    return send("<presence to='" + FastXml.xmlEscape(room + "/" + nick) + "'><x xmlns='" + NS_MUC + "'>"
        + (password.length() > 0 ? "<password>" + FastXml.xmlEscape(password) + "</password>" : "")
        + "</x>" + presenceBody() + "</presence>");
  }

  public boolean sendMucPresence(String room, String nick)
  {
    // Without the MUC <x> this only updates presence in an already joined room, and mRooms is left
    // alone.
    return send("<presence to='" + FastXml.xmlEscape(room + "/" + nick) + "'>" + presenceBody() + "</presence>");
  }

  public boolean sendMucPresenceUnavailable(String room, String nick)
  {
    mRooms.remove(room);
    return send("<presence to='" + FastXml.xmlEscape(room + "/" + nick) + "' type='unavailable'/>");
  }

  public boolean sendSubscribe(String jid, String name)
  {
    String bare = trimJid(jid);
    // The roster add goes first; the subscribe is sent whatever its outcome, and true means both
    // were written.
    boolean ok = sendIq("set", "", "", "<query xmlns='" + NS_ROSTER + "'><item jid='" + FastXml.xmlEscape(bare) + "'"
        + (name.length() > 0 ? " name='" + FastXml.xmlEscape(name) + "'" : "") + "/></query>", null);
    return send("<presence to='" + FastXml.xmlEscape(bare) + "' type='subscribe'/>") && ok;
  }

  public boolean sendSubscribed(String jid)
  {
    String to = FastXml.xmlEscape(trimJid(jid));
    // Approving also asks for the contact's presence in return, in a single write.
    return send("<presence to='" + to + "' type='subscribed'/><presence to='" + to + "' type='subscribe'/>");
  }

  public boolean sendUnsubscribed(String jid)
  {
    return send("<presence to='" + FastXml.xmlEscape(trimJid(jid)) + "' type='unsubscribed'/>");
  }

  public boolean sendDelete(String jid)
  {
    return sendIq("set", "", "", "<query xmlns='" + NS_ROSTER + "'><item jid='" + FastXml.xmlEscape(trimJid(jid))
        + "' subscription='remove'/></query>", null);
  }

  public boolean sendRename(String jid, String name, String group)
  {
    return sendIq("set", "", "", "<query xmlns='" + NS_ROSTER + "'><item jid='" + FastXml.xmlEscape(trimJid(jid))
        + "' name='" + FastXml.xmlEscape(name) + "'>"
        + (group != null && group.length() > 0 ? "<group>" + FastXml.xmlEscape(group) + "</group>" : "")
        + "</item></query>", null);
  }

  // ------------------------------------------------------------------ messages

  private boolean message(String to, String type, String inner)
  {
    return send("<message to='" + FastXml.xmlEscape(to) + "' type='" + type + "'>" + inner + "</message>");
  }

  public boolean sendMessage(String fulljid, String text)
  {
    return message(fulljid, "chat", "<body>" + FastXml.xmlEscape(text) + "</body>");
  }

  public boolean sendTelnoBexMessage(String fjid, String text)
  {
    return sendMessage(fjid, text);
  }

  public boolean sendGroupMessage(String room, String text)
  {
    return message(room, "groupchat", "<body>" + FastXml.xmlEscape(text) + "</body>");
  }

  public boolean sendSubject(String room, String text)
  {
    return message(room, "groupchat", "<subject>" + FastXml.xmlEscape(text) + "</subject>");
  }

  // ------------------------------------------------------------------ groupchat admin

  private boolean sendMucAdmin(String room, String items)
  {
    return sendIq("set", room, "", "<query xmlns='" + NS_MUC_ADMIN + "'>" + items + "</query>", null);
  }

  private static String itemEnd(String reason)
  {
    // A reason turns the self-closing item into one with a <reason> child.
    return reason.length() > 0 ? "><reason>" + FastXml.xmlEscape(reason) + "</reason></item>" : "/>";
  }

  public boolean sendRole(String occupantFullJid, int role, String reason)
  {
    // The room is the bare part and the nick the resource: room@conf/bob addresses room@conf with
    // nick bob.
    return sendMucAdmin(trimJid(occupantFullJid), "<item nick='" + FastXml.xmlEscape(Utils.getResource(occupantFullJid))
        + "' role='" + getTextFromRole(role) + "'" + itemEnd(reason));
  }

  public boolean sendAffiliation(String occupantFullJid, String realJid, int aff, String reason)
  {
    // With a real jid the affiliation targets that account; otherwise it targets the occupant's
    // nick.
    String who = (realJid == null || realJid.length() == 0)
        ? "nick='" + FastXml.xmlEscape(Utils.getResource(occupantFullJid)) + "'"
        : "jid='" + FastXml.xmlEscape(trimJid(realJid)) + "'";
    return sendMucAdmin(trimJid(occupantFullJid), "<item affiliation='" + getTextFromAffiliation(aff) + "' " + who + itemEnd(reason));
  }

  public boolean sendAffiliationListRequest(String room, int aff)
  {
    return sendIq("get", room, "", "<query xmlns='" + NS_MUC_ADMIN + "'><item affiliation='"
        + getTextFromAffiliation(aff) + "'/></query>", MUC_ADMIN);
  }

  public boolean sendMucAffiliationListUpdate(String room, String jid, int aff)
  {
    return sendMucAdmin(room, "<item affiliation='" + getTextFromAffiliation(aff) + "' jid='" + FastXml.xmlEscape(jid) + "'/>");
  }

  public boolean sendMucAffiliationListUpdate(String room, List<String> jids, int aff)
  {
    // one iq per jid: some servers apply only the first item of a muc#admin set
    boolean ok = true;
    // Every jid is tried; putting && ok after the call keeps a failure from skipping the rest.
    for (String jid : jids)
      ok = sendMucAffiliationListUpdate(room, jid, aff) && ok;
    return ok;
  }

  public boolean sendRoomConfigurationRequest(String room, String lang)
  {
    // xml:lang asks for the form in that language; the reply is routed as MUC_OWNER.
    return sendIq("get", room, " xml:lang='" + FastXml.xmlEscape(lang) + "'", "<query xmlns='" + NS_MUC_OWNER + "'/>", MUC_OWNER);
  }

  public boolean sendRoomConfiguration(String room, String dataFormXml)
  {
    return sendIq("set", room, "", "<query xmlns='" + NS_MUC_OWNER + "'>" + dataFormXml + "</query>", null);
  }

  // ------------------------------------------------------------------ vCard, disco, register, commands, search

  public boolean sendVCardRequest()
  {
    return sendVCardRequest("");
  }

  public boolean sendVCardRequest(String jid)
  {
    // An empty jid requests the own vCard, since the to attribute is omitted.
    return sendIq("get", jid, "", "<vCard xmlns='vcard-temp'/>", VCARD);
  }

  public boolean sendVCardUpdate(String vcardXml)
  {
    return sendIq("set", "", "", vcardXml, VCARD_SET);
  }

  private static String node(String node)
  {
    // A null or empty node leaves the attribute out.
    return node != null && node.length() > 0 ? " node='" + FastXml.xmlEscape(node) + "'" : "";
  }

  public boolean sendDiscoInfoRequest(String jid, String node)
  {
    return sendIq("get", jid, "", "<query xmlns='" + NS_DISCO_INFO + "'" + node(node) + "/>", DISCO_INFO);
  }

  public boolean sendDiscoItemsRequest(String jid, String node)
  {
    return sendIq("get", jid, "", "<query xmlns='" + NS_DISCO_ITEMS + "'" + node(node) + "/>", DISCO_ITEMS);
  }

  public boolean sendRegisterRequest(String jid)
  {
    return sendIq("get", jid, "", "<query xmlns='jabber:iq:register'/>", REGISTER);
  }

  public boolean sendRegisterSubmit(String jid, String form)
  {
    return sendIq("set", jid, "", "<query xmlns='jabber:iq:register'>" + form + "</query>", REGISTER_SET);
  }

  public boolean sendExecuteCommandRequest(String jid, String node, String action, String sessionId, String form)
  {
    // action and sessionid are added only when non-empty; form goes in unescaped.
    return sendIq("set", jid, "", "<command xmlns='http://jabber.org/protocol/commands'" + node(node)
        + (action.length() > 0 ? " action='" + FastXml.xmlEscape(action) + "'" : "")
        + (sessionId.length() > 0 ? " sessionid='" + FastXml.xmlEscape(sessionId) + "'" : "")
        + ">" + form + "</command>", COMMAND);
  }

  public boolean sendSearchRequest(String jid)
  {
    return sendIq("get", jid, "", "<query xmlns='jabber:iq:search'/>", SEARCH);
  }

  // ------------------------------------------------------------------ incoming

  private void dispatch(FastXml x)
  {
    String name = x.name();
    if (name.equals("message"))
      onMessage(x);
    else if (name.equals("presence"))
      onPresence(x);
    else if (name.equals("iq"))
      onIq(x);
    else
      Debug.log("FastXmpp.dispatch ignored " + name);
  }

  private void onMessage(FastXml x)
  {
    FastXmppListener l = mListener;
    String from = x.attr("from");
    String type = x.attr("type");
    if (type.equals("error"))
    {
      FastXml e = x.child("error");
      // The room test uses the bare part of from, so an error from room@conf/nick counts as
      // groupchat.
      if (mRooms.containsKey(trimJid(from)))
        l.onXmppGroupChatError(from, e.attr("code"), errorText(e));
      else
        l.onXmppErrorMessage(from, e.attr("code"), errorText(e));
      return;
    }
    FastXml body = x.child("body");
    FastXml subject = x.child("subject");
    if (type.equals("groupchat"))
    {
      // An absent child has an empty name; a groupchat with neither body nor subject is dropped.
      if (body.name().length() > 0 || subject.name().length() > 0)
        l.onXmppGroupMessage(from, body.text(), delayStamp(x), subject.text());
      return;
    }
    // Body-less messages are handled only as chat states: composing starts the typing indicator,
    // paused or active ends it, anything else is ignored.
    if (body.name().length() == 0)
    {
      if (find(x, "composing", "http://jabber.org/protocol/chatstates").name().length() > 0)
        l.onXmppComposeMessageStart(from);
      else if (find(x, "paused", "http://jabber.org/protocol/chatstates").name().length() > 0
          || find(x, "active", "http://jabber.org/protocol/chatstates").name().length() > 0)
        l.onXmppComposeMessageStop(from);
      return;
    }
    // Messages from the gateway domains get their own callback, text first.
    if (isGateway(from))
      l.onXmppTelnoBexMessage(body.text(), from);
    else
      l.onXmppMessage(from, body.text());
  }

  private void onPresence(FastXml x)
  {
    FastXmppListener l = mListener;
    String from = x.attr("from");
    String type = x.attr("type");
    // Groupchat when the sender's bare jid is a joined room or the stanza carries a muc#user
    // extension; outside rooms, subscribe gets its own callback and every other type goes to
    // onXmppPresence.
    if (mRooms.containsKey(trimJid(from))
        || find(x, "x", "http://jabber.org/protocol/muc#user").name().length() > 0)
    {
      if (type.equals("error"))
      {
        FastXml e = x.child("error");
        l.onXmppGroupChatError(from, e.attr("code"), errorText(e));
      }
      else
        l.onXmppGroupChatPresence(new FastXmlData(x));
    }
    else if (type.equals("subscribe"))
      l.onXmppSubscribe(from);
    else
      l.onXmppPresence(new FastXmlData(x));
  }

  private void onIq(FastXml x)
  {
    FastXmppListener l = mListener;
    String from = x.attr("from");
    String id = x.attr("id");
    String type = x.attr("type");
    // Replies are never answered; they are matched against mPending.
    if (type.equals("result") || type.equals("error"))
    {
      onIqReply(x, from, id, type.equals("result"));
      return;
    }
    FastXml q = new FastXml();
    x.reset();
    // The first child's xmlns identifies the request; reset before and after so later child
    // lookups start from the first child again.
    x.nextChild(q);
    x.reset();
    String ns = q.attr("xmlns");
    boolean get = type.equals("get");
    // disco#info, version and last requests pass from and id so the listener can reply with
    // sendIqResult; ping is answered here with an empty result, and any other get or set gets
    // service-unavailable.
    if (get && ns.equals(NS_DISCO_INFO))
      l.onXmppDiscoInfoRequest(from, id);
    else if (get && ns.equals("jabber:iq:version"))
      l.onXmppIqVersion(from, id);
    else if (get && ns.equals("jabber:iq:last"))
      l.onXmppIqLast(from, id);
    else if (get && ns.equals("urn:xmpp:ping"))
      sendIqResult(from, id, "");
    else if (type.equals("set") && ns.equals("http://www.google.com/session"))
      l.onXmppSession(new FastXmlData(x));
    else if (type.equals("set") && ns.equals(NS_ROSTER))
    {
      // Roster push: the listener gets the changed items and the server gets an empty result.
      l.onXmppRoster(new FastXmlData(q));
      sendIqResult(from, id, "");
    }
    else
      send("<iq type='error'" + toAttr(from) + " id='" + FastXml.xmlEscape(id) + "'><error type='cancel'>"
          + "<service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
  }

  private void onIqReply(FastXml x, String from, String id, boolean ok)
  {
    // remove makes each reply handled once; ids never recorded, such as plain sets, are ignored.
    String[] p = mPending.remove(id);
    if (p == null)
      return;
    FastXmppListener l = mListener;
    String kind = p[0];
    // Falls back to the recorded target when the reply has no from, as with requests sent to the
    // own account.
    String fjid = from.length() > 0 ? from : p[1];
    FastXml stanza = new FastXmlData(x);
    if (kind.equals(VCARD))
    {
      FastXml v = x.child("vCard");
      // XEP-0054: no vCard yet is an empty vCard or item-not-found (Prosody); both are an empty card
      if (ok || x.child("error").child("item-not-found").name().length() > 0)
        l.onXmppVCard(fjid, new FastXmlData(v.name().length() > 0 ? v.toString() : "<vCard xmlns='vcard-temp'/>"));
      else l.onXmppVCardError(fjid, stanza);
    }
    else if (kind.equals(VCARD_SET))
    {
      // Successful vCard updates raise nothing; only errors are reported.
      if (!ok) l.onXmppVCardUpdateError(fjid, stanza);
    }
    else if (kind.equals(DISCO_INFO))
    {
      ArrayList<DiscoIdentity> ids = new ArrayList<DiscoIdentity>();
      ArrayList<String> features = new ArrayList<String>();
      FastXml q = x.child("query"), c = new FastXml();
      // Identities and features are collected even on error but reach only the success callback.
      while (q.nextChild(c))
      {
        if (c.name().equals("identity"))
          ids.add(new DiscoIdentity(c.attr("category"), c.attr("type"), c.attr("name")));
        else if (c.name().equals("feature"))
          features.add(c.attr("var"));
      }
      if (ok) l.onXmppDiscoInfo(fjid, ids, features);
      else l.onXmppDiscoInfoError(fjid, stanza);
    }
    else if (kind.equals(DISCO_ITEMS))
    {
      ArrayList<DiscoItem> items = new ArrayList<DiscoItem>();
      FastXml q = x.child("query"), c = new FastXml();
      while (q.nextChild(c))
        if (c.name().equals("item"))
          items.add(new DiscoItem(c.attr("jid"), c.attr("name"), c.attr("node")));
      if (ok) l.onXmppDiscoItems(fjid, items);
      else l.onXmppDiscoItemsError(fjid, stanza);
    }
    else if (kind.equals(REGISTER))
    {
      // Register, command and search results hand over a copy of their payload child; errors get
      // the whole stanza.
      if (ok) l.onXmppRegisterForm(fjid, new FastXmlData(x.child("query")));
      else l.onXmppRegisterFormError(fjid, stanza);
    }
    else if (kind.equals(REGISTER_SET))
    {
      if (ok) l.onXmppRegisterSubmitOk(fjid);
      else l.onXmppRegisterSubmitError(fjid, stanza);
    }
    else if (kind.equals(COMMAND))
    {
      if (ok) l.onXmppExecuteCommandResult(fjid, new FastXmlData(x.child("command")));
      else l.onXmppExecuteCommandError(fjid, stanza);
    }
    else if (kind.equals(SEARCH))
    {
      if (ok) l.onXmppSearchForm(fjid, new FastXmlData(x.child("query")));
      else l.onXmppSearchFormError(fjid, stanza);
    }
    else if (kind.equals(MUC_ADMIN) || kind.equals(MUC_OWNER))
    {
      FastXml e = x.child("error");
      // Both MUC kinds report errors through onXmppGroupChatError; a muc#owner result passes the
      // iq id and the whole stanza.
      if (!ok) l.onXmppGroupChatError(fjid, e.attr("code"), errorText(e));
      else if (kind.equals(MUC_ADMIN)) l.onXmppMucList(fjid, new FastXmlData(x.child("query")));
      else l.onXmppRoomConfiguration(id, stanza);
    }
  }

  // The child with this name and exactly this xmlns, or an empty FastXml.
  private static FastXml find(FastXml x, String name, String ns)
  {
    // Scans the direct children in order and resets the cursor on every exit so callers can
    // iterate again.
    FastXml c = new FastXml();
    x.reset();
    while (x.nextChild(c))
    {
      if (c.name().equals(name) && c.attr("xmlns").equals(ns))
      {
        x.reset();
        return c;
      }
    }
    x.reset();
    return new FastXml();
  }

  // <text>, else the defined-condition name, else the legacy text of <error>
  private static String errorText(FastXml e)
  {
    // Prefers the readable <text>, then the first condition element's name (e.g. item-not-found),
    // then the legacy text inside <error>.
    String t = e.child("text").text();
    if (t.length() > 0)
      return t;
    FastXml c = new FastXml();
    e.reset();
    while (e.nextChild(c))
      if (!c.name().equals("text"))
        return c.name();
    return e.text();
  }

  // jabber:x:delay stamp as is, or the XEP-0203 stamp converted to CommonTime's yyyyMMdd'T'HH:mm:ss
  // UTC format; "" when live.
  private static String delayStamp(FastXml x)
  {
    // A jabber:x:delay stamp is returned unchanged; only XEP-0203 stamps are converted.
    String s = find(x, "x", "jabber:x:delay").attr("stamp");
    if (s.length() > 0)
      return s;
    s = find(x, "delay", "urn:xmpp:delay").attr("stamp");
    // Fewer than the 19 characters of yyyy-MM-ddTHH:mm:ss, including no delay at all, means a live
    // message.
    if (s.length() < 19)
      return "";
    try
    {
      SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      f.setTimeZone(TimeZone.getTimeZone("UTC"));
      long t = f.parse(s.substring(0, 19)).getTime();
      // Looks for a zone offset after the seconds; Z, or fractions without an offset, leave t as
      // parsed UTC.
      int i = Math.max(s.indexOf('+', 19), s.indexOf('-', 19));
      // Local time is UTC plus the offset, so it is subtracted: 2002-09-10T23:08:25-07:00 gives
      // 420 minutes, t grows by 7 h, i.e. 06:08:25 UTC next day.
      if (i > 0 && s.length() >= i + 6)
        t -= (s.charAt(i) == '-' ? -60000L : 60000L)
            * (Integer.parseInt(s.substring(i + 1, i + 3)) * 60 + Integer.parseInt(s.substring(i + 4, i + 6)));
      return new CommonTime(t).utcStamp();
    }
    catch (Throwable e)
    {
      // Any parse failure is treated as a live message.
      return "";
    }
  }

  private static String domain(String jid)
  {
    String b = trimJid(jid);
    // With no '@', indexOf gives -1 and +1 makes 0, so a server jid is its own lowercased domain.
    return b.substring(b.indexOf('@') + 1).toLowerCase();
  }

  private static boolean isGateway(String jid)
  {
    String d = domain(jid);
    return d.equals("telnobex.com") || d.equals("gateway.example");
  }

  // ------------------------------------------------------------------ static helpers

  public static String trimJid(String fjid)
  {
    // null gives "".
    if (fjid == null)
      return "";
    int i = fjid.indexOf('/');
    return i < 0 ? fjid : fjid.substring(0, i);
  }

  public static String createName(String jid)
  {
    String b = trimJid(jid);
    int i = b.indexOf('@');
    // i > 0 keeps the whole bare jid when there is no '@' or it comes first.
    return i > 0 ? b.substring(0, i) : b;
  }

  /**
   * Contact.type: 6 Talk (gmail), 7 Bridano, 8 phone (gateway), 0 other Jabber.
   */
  public static int getContactType(String jid)
  {
    // Domains are compared lowercased; Google domains are checked before bridano.com and the
    // gateway domains.
    String d = domain(jid);
    if (d.equals("gmail.com") || d.equals("googlemail.com"))
      return 6;
    if (d.equals("bridano.com"))
      return 7;
    if (isGateway(jid))
      return 8;
    return 0;
  }

  public static String getTextFromRole(int role)
  {
    // Unknown codes fall back to none.
    switch (role)
    {
      case 1: return "visitor";
      case 2: return "participant";
      case 3: return "moderator";
      default: return "none";
    }
  }

  public static String getTextFromAffiliation(int aff)
  {
    // Codes outside 1 to 4 fall back to none.
    switch (aff)
    {
      case 1: return "outcast";
      case 2: return "member";
      case 3: return "admin";
      case 4: return "owner";
      default: return "none";
    }
  }

  public static String getTextFromSubscription(int sub)
  {
    // Codes outside 1 to 3 fall back to none.
    switch (sub)
    {
      case 1: return "to";
      case 2: return "from";
      case 3: return "both";
      default: return "none";
    }
  }
}
