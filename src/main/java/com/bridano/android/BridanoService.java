/*
 * Runs the XMPP connection and the voice calls as a foreground service. onStartCommand reads the
 * saved account and starts runConnection on a link of a static thread chain, so a disconnect
 * queued by an earlier instance finishes before a new connect begins. runConnection then tries
 * relay or SRV endpoints in turn. Most FastXmppListener callbacks arrive on that connection thread
 * and post their changes to contacts, rooms, chats and recent entries, and their events, to the UI
 * thread. JungleCallback methods track calls in Global.calls by session id, while Call, Accept,
 * Terminate and most outgoing sends run on the single daemon executor sWorker.
 */
package com.bridano.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.bridano.misc.Base64;
import com.bridano.misc.BridanoIp;
import com.bridano.misc.BridanoStunIp;
import com.bridano.misc.CommonTime;
import com.bridano.misc.FastXml;
import com.bridano.misc.SHA1;
import com.bridano.misc.Utils;
import com.bridano.xmpp.FastXmpp;
import com.bridano.xmpp.FastXmppListener;
import com.telnobex.ZConnection;
import com.telnobex.jungle.JungleCallback;
import com.telnobex.jungle.JungleManager;
import com.telnobex.jungle.JungleSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Owns the XMPP connection and the voice calls. The connection runs on a worker thread; every
 * listener callback runs on that thread, so model changes and events are posted to the UI thread.
 * Jungle Call/Accept/Terminate and background sends run on one worker executor.
 */
public class BridanoService extends Service implements FastXmppListener, JungleCallback
{
	private static final int NOTIFICATION_ID = 1;	// id 0 belongs to NotificationListener
	private static final String CHANNEL_ID = "bridano_service";
	private static final String RESOURCE = "Android";

	// status code -> availability rank: offline, available, dnd, away, chat, xa
	private static final int[] STATUS_RANK = { 0, 4, 1, 3, 5, 2 };

	/**
	 * A single thread runs jobs one at a time in submission order, so a Terminate queued after a
	 * Call runs after it. The sCallingInfo hand-off to onOutgoingCall also relies on there being
	 * only this one thread. The thread is a daemon, so it never keeps the process alive.
	 */
	private static final ExecutorService sWorker = Executors.newSingleThreadExecutor(new ThreadFactory()
	{
		public Thread newThread(Runnable r)
		{
			Thread t = new Thread(r, "BridanoService");
			t.setDaemon(true);
			return t;
		}
	});

	// Tail of the connect/disconnect chain; each new link waits for the previous one (UI thread only).
	private static Thread sConnectThread;
	/**
	 * Static, so it lasts across service instances in the same process and signIn can tell a
	 * change of user. Empty means nobody has signed in yet in this process.
	 */
	private static String sUsername = "";
	// CallInfo of the Call running on sWorker, read back by onOutgoingCall on the same thread
	private static CallInfo sCallingInfo;
	// session ids that reported an audio error (UI thread only)
	private static Set<String> sAudioErrors = new HashSet<String>();

