package com.bridano.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A stand-in for the phone gateway: the host that bridges calls to phone numbers
 * ("<number>@telnobex.com/TelnoBex") and answers the balance bot (service@...). It is an XMPP
 * external component (XEP-0114) on the local server, one connection per gateway domain
 * (telnobex.com and gateway.example), and answers what the app sends and nothing more:
 * - "mypage" (a chat message to service@<domain>): "mypage <url> <balance>"; the url is a
 *   loopback placeholder (no page is served).
 * - a call (legacy session IQs): result to initiate; "Calling phone: ..." with the rate, then
 *   accept (PCMU, or the offered codec) and one candidate on its own UDP socket on 127.0.0.1;
 *   STUN pings answered with pongs (obfuscated ones, first byte 0x3_, with obfuscated pongs),
 *   the caller's candidates pinged, RTP echoed back (encrypted 0x40 packets too); "Now
 *   talking" once the caller's media reaches it; on terminate "Charged time: N secs. Call cost:
 *   $x. Your balance: $y". A number whose rate per minute is above the balance (premium
 *   numbers, +1900...) gets "Please, buy more credits" and a terminate instead.
 * Every account starts with a balance of $1.50. It connects to the local server's component
 * port, 127.0.0.1:5347, with the secret "secret".
 */
public class Gateway {
	static final String[] DOMAINS = { "telnobex.com", "gateway.example" };
	static final double START_BALANCE = 1.50;
	static final String SESSION = "http://www.google.com/session";
	static final String PHONE = "http://www.google.com/session/phone";

	final List<Link> links = new ArrayList<>();
	final Map<String, Double> balances = new ConcurrentHashMap<>();
	final Map<String, Call> calls = new ConcurrentHashMap<>();
	final SecureRandom random = new SecureRandom();

	/**
	 * Connects one component per gateway domain. The server takes one connection per domain: while
	 * another gateway holds it, this one retries for up to waitMillis.
	 */
	public void start(long waitMillis) throws IOException {
		for (String d : DOMAINS) {
			long end = System.currentTimeMillis() + waitMillis;
			while (true) {
				Link l = new Link(d);
				String err = l.open();
				if (err == null) {
					links.add(l);
					break;
				}
				if (!err.equals("conflict") || System.currentTimeMillis() > end) {
					close();
					throw new IOException("gateway " + d + ": " + err);
				}
				try { Thread.sleep(300); } catch (InterruptedException e) { throw new IOException(e); }
			}
		}
	}

	public void close() {
		for (Call c : calls.values()) c.end();
		calls.clear();
		for (Link l : links) l.close();
		links.clear();
	}

	double balance(String bareJid) {
		Double b = balances.get(bareJid);
		return b == null ? START_BALANCE : b;
	}

	boolean inCall(String bareJid) {
		for (Call c : calls.values()) if (c.user.equals(bareJid)) return true;
		return false;
	}

	/** Dollars per minute: premium numbers (+1900...) cost more than a starting balance. */
	static double rate(String number) {
		return number.startsWith("+1900") ? 5.00 : 0.02;
	}

	static String money(double d) {
		return String.format(Locale.ROOT, "%.2f", d);
	}

	static String bare(String jid) {
		int i = jid.indexOf('/');
		return i < 0 ? jid : jid.substring(0, i);
	}

