/*
 * Holds process-wide static state shared by activities, fragments and services. It covers the
 * event and dialog listeners, database, XMPP and network connections, caches, call and room maps,
 * and flags and strings for registration, account and connection status. Only primitive and
 * empty-string defaults are set here, so every object field stays null until other code assigns
 * it. Code such as the dialog fragments and IncomingCallActivity dereferences eventListener and
 * dialogListener directly, so those must be assigned first. No field is synchronized, so
 * concurrent access needs care.
 */
package com.bridano.android;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.LruCache;

import com.telnobex.ZConnection;
import com.telnobex.jungle.JungleManager;
import com.bridano.misc.BridanoIpList;
import com.bridano.misc.BridanoStat;
import com.bridano.misc.BridanoStunIpComparator;
import com.bridano.misc.BridanoStunList;
import com.bridano.misc.BridanoUrlList;
import com.bridano.xmpp.FastXmpp;

import java.util.List;
import java.util.Map;

public class Global {
	
	public static Handler mUiHandler;
	public static LruCache<String, Bitmap> bitmapCache;
	
	public static List <Contact> phonesList;
	public static boolean phonesLoading = false;
	
	public static Map <String, String> waitForVcardAvatarsMap;
	
	public static FastXmpp xmpp;
	public static int connectionState;
	
	public static DatabaseHandler db;
	
	/**
	 * Used to register observers and send events, for example DTMF key presses and the observer
	 * set of the incoming-call screen.
	 */
	public static EventListener eventListener;
	public static Smiles smiles;
	public static Avatar avatars;
	public static JungleManager jungle;
	public static ZConnection networkConnection;
	public static Player player;

	public static ChatListener chatListener;
	public static ContactListener contactListener;
	public static RecentListener recentListener;
	public static AreaCode areaCodes;
	public static Map <String, Room> rooms;
	public static Map <Contact, CallInfo> calls;
	public static NotificationListener notificationListener;
	/**
	 * Receives the positive, negative and cancel reports from both dialog fragments, each passing
	 * the fragment itself.
	 */
	public static DialogListener dialogListener;
	
	public static BridanoIpList bridanoIpList;
	public static BridanoStat bridanoStat;
	public static BridanoStunList bridanoTurnList;
	public static BridanoStunIpComparator bridanoStunIpComparator;
	public static BridanoUrlList bridanoUrlList;
	
	public static String telnobex_url = "";
	public static long telnobex_timestamp = 0;
	public static double telnobex_balance;
	
	public static String activeChat = "";

	public static String registrationForm = "";
	public static String registrationDomain = "";
	public static boolean passwordRecovery;
	
	public static boolean registerNewAccount = false;
	public static boolean createBridanoAccount = false;
	
	public static int initialStatus = 1;
	
	/**
	 * IncomingCallActivity sets this true in onResume and false in onPause.
	 */
	public static boolean isAppVisible;
	
	public static long recentRowId = Long.MAX_VALUE;
	
	public static boolean normalStart = false;
	
	public static String deviceId = "";
	public static String appVersion = "";
	
	public static String srvHost = "";
	public static String srvPort = "";
	public static String syslogUsername = "";
	public static String syslogAccount = "";
	
	public static boolean showSendDebug = false;

	/**
	 * Both permissions start out true and stay that way until other code clears them.
	 */
	public static boolean permission_contacts = true;
	public static boolean permission_microphone = true;
	
}
