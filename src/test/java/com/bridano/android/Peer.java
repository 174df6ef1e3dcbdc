package com.bridano.android;

import com.bridano.misc.FastXml;
import com.bridano.xmpp.FastXmpp;
import com.bridano.xmpp.FastXmppNullListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A second user on the local server for the tests, signed in with the app's own XMPP engine on a
 * thread of its own. It records what reaches it as lines such as "message bob@localhost/x: hi".
 */
public class Peer extends FastXmppNullListener {
	public final FastXmpp xmpp = new FastXmpp();
	public final List<String> seen = new CopyOnWriteArrayList<>();
	private final Thread reader;

	public Peer(String user, String domain) throws InterruptedException {
		this(user, domain, "secret");
	}

	public Peer(String user, String domain, String password) throws InterruptedException {
		xmpp.setListener(this);
		int[] rc = {-2};
		reader = new Thread(() -> {
			rc[0] = xmpp.connect(domain, user, password, "peer", "127.0.0.1", "5222", false, domain);
			synchronized (rc) { rc.notifyAll(); }
			if (rc[0] == 0) xmpp.readLoop();
		});
		reader.setDaemon(true);
		synchronized (rc) {
			reader.start();
			rc.wait(15000);
		}
		if (rc[0] != 0) throw new IllegalStateException("peer " + user + "@" + domain + " could not sign in: " + rc[0]);
		xmpp.sendPresence(1, "");
	}

	/** Waits until a recorded line contains the text. */
	public boolean saw(String text, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			for (String s : seen) if (s.contains(text)) return true;
			Thread.sleep(20);
		}
		return false;
	}

	public void close() {
		xmpp.disconnect();
	}

	@Override public void onXmppMessage(String fjid, String msg) { seen.add("message " + fjid + ": " + msg); }
	@Override public void onXmppSubscribe(String fjid) { seen.add("subscribe " + fjid); }
	@Override public void onXmppPresence(FastXml x) { seen.add("presence " + x.toString()); }
	@Override public void onXmppRoster(FastXml x) { seen.add("roster " + x.toString()); }
	@Override public void onXmppGroupMessage(String fjid, String msg, String tstamp, String subject) { seen.add("group " + fjid + ": " + msg + " subject=" + subject); }
	@Override public void onXmppGroupChatPresence(FastXml x) { seen.add("mucpresence " + x.toString()); }
	@Override public void onXmppGroupChatError(String fjid, String code, String descr) { seen.add("mucerror " + fjid + " " + code + " " + descr); }
	@Override public void onXmppVCard(String fjid, FastXml x) { seen.add("vcard " + fjid + " " + x.toString()); }
	@Override public void onXmppTelnoBexMessage(String msg, String fjid) { seen.add("gateway " + fjid + ": " + msg); }
	@Override public void onXmppDiscoInfo(String fjid, java.util.ArrayList<DiscoIdentity> ids, java.util.ArrayList<String> features) { seen.add("discoinfo " + fjid + " " + features); }
}