	/**
	 * Per instance; onStartCommand uses it to refuse a second connection while this one is still
	 * alive.
	 */
	private Thread mConnectThread;
	/**
	 * Volatile because onDestroy writes it on the UI thread while runConnection reads it on the
	 * chain thread.
	 */
	private volatile boolean mStopped;
	/**
	 * Set by onXmppOpenConnectionFailed during register/connect, which runs on the same chain
	 * thread. It is reset before each endpoint so one endpoint's failure does not carry over to
	 * the next.
	 */
	private boolean mOpenFailed;
	/**
	 * Reset for each endpoint attempt, so the first roster received after it counts as the full
	 * list.
	 */
	private boolean mRosterLoaded;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Only started, never bound; returning null refuses binding.
		return null;
	}

	@Override
	public void onCreate()
	{
		Debug.log("BridanoService::onCreate");
		super.onCreate();
		// connectionState as set in this class: 0 idle or failed, 1 connecting, 2 stream open, 3
		// ready.
		Global.connectionState = 0;
		Global.networkConnection = new ZConnection(getApplicationContext(), false);
		Global.networkConnection.Start(0);
		// The manager is given this service as its JungleCallback, so call events come back to the
		// on* methods below.
		Global.jungle = new JungleManager(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Debug.log("BridanoService::onStartCommand registerNewAccount=" + Global.registerNewAccount + ", passwordRecovery=" + Global.passwordRecovery);
		// Called before the duplicate check, so every start command puts the service in the
		// foreground again, even when a connection is already running.
		startForegroundNotification();

		// one connection at a time
		if (mConnectThread != null && mConnectThread.isAlive())
			return START_NOT_STICKY;

		// Everything the connection needs is captured here on the UI thread, so later changes to
		// the Global flags do not affect an attempt that is already queued.
		SharedPreferences pref = getSharedPreferences("com.bridano.settings", Context.MODE_PRIVATE);
		final String username = pref.getString("username", "");
		final String password = pref.getString("password", "");
		final String account = pref.getString("account", "");
		final boolean recovery = Global.passwordRecovery;
		// Password recovery goes through the same register path, with recovery passed on to it.
		final boolean register = Global.registerNewAccount || recovery;
		final String regDomain = Global.registrationDomain;
		final String regForm = Global.registrationForm;

		// Registration and recovery leave the previous user's lists untouched; only a real sign-in
		// can switch users.
		if (!register)
			signIn(username, account);

		Global.connectionState = 1;
		// runFirst is false: the new link first waits for the previous link (for example a
		// disconnect queued by onDestroy) and only then calls runConnection.
		mConnectThread = chain(new Runnable()
		{
			public void run()
			{
				runConnection(register, recovery, username, password, account, regDomain, regForm);
			}
		}, false);
		// If the system kills the service, it is not recreated; a new start command is needed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		Debug.log("BridanoService::onDestroy");
		// Set first so that runConnection stops before its next endpoint or before it takes the
		// listener.
		mStopped = true;
		// Later callbacks from the closing connection no longer reach this instance.
		Global.xmpp.setListener(null);
		// runFirst is true: the disconnect runs at once, which ends the previous link's read loop.
		// The link then waits for that link, and any later connect waits for this one.
		chain(new Runnable()
		{
			public void run()
			{
				Global.xmpp.disconnect();
			}
		}, true);
		// Close runs on its own thread so the UI thread does not wait on it; the manager is
		// captured first.
		final JungleManager jungle = Global.jungle;
		new Thread(new Runnable()
		{
			public void run()
			{
				jungle.Close();
			}
		}).start();
		Global.networkConnection.Stop();
		Global.connectionState = 0;
		// onDestroy runs on the main thread, which is what setContactsOffline expects.
		setContactsOffline();
		super.onDestroy();
	}

	private void startForegroundNotification()
	{
		// Notification channels exist only from API 26; on older versions the builder ignores the
		// channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Bridano", NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
		builder.setSmallIcon(R.drawable.chats);
		builder.setContentTitle("Bridano");
		builder.setOngoing(true);
		startForeground(NOTIFICATION_ID, builder.build());
	}

	/**
	 * Starts r on a new link of the connection chain. The link also waits for the previous one:
	 * before r (a connect) or after it (a disconnect, which ends the previous link's read loop).
	 * So a disconnect always finishes before the next connect starts.
	 */
	private static Thread chain(final Runnable r, final boolean runFirst)
	{
		// Reads and replaces sConnectThread without a lock, so it must only be called from the UI
		// thread. Example: connect A is reading; onDestroy makes B (disconnect, then join A);
		// onStartCommand makes C (join B, then connect). C starts only after A has ended.
		final Thread prev = sConnectThread;
		sConnectThread = new Thread(new Runnable()
		{
			public void run()
			{
				if (runFirst)
					r.run();
				if (prev != null)
				{
					try
					{
						// If interrupted, the link stops waiting and goes on anyway.
						prev.join();
					}
					catch (InterruptedException e)
					{
					}
				}
				if (!runFirst)
					r.run();
			}
		}, "BridanoConnect");
		sConnectThread.start();
		return sConnectThread;
	}

	/**
	 * Per-user state; a different user drops the previous user's lists (phone contacts stay).
	 */
	private void signIn(String username, String account)
	{
		// Same user, or the first sign-in in this process: the lists stay, so they can show before
		// the roster arrives.
		if (sUsername.length() > 0 && !sUsername.equals(username))
		{
			Global.contactListener.clear();
			// The contact list is rebuilt from Global.phonesList alone, which keeps the phone
			// contacts.
			for (Contact c : Global.phonesList)
				Global.contactListener.addContact(c);
			Global.chatListener.clear();
			Global.recentListener.clear();
			Global.recentRowId = Long.MAX_VALUE;
			Global.rooms.clear();
		}
		sUsername = username;
		// The database, syslog fields and in-memory lists are switched to the new user together.
		Global.db.setUsername(username);
		Global.syslogUsername = username;
		Global.syslogAccount = account;
	}

	/**
	 * Worker thread: picks the endpoints, then registers or connects and reads until the end.
	 */
	private void runConnection(boolean register, boolean recovery, String username, String password, String account, String regDomain, String regForm)
	{
		// Checked before setListener, so an instance that has already been stopped never takes
		// back the listener that onDestroy cleared.
		if (mStopped)
			return;
		Global.xmpp.setListener(this);

		String domain = register ? regDomain : Utils.getDomain(username);
		// The relay list is used when a registration targets the domain named here, or when a
		// login's account type matches; every other case needs a host lookup.
		boolean relays = register ? domain.equals("bridano.com") : account.equals("bridano");
		List<BridanoIp> endpoints = new ArrayList<BridanoIp>();
		if (relays)
		{
			endpoints.addAll(Global.bridanoIpList.getList());
		}
		else
		{
			// For the gmail account type the SRV lookup always uses gmail.com, whatever domain the
			// username has.
			String srvDomain = (!register && account.equals("gmail")) ? "gmail.com" : domain;
			if (Global.networkConnection.ResolvSRV("_xmpp-client._tcp." + srvDomain) == 0)
			{
				onXmppSrvResolved(Global.networkConnection.ResolvSRVgetIP(), Global.networkConnection.ResolvSRVgetPort());
				endpoints.add(new BridanoIp(Global.srvHost, Global.srvPort));
			}
			else
			{
				// Without an SRV answer, the domain itself on port 5222 is the only endpoint.
				endpoints.add(new BridanoIp(domain, "5222"));
			}
		}

		// With an empty relay list the loop does nothing and the method falls through to
		// XMPP_CONNECT_FAILED.
		for (BridanoIp ip : endpoints)
		{
			if (mStopped)
				return;
			Debug.log("BridanoService::runConnection domain=" + domain + ", host=" + ip.addr + ":" + ip.port + ", register=" + register);
			// Callbacks raised during register/connect set these flags again for this endpoint.
			mOpenFailed = false;
			mRosterLoaded = false;
			int rc;
			// rc is only looked at for a login; a registration reports its outcome through the
			// inband callbacks.
			if (register)
				rc = Global.xmpp.register(domain, ip.addr, ip.port, false, domain, regForm, recovery);
			else
				rc = Global.xmpp.connect(domain, Utils.getUsername(username), password, RESOURCE, ip.addr, ip.port, false, domain);

			if (relays)
			{
				// Each relay records whether its stream opened, and the statistics are saved after
				// every attempt.
				Global.bridanoStat.addXmppRelay(ip.addr, !mOpenFailed);
				Global.bridanoStat.saveXmppRelays(this);
			}

			// Only an open failure moves on to the next relay; anything else was reported by a callback.
			if (!mOpenFailed)
			{
				// A login that connected reads on this chain thread until the connection ends. A
				// registration returns without a read loop, and so does a failed login, which its
				// callback has already reported.
				if (rc == 0 && !register)
					Global.xmpp.readLoop();
				return;
			}
		}

		// Reached only when every endpoint failed to open. The event is skipped if the service was
		// stopped meanwhile.
		if (!mStopped)
		{
			Global.connectionState = 0;
			postXmppEvent("XMPP_CONNECT_FAILED", new Bundle());
		}
	}

	//
	// helpers (UI thread unless noted)
	//

	private static void post(Runnable r)
	{
		// Runs r on the UI thread through the shared handler.
		Global.mUiHandler.post(r);
	}

	private static void background(Runnable r)
	{
		sWorker.execute(r);
	}

	/**
	 * The bundle is handed over as is and delivered later on the UI thread.
	 */
	private static void postXmppEvent(final String param, final Bundle data)
	{
		post(new Runnable()
		{
			public void run()
			{
				Global.eventListener.sendEvent(EventListener.XMPP, param, data);
			}
		});
	}

	/**
	 * Takes key/value pairs; a trailing key without a value is dropped. Example: bundle("a", "1",
	 * "b") holds only a=1.
	 */
	private static Bundle bundle(String... keyValues)
	{
		Bundle b = new Bundle();
		for (int i = 0; i + 1 < keyValues.length; i += 2)
			b.putString(keyValues[i], keyValues[i + 1]);
		return b;
	}

	/**
	 * An empty or unknown show gives 1 (available). This never returns 0 (offline), which only the
	 * reset code sets.
	 */
	private static int statusFromShow(String show)
	{
		if (show.equals("dnd"))
			return 2;
		if (show.equals("away"))
			return 3;
		if (show.equals("chat"))
			return 4;
		if (show.equals("xa"))
			return 5;
		return 1;
	}

	/**
	 * "none" and any other text give 0. "remove" is handled by onXmppRoster before this is called.
	 */
	private static int subscriptionFromText(String s)
	{
		if (s.equals("to"))
			return 1;
		if (s.equals("from"))
			return 2;
		if (s.equals("both"))
			return 3;
		return 0;
	}

	private static int roleFromText(String s)
	{
		if (s.equals("moderator"))
			return 3;
		if (s.equals("participant"))
			return 2;
		if (s.equals("visitor"))
			return 1;
		return 0;
	}

	private static int affiliationFromText(String s)
	{
		if (s.equals("owner"))
			return 4;
		if (s.equals("admin"))
			return 3;
		if (s.equals("member"))
			return 2;
		if (s.equals("outcast"))
			return 1;
		return 0;
	}

	/**
	 * Resets the presence fields and points fulljid back to the bare jid, then resorts the list.
	 * Room occupant lists are emptied, but the rooms stay in Global.rooms so onXmppReady can
	 * rejoin them.
	 */
	private static void setContactsOffline()
	{
		for (Contact c : Global.contactListener.mContactList)
		{
			// phone contacts have no presence
			if (c.type == 8)
				continue;
			c.status = 0;
			c.statusText = "";
			c.fulljid = c.jid;
			c.priority = 0;
			c.voice = false;
			c.video = false;
			if (c.statusInfo != null)
				c.statusInfo.clear();
		}
		Collections.sort(Global.contactListener.mContactList, Global.contactListener.mContactComparator);
		// An empty jid in the event stands for the whole list.
		Global.eventListener.sendEvent(EventListener.CONTACT_LIST_CHANGED, "", bundle("jid", ""));
		for (Room r : Global.rooms.values())
			r.users.clear();
	}

	private static void addInfoLine(String jid, String text, boolean groupchat)
	{
		Chat chat = Global.chatListener.chatForJid(jid);
		ChatMessage m = new ChatMessage();
		m.jid = jid;
		m.name = jid;
		m.type = ChatMessage.MESSAGE_TYPE_INFO;
		// The text is turned into HTML like every other message body, so info lines render the
		// same way.
		m.message = MiscUtils.toHtml(text);
		m.groupchat = groupchat;
		Global.chatListener.addChatMessage(chat, m);
	}

	/**
	 * Recent entry, database (history only when asked) and, for unread ones, notification + sound.
	 */
	private static void storeMessage(final ChatMessage m, boolean inc, final boolean history, String title, String text)
	{
		// addRecentMessage returns the unread count that is stored with the recent row. The
		// database writes run on an AsyncTask, off the UI thread. inc also decides whether a
		// notification and sound follow.
		final int unread = Global.recentListener.addRecentMessage(m, inc);
		new AsyncTask<String, Void, Void>()
		{
			@Override
			protected Void doInBackground(String... params)
			{
				if (history)
					Global.db.addToHistory(m);
				Global.db.addToRecent(m, unread);
				return null;
			}
		}.execute();
		if (inc)
		{
			Global.notificationListener.addNotification(m.jid, title, text, NotificationListener.TYPE_MESSAGE);
			Global.player.playChatMessage();
		}
	}

	private static void requestAvatar(final String jid, String hash)
	{
		// Requests nothing when there is no hash, when the avatar is already stored, or when a
		// request for this jid is still pending. onXmppVCard and onXmppVCardError remove the
		// pending entry.
		if (hash.length() > 0 && !Global.avatars.exists(hash) && !Global.waitForVcardAvatarsMap.containsKey(jid))
		{
			Global.waitForVcardAvatarsMap.put(jid, hash);
			background(new Runnable()
			{
				public void run()
				{
					Global.xmpp.sendVCardRequest(jid);
				}
			});
		}
	}

	//
	// FastXmppListener: connection
	//

	public void onXmppOpenConnection()
	{
		// Runs on the connection thread; connectionState is written here directly, and only the
		// event is posted.
		Global.connectionState = 2;
		postXmppEvent("XMPP_OPEN_CONNECTION", new Bundle());
	}

	public void onXmppOpenConnectionFailed()
	{
		// runConnection tries the next relay or reports XMPP_CONNECT_FAILED
		mOpenFailed = true;
	}

	public void onXmppConnect()
	{
		Global.connectionState = 2;
		postXmppEvent("XMPP_CONNECT", new Bundle());
	}

	public void onXmppReady()
	{
		// Presence, the own vCard request and the gateway query are sent from the connection
		// thread as soon as the session is ready.
		Global.connectionState = 3;
		SharedPreferences pref = getSharedPreferences("com.bridano.settings", Context.MODE_PRIVATE);
		// The first presence uses Global.initialStatus and the saved status text.
		Global.xmpp.sendPresence(Global.initialStatus, pref.getString("status_text", ""));
		Global.xmpp.sendVCardRequest();
		// the balance (Global.telnobex_*) comes only with the gateway's answer to "mypage"
		Global.xmpp.sendTelnoBexMessage("service@telnobex.com", "mypage");
		post(new Runnable()
		{
			public void run()
			{
				Global.eventListener.sendEvent(EventListener.XMPP, "XMPP_READY", new Bundle());
				Global.eventListener.sendEvent(EventListener.BANNER_CHANGED, "", null);
				Global.player.playLogin();

				// re-join the rooms kept from before
				final List<Room> list = new ArrayList<Room>(Global.rooms.values());
				// The rooms are copied on the UI thread and sent from sWorker, so the UI can
				// change Global.rooms meanwhile without affecting the loop.
				background(new Runnable()
				{
					public void run()
					{
						for (Room r : list)
							Global.xmpp.sendMucPresence(r.room, r.nick, r.password);
					}
				});
			}
		});
	}

	public void onXmppAuthFailed()
	{
		Global.connectionState = 0;
		postXmppEvent("XMPP_AUTH_FAILED", new Bundle());
	}

	public void onXmppError(int err)
	{
		Debug.log("BridanoService::onXmppError err=" + err + ", connectionState=" + Global.connectionState);
		// The state before the error decides what happens. Example: at state 2 the screens get
		// XMPP_CONNECT_FAILED; at state 3 the contacts go offline and the banner shows the loss.
		boolean wasReady = (Global.connectionState == 3);
		Global.connectionState = 0;
		if (!wasReady)
		{
			postXmppEvent("XMPP_CONNECT_FAILED", new Bundle());
			return;
		}
		post(new Runnable()
		{
			public void run()
			{
				setContactsOffline();
				Global.eventListener.sendEvent(EventListener.BANNER_CHANGED, "Connection lost", null);
			}
		});
	}

	public void onXmppErrorUserCancel()
	{
		// A cancel only resets the state and raises no event.
		Global.connectionState = 0;
	}

	public void onXmppSrvResolved(String host, String port)
	{
		// runConnection calls this itself after its SRV lookup, then reads the two fields back.
		Global.srvHost = host;
		Global.srvPort = port;
	}

	//
	// FastXmppListener: roster, presence, invitations
	//

	public void onXmppRoster(final FastXml x)
	{
		// the first roster after connect is the full list, later ones are pushes
		final boolean full = !mRosterLoaded;
		// Read and set on the connection thread before posting, so each stanza's full flag is
		// fixed once and for all.
		mRosterLoaded = true;
		post(new Runnable()
		{
			public void run()
			{
				Set<String> seen = new HashSet<String>();
				FastXml item = new FastXml();
				// Rewinds x before walking its children, as is done before every walk in this
				// class.
				x.reset();
				while (x.nextChild(item))
				{
					if (!item.name().equals("item"))
						continue;
					String jid = item.attr("jid");
					String sub = item.attr("subscription");
					Contact c = Global.contactListener.getContact(jid);
					// Removed entries are not added to seen, so the full-roster cleanup treats
					// them as gone.
					if (sub.equals("remove"))
					{
						if (c != null)
							Global.contactListener.removeContact(c);
						continue;
					}
					seen.add(jid);
					boolean isNew = (c == null);
					if (isNew)
					{
						c = new Contact();
						c.jid = jid;
						c.fulljid = jid;
					}
					String name = item.attr("name");
					// Without a roster name, FastXmpp.createName builds one from the jid.
					c.name = name.length() > 0 ? name : FastXmpp.createName(jid);
					c.group = item.child("group").text();
					c.subscription = subscriptionFromText(sub);
					// A contact already marked as a phone contact keeps that type; the others get
					// theirs from the jid.
					if (c.type != 8)
						c.type = FastXmpp.getContactType(jid);
					// a gateway number is a phone contact, as the app makes them: voice, resource TelnoBex
					if (c.type == 8)
					{
						c.fulljid = jid + "/TelnoBex";
						c.voice = true;
					}
					// Any contact listed in the roster becomes visible again.
					c.hidden = false;
					if (isNew)
						Global.contactListener.addContact(c);
					else
						Global.contactListener.updateContact(c);
				}

				if (full)
				{
					// drop contacts of an older roster; phone, hidden and invitation contacts stay
					for (Contact c : new ArrayList<Contact>(Global.contactListener.mContactList))
					{
						// Example: the list holds a and b and the full roster lists only a; b is
						// removed unless it is a phone, hidden or invitation contact.
						if (c.type != 8 && !c.hidden && !c.showInvitation && !seen.contains(c.jid))
							Global.contactListener.removeContact(c);
					}
				}
			}
		});
	}

	public void onXmppPresence(final FastXml x)
	{
		post(new Runnable()
		{
			public void run()
			{
				String from = x.attr("from");
				String type = x.attr("type");
				String jid = FastXmpp.trimJid(from);
				Contact c = Global.contactListener.getContact(jid);
				// Only available (empty type) and unavailable presences change status; subscribe
				// requests reach onXmppSubscribe instead. Presence from jids not in the list is
				// ignored.
				if (c == null || !(type.length() == 0 || type.equals("unavailable")))
					return;

				if (c.statusInfo == null)
					c.statusInfo = new HashMap<String, StatusInfo>();

				if (type.equals("unavailable"))
				{
					// Unavailable sent from the bare jid drops all resources; sent from a full jid
					// it drops only that resource.
					if (from.equals(jid))
						c.statusInfo.clear();
					else
						c.statusInfo.remove(from);
				}
				else
				{
					StatusInfo si = new StatusInfo();
					si.fulljid = from;
					si.status = statusFromShow(x.child("show").text());
					si.statusText = x.child("status").text();
					si.priority = PlatformUtils.atoi(x.child("priority").text());
					String ext = x.child("c").attr("ext");
					// Voice and video support are read from the tokens in the caps ext attribute.
					si.voice = ext.indexOf("voice-v1") != -1;
					si.video = ext.indexOf("video-v1") != -1;
					c.statusInfo.put(from, si);

					x.reset();
					FastXml update = x.child("x", "vcard-temp:x:update");
					// An empty name means the presence has no avatar update element.
					if (update.name().length() > 0)
					{
						c.avatarHash = update.child("photo").text();
						requestAvatar(jid, c.avatarHash);
					}
				}

				// the contact shows its best resource: priority, then availability, then newest
				StatusInfo best = null;
				boolean voice = false;
				boolean video = false;
				for (StatusInfo si : c.statusInfo.values())
				{
					voice |= si.voice;
					video |= si.video;
					// Example: two resources at priority 5, one away (rank 3) and one chat (rank
					// 5); chat wins. At equal priority and rank, the later timestamp wins.
					if (best == null || si.priority > best.priority
						|| (si.priority == best.priority && (STATUS_RANK[si.status] > STATUS_RANK[best.status]
						|| (STATUS_RANK[si.status] == STATUS_RANK[best.status] && si.timestamp.compareTo(best.timestamp) > 0))))
						best = si;
				}
				// No resources left means the contact is offline.
				if (best != null)
				{
					c.fulljid = best.fulljid;
					c.status = best.status;
					c.statusText = best.statusText;
					c.priority = best.priority;
				}
				else
				{
					c.fulljid = c.jid;
					c.status = 0;
					c.statusText = "";
					c.priority = 0;
				}
				// Voice and video are true if any resource supports them, not only the best one.
				c.voice = voice;
				c.video = video;
				Global.contactListener.updateContact(c);
			}
		});
	}

	public void onXmppSubscribe(final String fjid)
	{
		post(new Runnable()
		{
			public void run()
			{
				final String jid = FastXmpp.trimJid(fjid);
				Contact c = Global.contactListener.getContact(jid);

				// we already see this contact: complete the mutual subscription
				if (c != null && (c.subscription == 1 || c.subscription == 3))
				{
					background(new Runnable()
					{
						public void run()
						{
							Global.xmpp.sendSubscribed(jid);
						}
					});
					return;
				}

				// An unknown requester becomes a new contact flagged as an invitation; a known one
				// is flagged and shown again.
				if (c == null)
				{
					c = new Contact();
					c.jid = jid;
					c.fulljid = jid;
					c.name = FastXmpp.createName(jid);
					c.group = "";
					c.type = FastXmpp.getContactType(jid);
					c.showInvitation = true;
					Global.contactListener.addContact(c);
				}
				else
				{
					c.showInvitation = true;
					c.hidden = false;
					Global.contactListener.updateContact(c);
				}

				final ChatMessage m = new ChatMessage();
				m.jid = jid;
				m.name = c.name;
				m.type = ChatMessage.MESSAGE_TYPE_INVITE;
				m.message = MiscUtils.toHtml("wants to add you as a friend");
				// Always counted as unread. It goes to the recent list only, never to history.
				final int unread = Global.recentListener.addRecentMessage(m, true);
				new AsyncTask<String, Void, Void>()
				{
					@Override
					protected Void doInBackground(String... params)
					{
						Global.db.addToRecent(m, unread);
						return null;
					}
				}.execute();
				Global.notificationListener.addNotification(jid, c.name, "wants to add you as a friend", NotificationListener.TYPE_INVITE);
			}
		});
	}

	//
	// FastXmppListener: messages
	//

	public void onXmppMessage(final String fjid, final String msg)
	{
		post(new Runnable()
		{
			public void run()
			{
				String room = FastXmpp.trimJid(fjid);
				// a private message from a room occupant keeps its own chat room/nick
				boolean occupant = Global.rooms.containsKey(room);
				// Example: room@conf/bob with room@conf in Global.rooms gets its chat under
				// room@conf/bob; alice@x/phone gets it under alice@x.
				String chatJid = occupant ? fjid : room;

				Contact c = MiscUtils.getContactForJid(fjid);
				// Room occupants get no additional contact; their name falls back to the nick.
				if (c == null && !occupant)
					c = MiscUtils.createAdditionalContact(fjid);
				String name = (c != null) ? c.name : Utils.getNick(fjid);

				Chat chat = Global.chatListener.chatForJid(chatJid);
				// Replies go to the resource that last wrote.
				chat.recipientFulljid = fjid;

				ChatMessage m = new ChatMessage();
				m.jid = chatJid;
				m.name = name;
				m.type = ChatMessage.MESSAGE_TYPE_INCOMING;
				m.message = MiscUtils.toHtml(msg);
				m.groupchat = false;
				Global.chatListener.addChatMessage(chat, m);

				// When the chat is open in front, nothing is counted and no notification is shown.
				boolean inc = !(Global.isAppVisible && Global.activeChat.equals(chatJid));
				storeMessage(m, inc, true, name, msg);
			}
		});
	}

	public void onXmppComposeMessageStart(String fjid)
	{
	}

	public void onXmppComposeMessageStop(String fjid)
	{
	}

	public void onXmppGroupMessage(final String fjid, final String msg, final String tstamp, final String subject)
	{
		post(new Runnable()
		{
			public void run()
			{
				String room = FastXmpp.trimJid(fjid);
				String nick = Utils.getResource(fjid);
				Room r = Global.rooms.get(room);
				// Messages for rooms not in Global.rooms are dropped.
				if (r == null)
					return;

				Chat chat = Global.chatListener.chatForJid(room);
				chat.groupchat = true;

				if (subject.length() > 0)
				{
					r.subject = subject;
					// Example: nick bob gives "bob has set the topic: X"; with no nick the line is
					// "Topic: X".
					addInfoLine(room, (nick.length() > 0 ? nick + " has set the topic: " : "Topic: ") + subject, true);
					Global.eventListener.sendEvent(EventListener.ROOM_CHANGED, room, null);
				}

				// A message that only sets the subject ends here.
				if (msg.length() == 0)
					return;

				ChatMessage m = new ChatMessage();
				m.jid = room;
				m.name = room;
				m.groupchat = true;
				// No nick means the room itself sent it, so it is shown as an info line.
				if (nick.length() == 0)
				{
					m.type = ChatMessage.MESSAGE_TYPE_INFO;
					m.message = MiscUtils.toHtml(msg);
				}
				else
				{
					// the server echo is the only copy of our own messages
					m.type = nick.equals(r.nick) ? ChatMessage.MESSAGE_TYPE_OUTGOING : ChatMessage.MESSAGE_TYPE_INCOMING;
					// Example: bob writing "hi" is shown as "<bob> hi".
					m.message = MiscUtils.toHtml("<" + nick + "> " + msg);
				}
				boolean delayed = tstamp.length() > 0;
				// Room history replayed on join carries a UTC stamp, and the message keeps that
				// original time.
				if (delayed)
					m.timestamp = CommonTime.timeFromUtcStamp(tstamp);
				Global.chatListener.addChatMessage(chat, m);

				// room history replayed on join is neither counted nor stored again
				boolean inc = !delayed && m.type == ChatMessage.MESSAGE_TYPE_INCOMING
					&& !(Global.isAppVisible && Global.activeChat.equals(room));
				storeMessage(m, inc, !delayed, room, nick + ": " + msg);
			}
		});
	}

	public void onXmppGroupChatError(final String fjid, final String code, final String descr)
	{
		post(new Runnable()
		{
			public void run()
			{
				String room = FastXmpp.trimJid(fjid);
				Room r = Global.rooms.get(room);
				if (r == null)
					return;
				// Example: code 409 gives "Error 409: descr"; an empty code gives "Error: descr".
				addInfoLine(room, ("Error " + code).trim() + ": " + descr, true);
				// a failed join leaves the room
				if (r.users.getContact(room + "/" + r.nick) == null)
					Global.rooms.remove(room);
				Global.eventListener.sendEvent(EventListener.ROOM_CHANGED, room, null);
			}
		});
	}

	public void onXmppGroupChatPresence(final FastXml x)
	{
		post(new Runnable()
		{
			public void run()
			{
				String from = x.attr("from");
				String room = FastXmpp.trimJid(from);
				String nick = Utils.getResource(from);
				Room r = Global.rooms.get(room);
				if (r == null || nick.length() == 0)
					return;

				x.reset();
				// The muc#user element holds both the item (affiliation, role, real jid, new nick)
				// and the status codes.
				FastXml mucX = x.child("x", "http://jabber.org/protocol/muc#user");
				FastXml item = mucX.child("item");
				List<String> codes = new ArrayList<String>();
				FastXml child = new FastXml();
				while (mucX.nextChild(child))
				{
					if (child.name().equals("status"))
						codes.add(child.attr("code"));
				}
				// Code 110 marks our own presence; a matching nick also counts as ours.
				boolean self = codes.contains("110") || nick.equals(r.nick);
				Contact c = r.users.getContact(from);

				if (x.attr("type").equals("unavailable"))
				{
					String line;
					// For a nick change (303), the new nick comes from the item.
					if (codes.contains("303"))
						line = nick + " is now known as " + item.attr("nick");
					else if (codes.contains("307"))
						line = nick + " has been kicked";
					else if (codes.contains("301"))
						line = nick + " has been banned";
					else
						line = nick + " has left";
					if (c != null)
					{
						c.status = 0;
						r.users.removeContact(c);
					}
					addInfoLine(room, line, true);
					// Our own unavailable keeps the room on a nick change; any other reason
					// removes the room.
					if (self)
					{
						if (codes.contains("303"))
						{
							r.nick = item.attr("nick");
						}
						else
						{
							Global.rooms.remove(room);
							r.users.clear();
						}
						Global.eventListener.sendEvent(EventListener.ROOM_CHANGED, room, null);
					}
					return;
				}

				boolean isNew = (c == null);
				if (isNew)
				{
					c = new Contact();
					c.jid = from;
					c.fulljid = from;
					c.name = nick;
					c.group = "";
					// Occupants are stored as type 1 contacts, keyed by room/nick.
					c.type = 1;
				}
				c.realJid = item.attr("jid");
				c.affiliation = affiliationFromText(item.attr("affiliation"));
				c.role = roleFromText(item.attr("role"));
				c.status = statusFromShow(x.child("show").text());
				c.statusText = x.child("status").text();
				x.reset();
				FastXml update = x.child("x", "vcard-temp:x:update");
				if (update.name().length() > 0)
				{
					c.avatarHash = update.child("photo").text();
					requestAvatar(from, c.avatarHash);
				}

				if (isNew)
				{
					r.users.addContact(c);
					addInfoLine(room, nick + " has joined", true);
				}
				else
				{
					r.users.updateContact(c);
				}

				if (self)
				{
					// 110 confirms the nick the server gave us (210 = changed by the server)
					if (codes.contains("110"))
						r.nick = nick;
					// Our own affiliation and role are copied onto the Room.
					r.affiliation = c.affiliation;
					r.role = c.role;
					Global.eventListener.sendEvent(EventListener.ROOM_CHANGED, room, null);
				}
			}
		});
	}

	public void onXmppMucList(final String fjid, final FastXml x)
	{
		// The list goes to the screens as XML text inside the bundle.
		postXmppEvent("XMPP_MUC_LIST", bundle("fjid", fjid, "data", x.toString()));
	}

	public void onXmppRoomConfiguration(String id, FastXml xml)
	{
		// xml is the whole iq; the room comes from its sender, not from the id
		postXmppEvent("XMPP_ROOM_CONFIGURATION", bundle("fjid", FastXmpp.trimJid(xml.attr("from")), "data", xml.child("query").toString()));
	}

	public void onXmppTelnoBexMessage(final String msg, final String fjid)
	{
		post(new Runnable()
		{
			public void run()
			{
				// The event parameter is the sender unless the text parses as a mypage answer.
				String param = fjid;
				// "mypage <url> <balance>"
				if (msg.startsWith("mypage "))
				{
					// Example: "mypage U 12.50" sets the url to U and the balance to 12.5. A
					// balance that does not parse leaves the old balance, but the url and
					// timestamp are still updated.
					List<String> parts = Utils.strSplit(msg.trim(), " ");
					if (parts.size() >= 3)
					{
						Global.telnobex_url = parts.get(1);
						try
						{
							Global.telnobex_balance = Double.parseDouble(parts.get(2));
						}
						catch (NumberFormatException e)
						{
							Debug.log("BridanoService::onXmppTelnoBexMessage bad balance msg=" + msg);
						}
						Global.telnobex_timestamp = System.currentTimeMillis();
						param = "MYPAGE";
					}
				}
				Global.eventListener.sendEvent(EventListener.TELNOBEX_MESSAGE, param, bundle("message", msg));
			}
		});
	}

	public void onXmppErrorMessage(final String fjid, final String code, final String descr)
	{
		post(new Runnable()
		{
			public void run()
			{
				String jid = FastXmpp.trimJid(fjid);
				// For room occupants the chat key is the full jid, matching onXmppMessage.
				String chatJid = Global.rooms.containsKey(jid) ? fjid : jid;
				// The line is added only when a chat with that key already exists.
				if (Global.chatListener.getChat(chatJid) != null)
					addInfoLine(chatJid, "Message not delivered: " + (descr.length() > 0 ? descr : code), false);
			}
		});
	}

	//
	// FastXmppListener: vCard / avatars
	//

	public void onXmppVCard(final String fjid, FastXml xml)
	{
		final String vcard = xml.toString();
		final byte[] photo = Base64.decode(xml.child("PHOTO").child("BINVAL").text());
		// With no photo, both the hash and the saved avatar are skipped and the hash is empty.
		final String hash = photo.length > 0 ? SHA1.encode(photo) : "";
		String bare = FastXmpp.trimJid(fjid);
		// An empty fjid or our own bare jid means this is our own vCard.
		final boolean own = (fjid.length() == 0 || bare.equals(Global.xmpp.jid()));
		// occupants are known by room/nick, contacts by the bare jid
		final String jid = own ? Global.xmpp.jid() : (Global.rooms.containsKey(bare) ? fjid : bare);

		// The avatar is saved on the connection thread, before the UI update is posted.
		if (photo.length > 0)
			Global.avatars.saveAvatarForJid(jid, hash, photo);
		if (own)
		{
			SharedPreferences.Editor e = getSharedPreferences("com.bridano.vcard", Context.MODE_PRIVATE).edit();
			e.putString("vcard", vcard);
			e.apply();
			// The stored own hash changes only when the photo differs.
			if (!hash.equals(Global.xmpp.getAvatarHash()))
				Global.xmpp.setAvatarHash(hash);
		}

		post(new Runnable()
		{
			public void run()
			{
				// Removed under the same key requestAvatar used: room/nick for occupants, the bare
				// jid for contacts.
				Global.waitForVcardAvatarsMap.remove(jid);
				Room r = Global.rooms.get(FastXmpp.trimJid(jid));
				// A room occupant is checked first, then the contact list.
				if (r != null && r.users.getContact(jid) != null)
				{
					Contact c = r.users.getContact(jid);
					c.avatarHash = hash;
					r.users.updateContact(c);
				}
				else if (Global.contactListener.getContact(jid) != null)
				{
					Contact c = Global.contactListener.getContact(jid);
					c.avatarHash = hash;
					Global.contactListener.updateContact(c);
				}
				Global.eventListener.sendEvent(EventListener.AVATAR_CHANGED, "", bundle("jid", jid, "hash", hash));
				Global.eventListener.sendEvent(EventListener.XMPP, "XMPP_VCARD", bundle("fjid", fjid, "vcard", vcard, "hash", hash));
			}
		});
	}

	public void onXmppVCardError(final String fjid, final FastXml xml)
	{
		post(new Runnable()
		{
			public void run()
			{
				// Both forms are removed because the error may come from a full or a bare jid.
				Global.waitForVcardAvatarsMap.remove(fjid);
				Global.waitForVcardAvatarsMap.remove(FastXmpp.trimJid(fjid));
				Global.eventListener.sendEvent(EventListener.XMPP, "XMPP_VCARD_FAILED", bundle("fjid", fjid, "error", xml.toString()));
			}
		});
	}

	public void onXmppVCardUpdateError(String fjid, FastXml xml)
	{
		Debug.log("BridanoService::onXmppVCardUpdateError fjid=" + fjid + ", xml=" + xml);
	}

	//
	// FastXmppListener: query results
	//

	public void onXmppDiscoItems(String fjid, ArrayList<DiscoItem> items)
	{
		Bundle b = bundle("fjid", fjid);
		// A null list becomes an empty one, so receivers always get a list.
		b.putParcelableArrayList("items", items != null ? items : new ArrayList<DiscoItem>());
		postXmppEvent("XMPP_DISCO_ITEMS", b);
	}

	public void onXmppDiscoItemsError(String fjid, FastXml xml)
	{
		postXmppEvent("XMPP_DISCO_ITEMS_ERROR", bundle("fjid", fjid, "error", xml.toString()));
	}

	public void onXmppDiscoInfo(String fjid, ArrayList<DiscoIdentity> identities, ArrayList<String> features)
	{
		Bundle b = bundle("fjid", fjid);
		b.putParcelableArrayList("identities", identities != null ? identities : new ArrayList<DiscoIdentity>());
		b.putStringArrayList("features", features != null ? features : new ArrayList<String>());
		postXmppEvent("XMPP_DISCO_INFO", b);
	}

	public void onXmppDiscoInfoError(String fjid, FastXml xml)
	{
		postXmppEvent("XMPP_DISCO_INFO_ERROR", bundle("fjid", fjid, "error", xml.toString()));
	}

	public void onXmppRegisterForm(String fjid, FastXml xml)
	{
		postXmppEvent("XMPP_REGISTER_FORM", bundle("fjid", fjid, "form", xml.toString()));
	}

	public void onXmppRegisterFormError(String fjid, FastXml xml)
	{
		postXmppEvent("XMPP_REGISTER_FORM_ERROR", bundle("fjid", fjid, "error", xml.toString()));
	}

	public void onXmppRegisterSubmitError(String fjid, FastXml xml)
	{
		postXmppEvent("XMPP_REGISTER_SUBMIT_ERROR", bundle("fjid", fjid, "error", xml.toString()));
	}

	public void onXmppRegisterSubmitOk(String fjid)
	{
		postXmppEvent("XMPP_REGISTER_SUBMIT_OK", bundle("fjid", fjid));
	}

	public void onXmppExecuteCommandResult(String fjid, FastXml xml)
	{
		postXmppEvent("XMPP_EXECUTE_COMMAND_RESULT", bundle("fjid", fjid, "command", xml.toString()));
	}

	public void onXmppExecuteCommandError(String fjid, FastXml xml)
	{
		postXmppEvent("XMPP_EXECUTE_COMMAND_ERROR", bundle("fjid", fjid, "error", xml.toString()));
	}

	public void onXmppSearchForm(String fjid, FastXml xml)
	{
	}

	public void onXmppSearchFormError(String fjid, FastXml xml)
	{
		postXmppEvent("XMPP_SEARCH_FORM_ERROR", bundle("fjid", fjid, "error", xml.toString()));
	}

	public void onXmppSearchResult(String fjid, FastXml xml)
	{
	}

	public void onXmppSearchResultError(String fjid, FastXml xml)
	{
		postXmppEvent("XMPP_SEARCH_RESULT_ERROR", bundle("fjid", fjid, "error", xml.toString()));
	}

	//
	// FastXmppListener: in-band registration / password recovery (pre-auth)
	//

	public void onXmppInbandRegistrationQuery(String fjid, FastXml xml)
	{
		// Every registration result resets the state to 0, since a registration leaves no
		// signed-in session.
		Global.connectionState = 0;
		postXmppEvent("XMPP_INBAND_REGISTRATION_QUERY", bundle("fjid", fjid, "data", xml.toString()));
	}

	public void onXmppInbandRegistrationError(String fjid, FastXml xml)
	{
		Global.connectionState = 0;
		postXmppEvent("XMPP_INBAND_REGISTRATION_ERROR", bundle("fjid", fjid, "error", xml.toString()));
	}

	public void onXmppInbandRegistrationSuccess(String fjid)
	{
		Global.connectionState = 0;
		postXmppEvent("XMPP_INBAND_REGISTRATION_SUCCESS", bundle("fjid", fjid));
	}

	public void onXmppInbandPasswordRecoveryQuery(String fjid, FastXml xml)
	{
		Global.connectionState = 0;
		postXmppEvent("XMPP_INBAND_PASSWORD_RECOVERY_QUERY", bundle("fjid", fjid, "data", xml.toString()));
	}

	public void onXmppInbandPasswordRecoveryQueryError(String fjid, FastXml xml)
	{
		// the screen waits for one error event for both steps
		onXmppInbandPasswordRecoveryError(fjid, xml);
	}

	public void onXmppInbandPasswordRecoveryError(String fjid, FastXml xml)
	{
		Global.connectionState = 0;
		postXmppEvent("XMPP_INBAND_PASSWORD_RECOVERY_ERROR", bundle("fjid", fjid, "error", xml.toString()));
	}

	public void onXmppInbandPasswordRecoverySuccess(String fjid)
	{
		Global.connectionState = 0;
		postXmppEvent("XMPP_INBAND_PASSWORD_RECOVERY_SUCCESS", bundle("fjid", fjid));
	}

	//
	// FastXmppListener: queries addressed to us
	//

	public void onXmppDiscoInfoRequest(String fjid, String id)
	{
		// Answered from the connection thread; the features listed here are the ones advertised to
		// other clients.
		Global.xmpp.sendIqResult(fjid, id, "<query xmlns='http://jabber.org/protocol/disco#info'>"
			+ "<identity category='client' type='phone' name='Bridano'/>"
			+ "<feature var='http://jabber.org/protocol/disco#info'/>"
			+ "<feature var='http://www.google.com/xmpp/protocol/voice/v1'/>"
			+ "<feature var='vcard-temp'/>"
			+ "<feature var='http://jabber.org/protocol/muc'/>"
			+ "<feature var='jabber:iq:version'/>"
			+ "<feature var='jabber:iq:last'/>"
			+ "<feature var='urn:xmpp:ping'/>"
			+ "</query>");
	}

	public void onXmppIqVersion(String fjid, String id)
	{
		Global.xmpp.sendIqResult(fjid, id, "<query xmlns='jabber:iq:version'><name>Bridano</name><version>"
			+ FastXml.xmlEscape(Global.appVersion) + "</version><os>"
			+ FastXml.xmlEscape("Android " + Build.VERSION.RELEASE) + "</os></query>");
	}

	public void onXmppIqLast(String fjid, String id)
	{
		// Always reports zero seconds idle.
		Global.xmpp.sendIqResult(fjid, id, "<query xmlns='jabber:iq:last' seconds='0'/>");
	}

	public void onXmppSession(FastXml xml)
	{
		// an incoming session opens its relay sockets as soon as it exists
		setEncryption();
		// setEncryption runs first so the new session uses the current setting.
		Global.jungle.OnSession(xml.child("session"), xml.attr("id"), xml.attr("from"), xml.attr("to"));
	}

	public void onXmppClientVersion(String fjid, String client, String version, String os)
	{
	}

	public void onXmppClientVersionError(String fjid, FastXml xml)
	{
	}

	public void onXmppSharedStatus()
	{
	}

	public void onXmppGoogleCaptcha(String token)
	{
	}

	// file transfer has no screen
	public void onXmppFileTransferOffer(String fjid, String id, FastXml xml)
	{
	}

	public void onXmppFileTransferOpen(String fjid, String id, FastXml xml)
	{
	}

	public void onXmppFileTransferData(String fjid, String id, FastXml xml, boolean iq)
	{
	}

	public void onXmppFileTransferClose(String fjid, String id, FastXml xml)
	{
	}

	public void onXmppFileTransferOfferResultOk(String fjid, String id, FastXml xml)
	{
	}

	public void onXmppFileTransferOpenResultOk(String fjid, String id)
	{
	}

	public void onXmppFileTransferError(String fjid, String id, FastXml xml)
	{
	}

	public void onXmppFileTransferNetworkAddressResult(String fjid, String id, FastXml xml)
	{
	}

	public void onXmppFileTransferProxy(String fjid)
	{
	}

	public void onXmppFileTransferStreamhostNotify(String fjid, String id)
	{
	}

	public void onXmppFileTransferProxyActivateOk(String fjid, String id)
	{
	}

	public void onXmppFileTransferInitiateBytestream(String fjid, String id, FastXml query)
	{
	}

	public void onXmppFileTransferDiscoInfo(String fjid, String id, FastXml xml)
	{
	}

	//
	// JungleCallback: every on* is raised as (session_id, remote full jid)
	//

	private static CallInfo findCall(String sid)
	{
		// A linear search by session id. An outgoing call has an empty id until onOutgoingCall
		// sets it.
		for (CallInfo ci : Global.calls.values())
		{
			if (ci.sessionId.equals(sid))
				return ci;
		}
		return null;
	}

	private static void sendCallEvent(String fjid, CallInfo ci, String reason)
	{
		Bundle b = new Bundle();
		b.putInt("state", ci.state);
		b.putString("reason", reason);
		b.putLong("call_begin_millis", ci.call_begin_millis);
		Global.eventListener.sendEvent(EventListener.JUNGLE, fjid, b);
	}

	private static void setCallState(final String sid, final String fjid, final int state)
	{
		post(new Runnable()
		{
			public void run()
			{
				CallInfo ci = findCall(sid);
				if (ci == null)
					return;
				ci.state = state;
				// ACCEPTED stops the ring tone; ESTABLISHED starts the clock that
				// call_begin_millis reports.
				if (state == CallInfo.CALL_STATE_ACCEPTED)
					Global.player.stop();
				if (state == CallInfo.CALL_STATE_ESTABLISHED)
					ci.call_begin_millis = PlatformUtils.clock();
				sendCallEvent(fjid, ci, "");
			}
		});
	}

	public void onReleasedCall(final String sid, final String fjid, final String reason, int duration)
	{
		Debug.log("BridanoService::onReleasedCall sid=" + sid + ", fjid=" + fjid + ", reason=" + reason + ", duration=" + duration);
		post(new Runnable()
		{
			public void run()
			{
				// Removing the id also clears it when no call is found. It returns true only if
				// onAudioError recorded it.
				boolean audioError = sAudioErrors.remove(sid);
				CallInfo ci = findCall(sid);
				if (ci == null)
					return;
				ci.state = CallInfo.CALL_STATE_RELEASED;
				ci.call_end_millis = PlatformUtils.clock();
				Global.player.playCallEnded();
				// An audio error is reported instead of the engine's reason; a null reason becomes
				// empty.
				sendCallEvent(fjid, ci, audioError ? "AUDIO_ERROR" : (reason != null ? reason : ""));
			}
		});
	}

	public void onInterrupt(String sid, String fjid)
	{
	}

	public void onOutgoingCall(String sid, String to)
	{
		// raised inside Call on sWorker, before the initiate is sent
		CallInfo ci = sCallingInfo;
		if (ci != null)
			ci.sessionId = sid;
	}

	public void onIncomingCall(final String sid, final String fjid)
	{
		post(new Runnable()
		{
			public void run()
			{
				// Any call that is not released makes us busy, and the new session is terminated
				// on sWorker.
				for (CallInfo other : Global.calls.values())
				{
					if (other.state != CallInfo.CALL_STATE_RELEASED)
					{
						// busy
						background(new Runnable()
						{
							public void run()
							{
								Global.jungle.Terminate(sid);
							}
						});
						return;
					}
				}

				Contact c = MiscUtils.getContactForJid(fjid);
				if (c == null)
					c = MiscUtils.createAdditionalContact(fjid);
				CallInfo ci = new CallInfo();
				ci.fjid = fjid;
				ci.incoming = true;
				ci.sessionId = sid;
				ci.state = CallInfo.CALL_STATE_CALLING;
				// Calls are keyed by Contact, so a new call replaces that contact's earlier entry.
				Global.calls.put(c, ci);

				Context ctx = Global.networkConnection.context;
				Intent intent = new Intent(ctx, IncomingCallActivity.class);
				// NEW_TASK is needed because the activity is started from a non-activity context.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("jid", c.jid);
				ctx.startActivity(intent);

				Global.player.playCallRingin();
				sendCallEvent(fjid, ci, "");
			}
		});
	}

	public void onOutgoingAccepted(String sid, String fjid)
	{
		setCallState(sid, fjid, CallInfo.CALL_STATE_ACCEPTED);
	}

	public void onIncomingAccepted(String sid, String fjid)
	{
		setCallState(sid, fjid, CallInfo.CALL_STATE_ACCEPTED);
	}

	public void onOutgoingEstablished(String sid, String fjid)
	{
		setCallState(sid, fjid, CallInfo.CALL_STATE_ESTABLISHED);
	}

	public void onIncomingEstablished(String sid, String fjid)
	{
		setCallState(sid, fjid, CallInfo.CALL_STATE_ESTABLISHED);
	}

	public void onAudioError(final String sid, String fjid)
	{
		post(new Runnable()
		{
			public void run()
			{
				sAudioErrors.add(sid);
				background(new Runnable()
				{
					public void run()
					{
						Global.jungle.Terminate(sid);
					}
				});
			}
		});
	}

	public ZConnection GetNetworkConnection()
	{
		return Global.networkConnection;
	}

	public String GetFullJID()
	{
		return Global.xmpp.fullJid();
	}

	public void IQSendResult(String id, String to)
	{
		Global.xmpp.sendIqResult(to, id, "");
	}

	public void IQSendSet(String to, String xml)
	{
		Global.xmpp.sendIqSet(to, xml);
	}

	//
	// Static API for the screens (UI thread, except pingStunList)
	//

	private static String chooseCodec()
	{
		return Global.networkConnection.context.getSharedPreferences("com.bridano.settings", Context.MODE_PRIVATE).getString("codec5", "");
	}

	/** Setting "encryption": 1 standard, 2 obfuscated STUN and encrypted RTP. */
	private static void setEncryption()
	{
		// The same setting, with default 1, drives both the RTP and the STUN version.
		int v = Integer.parseInt(Global.networkConnection.context.getSharedPreferences("com.bridano.settings", Context.MODE_PRIVATE).getString("encryption", "1"));
		JungleSession.JungleRTPVersion = v;
		JungleSession.JungleSTUNVersion = v;
	}

	public static void makeVoiceCall(Contact c, int networkReachability, String carrierName)
	{
		Debug.log("BridanoService::makeVoiceCall jid=" + c.jid + ", reachability=" + networkReachability + ", carrier=" + carrierName);
		// prefer the resource that announced voice
		String fjid = c.fulljid;
		// Example: resources with voice at priority 1 and 3 and one without voice at priority 5
		// select the priority 3 one. With no voice resource, c.fulljid is used.
		int priority = Integer.MIN_VALUE;
		if (c.statusInfo != null)
		{
			for (StatusInfo si : c.statusInfo.values())
			{
				if (si.voice && si.priority > priority)
				{
					fjid = si.fulljid;
					priority = si.priority;
				}
			}
		}

		final CallInfo ci = new CallInfo();
		ci.fjid = fjid;
		ci.incoming = false;
		ci.sessionId = "";
		ci.state = CallInfo.CALL_STATE_CALLING;
		// The call is registered and announced before Call runs on sWorker.
		Global.calls.put(c, ci);
		Global.player.playCallRingout();
		sendCallEvent(fjid, ci, "");

		final String to = fjid;
		final String codec = chooseCodec();
		setEncryption();
		background(new Runnable()
		{
			public void run()
			{
				// Set only while Call runs, so that onOutgoingCall, raised inside it, can give ci
				// its session id.
				sCallingInfo = ci;
				String sid = Global.jungle.Call(to, codec);
				sCallingInfo = null;
				// a session id reached ci through onOutgoingCall
				if (sid != null)
					return;
				post(new Runnable()
				{
					public void run()
					{
						// Skipped if onReleasedCall already ended this call.
						if (ci.state == CallInfo.CALL_STATE_RELEASED)
							return;
						ci.state = CallInfo.CALL_STATE_RELEASED;
						ci.call_end_millis = PlatformUtils.clock();
						Global.player.stop();
						sendCallEvent(to, ci, "EndedByInitFailed");
					}
				});
			}
		});
	}

	public static void acceptIncomingCall(Contact c, int networkReachability, String carrierName)
	{
		Debug.log("BridanoService::acceptIncomingCall jid=" + c.jid + ", reachability=" + networkReachability + ", carrier=" + carrierName);
		final CallInfo ci = Global.calls.get(c);
		// Ringing stops even when the contact has no call.
		Global.player.stop();
		if (ci == null)
			return;
		final String codec = chooseCodec();
		setEncryption();
		background(new Runnable()
		{
			public void run()
			{
				// If Accept fails, the session is terminated on the same worker.
				if (!Global.jungle.Accept(ci.sessionId, codec))
					Global.jungle.Terminate(ci.sessionId);
			}
		});
	}

	/**
	 * Safe without a call: Back/Home/badge call it every time.
	 */
	public static void terminateCall(Contact c)
	{
		final CallInfo ci = Global.calls.get(c);
		// Released calls are skipped; the player is stopped in every case.
		if (ci != null && ci.state != CallInfo.CALL_STATE_RELEASED)
		{
			background(new Runnable()
			{
				public void run()
				{
					Global.jungle.Terminate(ci.sessionId);
				}
			});
		}
		Global.player.stop();
	}

	/**
	 * Blocking. Pings every server, updates the entries in place, sorts the list and saves it.
	 */
	public static void pingStunList(List<BridanoStunIp> list)
	{
		ZConnection conn = Global.networkConnection;
		// created by the service; nothing to ping with before it ever ran
		if (conn == null)
			return;
		for (BridanoStunIp ip : list)
		{
			// results[0] receives the level and results[1] the latency. The preset -1 stays when
			// there is no answer, and is then mapped to MAX_LATENCY.
			int[] results = new int[] { 0, -1 };
			// The last-but-one flag is 1 only when the secure STUN version is active.
			conn.PingTurn(0, ip.addr, ip.port, results, 0, 20, JungleSession.JungleSTUNVersion == JungleSession.JungleSTUNVersionSecure ? 1 : 0, ZConnection.NUMBER_OF_PROBES);
			ip.level = results[0];
			ip.latency = results[1] < 0 ? BridanoStunIp.MAX_LATENCY : results[1];
			ip.timestamp = new CommonTime();
			Debug.log("BridanoService::pingStunList addr=" + ip.addr + ":" + ip.port + ", level=" + ip.level + ", latency=" + ip.latency);
		}
		// The list is sorted with the shared comparator, then saved.
		Collections.sort(list, Global.bridanoStunIpComparator);
		Global.bridanoTurnList.save(conn.context, list);
	}

	/**
	 * Readable text of an XMPP error (the stanza or the error element itself); never null.
	 */
	public static String getErrorMessage(String fjid, FastXml errorXml)
	{
		// Accepts either the error element itself or a stanza containing one.
		FastXml e = errorXml.name().equals("error") ? errorXml : errorXml.child("error");
		String text = e.child("text").text();
		if (text.length() > 0)
			return text;

		FastXml x = new FastXml();
		e.reset();
		while (e.nextChild(x))
		{
			String name = x.name();
			// Example: a first child item-not-found becomes "Item not found". Names are non-empty
			// here, so substring(0, 1) is always valid.
			if (name.length() > 0 && !name.equals("text"))
			{
				String s = name.replace('-', ' ');
				return s.substring(0, 1).toUpperCase() + s.substring(1);
			}
		}

		String code = e.attr("code");
		// Example: code 404 with no text gives "Error 404".
		if (code.length() > 0)
			return e.text().length() > 0 ? e.text() : "Error " + code;

		Debug.log("BridanoService::getErrorMessage fjid=" + fjid + ", error=" + errorXml);
		return "Unknown error";
	}
}