	static String node(String jid) {
		int i = jid.indexOf('@');
		return i < 0 ? "" : jid.substring(0, i);
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x & 0xFF));
		return sb.toString();
	}

	String digits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) sb.append((char) ('0' + random.nextInt(10)));
		return sb.toString();
	}

	// ------------------------------------------------------------------ stanzas

	void onStanza(Link link, Element x) {
		String from = x.attr("from"), to = x.attr("to"), type = x.attr("type");
		if (x.name.equals("message")) {
			// DTMF keys (messages to the number's JID) have no phone line to go to here
			Element body = x.child("body");
			if (body == null || type.equals("error") || !node(to).equals("service") || !body.text.trim().equals("mypage")) return;
			// asked right after a call, whose terminate may still be on the other domain's
			// stream: the call is charged first
			Thread t = new Thread(() -> {
				long end = System.currentTimeMillis() + 2000;
				while (inCall(bare(from)) && System.currentTimeMillis() < end) {
					try { Thread.sleep(20); } catch (InterruptedException e) { return; }
				}
				String url = "http://127.0.0.1:8089/page?user=" + URLEncoder.encode(bare(from), StandardCharsets.UTF_8);
				link.message(to, from, "mypage " + url + " " + money(balance(bare(from))));
			}, "Gateway mypage");
			t.setDaemon(true);
			t.start();
			return;
		}
		if (!x.name.equals("iq") || type.equals("result") || type.equals("error")) return;
		Element s = x.child("session");
		if (s == null || !type.equals("set") || !SESSION.equals(s.ns)) {
			link.send("<iq type='error' from='" + esc(to) + "' to='" + esc(from) + "' id='" + esc(x.attr("id"))
				+ "'><error type='cancel'><service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
			return;
		}
		link.send("<iq type='result' from='" + esc(to) + "' to='" + esc(from) + "' id='" + esc(x.attr("id")) + "'/>");
		String sid = s.attr("id"), stype = s.attr("type");
		Call c = calls.get(sid);
		if (stype.equals("initiate") && c == null) {
			c = new Call(link, sid, s.attr("initiator"), from, to);
			calls.put(sid, c);
			c.initiate(s.child("description"));
		} else if (c != null && c.caller.equals(from)) {
			if (stype.equals("candidates"))
				c.candidates(s);
			else if (stype.equals("terminate"))
				c.terminated();
		}
	}

	// ------------------------------------------------------------------ a call

	class Call implements Runnable {
		final Link link;
		final String sid, initiator, caller, me, number, user;
		final String username = "USER" + digits(12), password = "PASS" + digits(12);
		final List<String[]> his = new CopyOnWriteArrayList<>();	// username, address, port
		DatagramSocket socket;
		volatile boolean over;
		volatile long talking;

		Call(Link link, String sid, String initiator, String caller, String me) {
			this.link = link;
			this.sid = sid;
			this.initiator = initiator;
			this.caller = caller;
			this.me = me;
			this.number = node(me);
			this.user = bare(caller);
		}

		void initiate(Element desc) {
			double rate = rate(number);
			if (rate > balance(user)) {
				link.message(me, caller, "Please, buy more credits");
				link.set(me, caller, "<session type='terminate' id='" + esc(sid) + "' xmlns='" + SESSION + "' initiator='" + esc(initiator) + "'/>");
				calls.remove(sid);
				return;
			}
			link.message(me, caller, "Calling phone: " + number + " via loopback route. Cost = " + money(rate) + ", USD per minute");
			// PCMU when offered, else the first codec offered (its frames are echoed as they come)
			String codec = null;
			if (desc != null) {
				for (Element p : desc.children) {
					if (p.attr("name").equals("PCMU")) {
						codec = "<payload-type id='0' name='PCMU' clockrate='8000' bitrate='64000' />";
						break;
					}
					if (codec == null && !p.attr("name").equals("CN"))
						codec = "<payload-type id='" + esc(p.attr("id")) + "' name='" + esc(p.attr("name")) + "'"
							+ (p.attr("bitrate").length() > 0 ? " bitrate='" + esc(p.attr("bitrate")) + "'" : "") + "/>";
				}
			}
			if (codec == null) codec = "<payload-type id='0' name='PCMU' clockrate='8000' bitrate='64000' />";
			try {
				socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
				socket.setSoTimeout(200);
			} catch (IOException e) {
				link.set(me, caller, "<session type='terminate' id='" + esc(sid) + "' xmlns='" + SESSION + "' initiator='" + esc(initiator) + "'/>");
				calls.remove(sid);
				return;
			}
			link.set(me, caller, "<session id='" + esc(sid) + "' type='accept' initiator='" + esc(initiator) + "' xmlns='" + SESSION + "'>"
				+ "<description xmlns='" + PHONE + "'>" + codec + "<payload-type name='CN' id='13'/></description></session>");
			link.set(me, caller, "<session xmlns='" + SESSION + "' id='" + esc(sid) + "' type='candidates' initiator='" + esc(initiator) + "'>"
				+ "<candidate name='rtp' protocol='udp' preference='1' username='" + username + "' password='" + password
				+ "' type='local' network='0' generation='0' address='127.0.0.1' port='" + socket.getLocalPort() + "'/></session>");
			Thread t = new Thread(this, "Gateway call " + sid);
			t.setDaemon(true);
			t.start();
		}

		void candidates(Element parent) {
			for (Element c : parent.children) {
				if (!c.name.equals("candidate") || !c.attr("protocol").equals("udp")) continue;
				his.add(new String[] { c.attr("username"), c.attr("address"), c.attr("port") });
			}
			pingAll();
		}

		void terminated() {
			end();
			long secs = talking == 0 ? 0 : (System.currentTimeMillis() - talking) / 1000;
			double cost = secs == 0 ? 0 : Math.ceil(secs / 60.0) * rate(number);
			double left;
			synchronized (balances) {
				left = balance(user) - cost;
				balances.put(user, left);
			}
			calls.remove(sid);
			link.message(me, caller, "Call finished. Charged time: " + secs + " secs. Call cost: $" + money(cost) + ". Your balance: $" + money(left));
		}

		void end() {
			over = true;
			if (socket != null) socket.close();
		}

		public void run() {
			byte[] buf = new byte[2048];
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			long lastPing = 0, lastHeard = System.currentTimeMillis();
			while (!over) {
				if (System.currentTimeMillis() - lastPing >= 1000) {
					pingAll();
					lastPing = System.currentTimeMillis();
				}
				// a caller that has gone (no datagram for a minute) ends the call without a word
				if (System.currentTimeMillis() - lastHeard > 60000) {
					calls.remove(sid);
					end();
					return;
				}
				p.setLength(buf.length);
				try {
					socket.receive(p);
				} catch (SocketTimeoutException e) {
					continue;
				} catch (IOException e) {
					return;
				}
				lastHeard = System.currentTimeMillis();
				int len = p.getLength();
				int v = buf[0] & 0xF0;
				if (v == 0x00 || v == 0x30) {
					stun(buf, len, p.getSocketAddress(), v == 0x30);
				} else {
					// RTP: back as it came
					send(buf, len, p.getSocketAddress());
					if (talking == 0) talking();
				}
			}
		}

		void talking() {
			synchronized (this) {
				if (talking != 0) return;
				talking = System.currentTimeMillis();
			}
			link.message(me, caller, "Now talking");
		}

		void stun(byte[] buf, int len, SocketAddress from, boolean secure) {
			if (len < 20) return;
			if (secure) TurnServer.Xor(buf, len);
			int type = ((buf[0] & 0x0F) << 8) | (buf[1] & 0xFF);
			if (type != 1) return;	// pongs to our pings need nothing
			String user = username(buf, len);
			if (user.length() < 32) return;
			// the pong: type 0x0101, the same id, the same USERNAME
			byte[] id = new byte[16];
			System.arraycopy(buf, 4, id, 0, 16);
			byte[] pong = stunMessage(0x0101, id, user);
			if (secure) {
				TurnServer.Xor(pong, pong.length);
				pong[0] |= 0x30;
			}
			send(pong, from);
			if (talking == 0) talking();
		}

		void pingAll() {
			if (over || socket == null) return;
			for (String[] c : his) {
				byte[] id = digits(16).getBytes(StandardCharsets.US_ASCII);
				try {
					send(stunMessage(1, id, c[0] + username), new InetSocketAddress(InetAddress.getByName(c[1]), Integer.parseInt(c[2])));
				} catch (IOException | NumberFormatException e) {
				}
			}
		}

		byte[] stunMessage(int type, byte[] id, String user) {
			byte[] u = user.getBytes(StandardCharsets.US_ASCII);
			byte[] m = new byte[20 + 4 + u.length];
			m[0] = (byte) (type >> 8);
			m[1] = (byte) type;
			m[2] = (byte) ((4 + u.length) >> 8);
			m[3] = (byte) (4 + u.length);
			System.arraycopy(id, 0, m, 4, 16);
			m[20] = 0;
			m[21] = 0x06;
			m[22] = (byte) (u.length >> 8);
			m[23] = (byte) u.length;
			System.arraycopy(u, 0, m, 24, u.length);
			return m;
		}

		String username(byte[] b, int len) {
			int body = ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
			for (int p = 20; p + 4 <= Math.min(len, 20 + body); ) {
				int t = ((b[p] & 0xFF) << 8) | (b[p + 1] & 0xFF);
				int l = ((b[p + 2] & 0xFF) << 8) | (b[p + 3] & 0xFF);
				if (t == 0x0006 && p + 4 + l <= len) return new String(b, p + 4, l, StandardCharsets.US_ASCII);
				p += 4 + l;
			}
			return "";
		}

		void send(byte[] b, SocketAddress to) {
			send(b, b.length, to);
		}

		void send(byte[] b, int len, SocketAddress to) {
			try {
				socket.send(new DatagramPacket(b, len, to));
			} catch (IOException e) {
			}
		}
	}

	// ------------------------------------------------------------------ the component stream

	class Link implements Runnable {
		final String domain;
		Socket socket;
		OutputStream out;
		XMLStreamReader in;
		int ids;

		Link(String domain) {
			this.domain = domain;
		}

		/** Opens the stream and does the handshake: null when connected, else the error. */
		String open() throws IOException {
			socket = new Socket("127.0.0.1", 5347);
			out = socket.getOutputStream();
			try {
				XMLInputFactory f = XMLInputFactory.newInstance();
				f.setProperty(XMLInputFactory.IS_COALESCING, true);
				send("<?xml version='1.0'?><stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams' to='" + domain + "'>");
				InputStream is = socket.getInputStream();
				in = f.createXMLStreamReader(is, "UTF-8");
				while (in.next() != XMLStreamConstants.START_ELEMENT) ;
				String id = in.getAttributeValue(null, "id");
				if (id == null) id = "";
				MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
				send("<handshake>" + hex(sha1.digest((id + "secret").getBytes(StandardCharsets.UTF_8))) + "</handshake>");
				while (in.next() != XMLStreamConstants.START_ELEMENT) ;
				Element reply = read();
				if (!reply.name.equals("handshake")) {
					String err = reply.children.isEmpty() ? reply.name : reply.children.get(0).name;
					socket.close();
					return err;
				}
			} catch (XMLStreamException | java.security.NoSuchAlgorithmException e) {
				socket.close();
				return "stream: " + e.getMessage();
			}
			Thread thread = new Thread(this, "Gateway " + domain);
			thread.setDaemon(true);
			thread.start();
			return null;
		}

		void close() {
			send("</stream:stream>");
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		public void run() {
			try {
				while (true) {
					int e = in.next();
					if (e == XMLStreamConstants.START_ELEMENT) onStanza(this, read());
					else if (e == XMLStreamConstants.END_ELEMENT || e == XMLStreamConstants.END_DOCUMENT) break;
				}
			} catch (Exception e) {
				if (!socket.isClosed()) System.out.println("Gateway " + domain + ": " + e);
			}
		}

		/** Reads the element whose start the reader is on, with its children. */
		Element read() throws XMLStreamException {
			Element x = new Element(in.getLocalName(), in.getNamespaceURI());
			for (int i = 0; i < in.getAttributeCount(); i++) x.attrs.put(in.getAttributeLocalName(i), in.getAttributeValue(i));
			while (true) {
				int e = in.next();
				if (e == XMLStreamConstants.START_ELEMENT) x.children.add(read());
				else if (e == XMLStreamConstants.CHARACTERS || e == XMLStreamConstants.CDATA) x.text += in.getText();
				else if (e == XMLStreamConstants.END_ELEMENT) return x;
			}
		}

		synchronized void send(String s) {
			try {
				out.write(s.getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
			}
		}

		void message(String from, String to, String body) {
			send("<message type='chat' from='" + esc(from) + "' to='" + esc(to) + "'><body>" + esc(body) + "</body></message>");
		}

		synchronized void set(String from, String to, String session) {
			send("<iq type='set' from='" + esc(from) + "' to='" + esc(to) + "' id='gw" + (++ids) + "'>" + session + "</iq>");
		}
	}

	static class Element {
		final String name, ns;
		final Map<String, String> attrs = new LinkedHashMap<>();
		final List<Element> children = new ArrayList<>();
		String text = "";

		Element(String name, String ns) {
			this.name = name;
			this.ns = ns;
		}

		String attr(String n) {
			String v = attrs.get(n);
			return v == null ? "" : v;
		}

		Element child(String n) {
			for (Element c : children) if (c.name.equals(n)) return c;
			return null;
		}
	}
}
