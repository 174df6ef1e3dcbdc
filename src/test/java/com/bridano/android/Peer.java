package com.bridano.android;

import static org.junit.Assert.assertTrue;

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
	public final String jid;
	private final Thread reader;

	public Peer(String user, String domain) throws InterruptedException {
		this(user, domain, "secret");
	}

	public Peer(String user, String domain, String password) throws InterruptedException {
		jid = user + "@" + domain;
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
		return saw(millis, text);
	}

	/** Waits until one recorded line contains all the texts, such as attributes, which the server writes in any order. */
	public boolean saw(long millis, String... texts) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			for (String s : seen) if (containsAll(s, texts)) return true;
			Thread.sleep(20);
		}
		return false;
	}

	static boolean containsAll(String line, String... texts) {
		for (String t : texts) if (!line.contains(t)) return false;
		return true;
	}

	/** Returns once the server has handled what this user sent before. */
	public void sync() throws InterruptedException {
		String mark = "sync" + System.nanoTime();
		xmpp.sendMessage(xmpp.fullJid(), mark);
		assertTrue(saw(mark, 5000));
	}

	/**
	 * Neither has the other in the roster nor a request from the other waiting; returns once the
	 * server has done it, with what it sent forgotten.
	 */
	public void unfriend(Peer other) throws InterruptedException {
		xmpp.sendDelete(other.jid);
		other.xmpp.sendDelete(jid);
		xmpp.sendUnsubscribed(other.jid);
		other.xmpp.sendUnsubscribed(jid);
		sync();
		other.sync();
		seen.clear();
		other.seen.clear();
	}

	/** The two users of localhost see each other (subscription both), whatever earlier runs left; set up before the app starts. */
	public static void friends(String user, String other) throws InterruptedException {
		Peer a = new Peer(user, "localhost"), b = new Peer(other, "localhost");
		a.unfriend(b);
		a.xmpp.sendSubscribe(b.jid, "");
		assertTrue(b.saw("subscribe " + a.jid, 5000));
		b.xmpp.sendSubscribed(a.jid);	// with a subscribe back
		assertTrue(a.saw("subscribe " + b.jid, 5000));
		a.xmpp.sendSubscribed(b.jid);
		assertTrue(a.saw(5000, "jid='" + b.jid + "'", "subscription='both'"));
		a.close();
		b.close();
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
	@Override public void onXmppVCard(String fjid, FastXml x) { seen.add("vcard " + fjid + " " + x.toString()); }
	@Override public void onXmppDiscoInfo(String fjid, java.util.ArrayList<DiscoIdentity> ids, java.util.ArrayList<String> features) { seen.add("discoinfo " + fjid + " " + features); }
}
