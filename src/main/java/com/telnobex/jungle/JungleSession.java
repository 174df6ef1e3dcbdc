/*
 * Runs one voice call session on its own thread. The constructor resets shared counters and
 * timers, sets up the AES ciphers and resumes the thread. Main then polls every 50 ms for answer
 * and RTP timeouts, socket health and delayed candidate announcements. Accept picks a codec,
 * starts the player and recorder, and sends the accept stanza through the callback; Terminate
 * sends the terminate stanza and reports the release once. Sockets come from a rotating TURN
 * server list, get copies of the remote candidates received by XMPP, and move from Active to
 * Suspended, then MarkedForRemove, then removal.
 */
package com.telnobex.jungle;

import com.telnobex.Debug;
import com.telnobex.ZMutex;
import com.telnobex.ZThread;
import com.telnobex.ZTime;
import com.bridano.android.Global;
import com.bridano.misc.BridanoStunIp;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The ZThread base runs Main, and Close stops it through the volatile terminate flag.
 */
public class JungleSession extends ZThread
{
	/**
	 * Main checks Init and the two Waiting states against the answer timeout, and the Accepted and
	 * Established states against the RTP timeout; Terminated makes Terminate return false without
	 * sending anything.
	 */
	enum State
	{
		Init,
		IncomingWaitingLocalAccept,
		OutgoingWaitingRemoteAccept,
		IncomingAccepted,
		OutgoingAccepted,
		IncomingEstablished,
		OutgoingEstablished,
		Terminated
	};

	/**
	 * Reasons passed to Terminate; GetReleaseText turns each into the text handed to
	 * onReleasedCall.
	 */
	enum Code
	{
		EndedByLocalUser,
		EndedByRemoteUser,
		EndedByRemoteRejected,
		EndedByTransportFail,
		EndedByLocalNoAnswer,
		EndedByRemoteNoAnswer,
		EndedByCannotStartRTP,
		EndedByInitFailed,
	};

	/**
	 * These statistics are static, so every session shares them; the constructor and each
	 * CheckSockets pass zero them, so after a pass they hold counts for about the last second.
	 */
	public static int		voice_packet_loss;
	public static int		pong_received,ping_received;
	public static int		ping_sent;
	public static int		voice_received;
	public static int		voice_sent;

	/**
	 * Values are microseconds to match MicroSecondsFrom: 28 s without RTP once accepted ends the
	 * call with EndedByTransportFail, and 38 s after creation while still waiting ends it with a
	 * no-answer code.
	 */
	public static final long		DEFAULT_PING_TIMEOUT = 28L*1000L*1000L;
	public static final long		DEFAULT_SESSION_ANSWER = 38L*1000L*1000L;

	/**
	 * MAX_PAYLOADS sizes his_caps, MAX_SOCKETS sizes rtp_sockets and MAX_CANDIDATES bounds the
	 * copy from xmpp_candidates; AES_BLOCK_SIZE sets how much of each packet EncryptPacket and
	 * DecryptPacket process.
	 */
	public static final int SPEAKER_NORMAL = 0,
							SPEAKER_LOUD = 1,
							SPEAKER_BLUETOOTH = 2,
							AES_BLOCK_SIZE = 16,
							MAX_PAYLOADS = 10,
							MAX_CANDIDATES = 10,
							MAX_SOCKETS = 5,
							JungleRTPVersionStandard = 1,
							JungleRTPVersionSecure = 2,
							JungleSTUNVersionStandard = 1,
							JungleSTUNVersionSecure = 2;

	/**
	 * CodecPayloadBitrate maps this mode to a speex bitrate, so the default 4 gives 8000; mode 3
	 * or any value above 5 matches no speex branch and yields 64000.
	 */
	public static int	JungleSpeexMode=4;
	public static int	JungleVolume=100;
	public static int	JungleSpeaker=0;
	/**
	 * Static, so SetRTPVersion and SetStunVersion on any session change these for all sessions.
	 */
	public static int	JungleRTPVersion=JungleRTPVersionStandard,JungleSTUNVersion=JungleSTUNVersionStandard;
	public static final int PCMX_BLOB_SIZE=220,JungleStunBlobSpace=0;

	/**
	 * Microseconds. STUN candidates are announced 1 s after Accept and TURN ones after 1.5 s.
	 * Socket passes run at least 1 s apart, a new socket needs 2 s since the last add, and a
	 * failed socket waits 5 s suspended and then 2 s marked before it is closed.
	 */
	public static final long DEFAULT_ADD_STUN_CANDIDATE_DELAY		=	1000L*1000L;
	public static final long DEFAULT_ADD_TURN_CANDIDATE_DELAY		=	1500L*1000L;
	public static final long DEFAULT_ADD_SOCKET_INTERVAL			=	2000L*1000L;
	public static final long DEFAULT_CHECK_SOCKETS_INTERVAL		=	1000L*1000L;
	public static final long DEFAULT_CANDIDATE_CHECK_AVAIL			=	1000L*1000L;
	public static final long DEFAULT_CANDIDATE_PING_INTERVAL		=	200L*1000L;
	public static final long DEFAULT_CANDIDATE_KEEPALIVE			=	2000L*1000L;
	public static final long DEFAULT_SOCKET_SUSPEND_TIME			=	5000L*1000L;
	public static final long DEFAULT_SOCKET_WAIT_FOR_REMOVE_TIME	=	2000L*1000L;	// 2 seconds
	public static final long DEFAULT_CANDIDATE_DEADTIME			=	10000L*1000L;

	/**
	 * AppendHISCaps fills the first null slot and nothing clears slots, so non-null entries run
	 * contiguously from index 0; FindBestCodec depends on this by indexing up to GetHISCapsNum.
	 */
	public JunglePayload his_caps[] = new JunglePayload[MAX_PAYLOADS];
	public Cipher aes_encryptor,aes_decryptor;
	/**
	 * A null slot is free; CheckSockets fills the first free slot and nulls a slot when it removes
	 * its socket.
	 */
	public UDPSTUNSocket	rtp_sockets[] = new UDPSTUNSocket[MAX_SOCKETS];
	/**
	 * CreateUDPSTUNSocket always tries index 0 and moves a server that fails to connect to the
	 * end.
	 */
	public List<BridanoStunIp> turn_list;
	/**
	 * Remote candidates received over XMPP; each new socket gets its own copies of them.
	 */
	public JungleCandidateList xmpp_candidates;

	/**
	 * Both start at 0, so the first CheckSockets pass runs at once and may add a socket straight
	 * away.
	 */
	public ZTime	last_check_sockets,last_added_sockets_time;
	/**
	 * Zero means not yet accepted, and ResendMyCandidatesByXmpp does nothing until Accept sets it.
	 */
	public ZTime accepted_time;

	/**
	 * Volatile because Close sets it from another thread while Main polls it.
	 */
	public volatile boolean terminate=false;
	public State state=State.Init;
	public String session_initiator,session_remote,session_id;
	/**
	 * While session_begin stays 0, Terminate reports a duration of 0.
	 */
	public ZTime session_created,session_begin;
	/**
	 * The RTP timeout is measured from here; the constructor and Accept both reset it.
	 */
	public ZTime last_rtp_received;
	public ZMutex semaphore;

	public XPlayer player;
	public XRecorder recorder;
	public JunglePayload best_codec;
	public JungleCallback callback;
	/**
	 * Set by Accept before FindBestCodec reads it; an empty string means no preference.
	 */
	public String pref_codec;
	
	/**
	 * Select which candidate types ResendMyCandidatesByXmpp includes: local from the start, STUN
	 * and TURN only after their delays.
	 */
	public boolean add_local_candidates, add_stun_candidates, add_turn_candidates;
	
	/**
	 * The counter reset here also clears the statistics of any other session that is running,
	 * since they are static.
	 */
	JungleSession(JungleCallback Callback,String SessionID,String Initiator, String Remote)
	{
		super(5,"JungleSession");
		voice_packet_loss=0;
		pong_received=0;
		ping_received=0;
		ping_sent=0;
		voice_received=0;
		voice_sent=0;
		// The session works on its own copy, so rotating failed servers does not reorder the
		// global list.
		turn_list = new ArrayList<BridanoStunIp>(Global.bridanoTurnList.getList());;
		xmpp_candidates = new JungleCandidateList();
		last_check_sockets = new ZTime(0L);
		last_added_sockets_time = new ZTime(0L);
		accepted_time = new ZTime(0L);
		terminate=false;
		state = State.Init;
		session_initiator = Initiator;
		session_remote = Remote;
		session_id = SessionID;
		session_created = new ZTime();
		session_begin = new ZTime(0L);
		last_rtp_received = new ZTime();
		semaphore = new ZMutex();
		player = null;
		recorder = null;
		best_codec = null;
		callback = Callback;
		
///Creating candidates we share with remote side 
		add_local_candidates = true;
		add_stun_candidates = false;
		add_turn_candidates = false;
		
		// Without a callback the ciphers stay null and Resume is never called, so Main does not
		// run.
		if (callback==null)
		{
			if (Debug.ON) System.out.println("JungleSession()	Callback is NULL pointer!");
		}
		else
		{
			byte[] key	= new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
			// If cipher setup throws, SetSharedKey leaves both ciphers null, and packet encryption
			// and decryption then only log and return.
			SetSharedKey(key);

			// Reset again just before the thread is resumed, so the RTP timeout counts from thread
			// start.
			last_rtp_received = new ZTime();

			Resume();
		};
	};

	/**
	 * Stops the thread first so Main no longer touches sockets while they are closed, then closes
	 * the media, the codecs and the sockets. It does not call Terminate, so no terminate stanza or
	 * release callback comes from here.
	 */
	public void Close()
	{
		if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::Close()	Waiting session thread to terminate...");
		terminate=true;
		WaitForTermination();
		if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::Close()	Session tread awaited!");

		if (recorder!=null)
		{
			if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::Close()	Destroying RTP Recorder...");
			recorder.Close();
		}
		if (player!=null)
		{
			if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::Close()	Sestroying RTP Player...");
			player.Close();
		}

		for (int i=0;i<MAX_PAYLOADS;i++)
		{
			if (his_caps[i]!=null) his_caps[i].Close();
		}

		for (int i=0;i<MAX_SOCKETS;i++)
		{
			if (rtp_sockets[i]!=null)
			{
				if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::Close()	Destroying rtp_socket["+i+"]...");
				rtp_sockets[i].Close();
				rtp_sockets[i]=null;
			}
		}

		if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::Close()	Destructed!");
	}

	/**
	 * Stores the payload in the first free slot; once all 10 slots are filled, further payloads
	 * are silently dropped.
	 */
	public void AppendHISCaps(JunglePayload HIS)
	{
		for (int i=0;i<MAX_PAYLOADS;i++)
		{
			if (his_caps[i]==null)
			{
				his_caps[i]=HIS;
				return;
			}
		}
	}

	/**
	 * With slots filled front to back, the count is also the index one past the last payload.
	 */
	public int GetHISCapsNum()
	{
		int num=0;
		for (int i=0;i<MAX_PAYLOADS;i++)
		{
			if (his_caps[i]!=null) num++;
		}
		return num;
	}

	public static String GetReleaseText(Code RelCode)
	{
		String ret;
		switch (RelCode)
		{
			case EndedByLocalUser: ret="EndedByLocalUser"; break;
			case EndedByRemoteUser: ret="EndedByRemoteUser"; break;
			case EndedByRemoteRejected: ret="EndedByRemoteRejected"; break;
			case EndedByTransportFail: ret="EndedByTransportFail"; break;
			case EndedByLocalNoAnswer: ret="EndedByLocalNoAnswer"; break;
			case EndedByRemoteNoAnswer: ret="EndedByRemoteNoAnswer"; break;
			case EndedByCannotStartRTP: ret="EndedByCannotStartRTP"; break;
			case EndedByInitFailed: ret="EndedByInitFailed"; break;
			default: ret="EndedByUnknown"; break;
		};
		return ret;
	}

	public boolean IsRunning()
	{
		return !terminate;
	}

	/**
	 * With a preference, the capabilities are scanned in list order for the preferred codec.
	 * Otherwise, or when nothing matches, speex is tried from the lowest bitrate up (2150, 3950,
	 * 5950, 8000, 11000), then PCMU, PCMX and PCMY. For example [PCMU, speex 8000] with no
	 * preference yields speex 8000, because all the speex passes run before PCMU.
	 */
	public JunglePayload FindBestCodec()
	{
		JunglePayload ret=null;
		int his_caps_num=GetHISCapsNum();

		if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::FindBestCodec()	Total capabilities = "+his_caps_num);

		if (!pref_codec.equals(""))
		{
			for (int i=0;i<his_caps_num;i++)
			{
				// Only the preference pass skips speex entries whose id is not 98; the fallback
				// passes accept any id.
				if (his_caps[i].name.equals("speex") && !his_caps[i].id.equals("98")) continue;
				if (his_caps[i].name.equals("speex") && pref_codec.equals("speex") && his_caps[i].bitrate.equals("2150")) { ret=his_caps[i]; return ret; };
				if (his_caps[i].name.equals("speex") && pref_codec.equals("speex") && his_caps[i].bitrate.equals("3950")) { ret=his_caps[i]; return ret; };
				if (his_caps[i].name.equals("speex") && pref_codec.equals("speex") && his_caps[i].bitrate.equals("5950")) { ret=his_caps[i]; return ret; };
				if (his_caps[i].name.equals("speex") && pref_codec.equals("speex") && his_caps[i].bitrate.equals("8000")) { ret=his_caps[i]; return ret; };
				if (his_caps[i].name.equals("speex") && pref_codec.equals("speex") && his_caps[i].bitrate.equals("11000")) { ret=his_caps[i]; return ret; };
				// This also matches speex at any bitrate, so with speex preferred the result is
				// the first speex entry with id 98 in list order, e.g. [speex/98/11000,
				// speex/98/2150] yields 11000.
				if (his_caps[i].name.equals(pref_codec)) { ret=his_caps[i]; return ret; };
			};
		};
		for (int i=0;i<his_caps_num;i++)
		{
			if (his_caps[i].name.equals("speex") && his_caps[i].bitrate.equals("2150")) { ret=his_caps[i]; return ret; };
		};
		for (int i=0;i<his_caps_num;i++)
		{
			if (his_caps[i].name.equals("speex") && his_caps[i].bitrate.equals("3950")) { ret=his_caps[i]; return ret; };
		};
		for (int i=0;i<his_caps_num;i++)
		{
			if (his_caps[i].name.equals("speex") && his_caps[i].bitrate.equals("5950")) { ret=his_caps[i]; return ret; };
		};
		for (int i=0;i<his_caps_num;i++)
		{
			if (his_caps[i].name.equals("speex") && his_caps[i].bitrate.equals("8000")) { ret=his_caps[i]; return ret; };
		};
		for (int i=0;i<his_caps_num;i++)
		{
			if (his_caps[i].name.equals("speex") && his_caps[i].bitrate.equals("11000")) { ret=his_caps[i]; return ret; };
		};
		for (int i=0;i<his_caps_num;i++)
		{
			if (his_caps[i].name.equals("PCMU")) { ret=his_caps[i]; return ret; };
		};
		for (int i=0;i<his_caps_num;i++)
		{
			if (his_caps[i].name.equals("PCMX")) { ret=his_caps[i]; return ret; };
		};
		for (int i=0;i<his_caps_num;i++)
		{
			if (his_caps[i].name.equals("PCMY")) { ret=his_caps[i]; return ret; };
		};

		if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::FindBestCodec()	Weird problem, no codecs found! Fallback to PCMU.");
		// As a last resort, PCMU at 8000 is appended and returned. If all slots are already full,
		// the append is dropped and this loop finds no PCMU, because the earlier PCMU pass already
		// failed, so null is returned.
		AppendHISCaps(new JunglePayload("0","PCMU","8000"));
		for (int i=0;i<GetHISCapsNum();i++)
		{
			 if (his_caps[i].name.equals("PCMU")) { ret=his_caps[i]; return ret; };
		};
		return ret;
	}

	/**
	 * best_codec is assigned before the player and recorder are created with this session; a null
	 * codec aborts before either exists.
	 */
	public boolean StartMediaStreams()
	{
		best_codec = FindBestCodec();
		if (best_codec==null)
		{
			if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::StartMediaStreams()	FindBestCodec() returned NULL pointer!");
			return false;
		};
		player = new XPlayer(this);
		recorder = new XRecorder(this);
		if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::StartMediaStreams()	Streams started, codec: "+best_codec.name+"("+best_codec.id+")");
		return true;
	}

	/**
	 * The callback is told of the acceptance before media start, and if media fail the method
	 * returns false without sending a stanza or changing state. pref_codec must be set first
	 * because FindBestCodec reads it.
	 */
	public boolean Accept(String PrefCodec)
	{
		callback.onIncomingAccepted(session_id,session_remote);

		pref_codec = PrefCodec;

		if (!StartMediaStreams())
		{
			if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::Accept()	Cannot start media!");
			return false;
		};

		// Restarts the 28 s RTP timer at acceptance, because IncomingAccepted is one of the states
		// that timeout checks.
		last_rtp_received = new ZTime();

		String payload_xml;
		// With no preference, the full speex ladder plus CN and PCMU is offered; otherwise one
		// payload whose id comes from CodecPayloadType, e.g. "iLBC" gives 102.
		if (PrefCodec.equals(""))
			payload_xml = "<description xmlns='http://www.google.com/session/phone'><payload-type name='speex' id='98' bitrate='2150'/><payload-type name='speex' id='98' bitrate='3950'/><payload-type name='speex' id='98' bitrate='5950'/><payload-type name='speex' id='98' bitrate='8000'/><payload-type name='speex' id='98' bitrate='11000'/><payload-type name='CN' id='13'/><payload-type name='PCMU' id='0'/></description>";
		else
		{
			// Initiators containing this marker get the payload without clockrate and bitrate
			// attributes.
			if (session_initiator.indexOf("/Talk.")>-1)
				payload_xml = String.format((java.util.Locale)null,"<description xmlns='http://www.google.com/session/phone'><payload-type id='%d' name='%s'/><payload-type name='CN' id='13'/></description>",
									CodecPayloadType(PrefCodec),PrefCodec);
			else
				payload_xml = String.format((java.util.Locale)null,"<description xmlns='http://www.google.com/session/phone'><payload-type id='%d' name='%s' clockrate='8000' bitrate='%d' /><payload-type name='CN' id='13'/></description>",
									CodecPayloadType(PrefCodec),PrefCodec,CodecPayloadBitrate(PrefCodec));
		}

		String session_xml = String.format((java.util.Locale)null,"<session id='%s' type='accept' initiator='%s' xmlns='http://www.google.com/session'>%s</session>",
							session_id,session_initiator,payload_xml);
		callback.IQSendSet(session_remote,session_xml);
		// Setting accepted_time starts the delayed STUN and TURN candidate announcements in
		// ResendMyCandidatesByXmpp.
		state = State.IncomingAccepted;
		accepted_time = new ZTime();

		if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::Accept()	Accepted.");
		
		return true;
	}

	public boolean Terminate(Code reason)
	{
		return Terminate(reason,false);
	}
	/**
	 * Only the first call while not Terminated sends anything and reports onReleasedCall, and only
	 * that call returns true. Duration is in whole seconds: 125,400,000 µs since session_begin
	 * gives 125.
	 */
	public boolean Terminate(Code reason,boolean SkipSendingTerminateStanza)
	{
		boolean ret=false;
		ZTime curtime = new ZTime();
		if (state!=State.Terminated)
		{
			int duration = 0;
			if (session_begin.Int64()>0)
				duration = (int)(curtime.MicroSecondsFrom(session_begin).Int64()/1000000L);
			// Skipping the stanza still reports the release and sets Terminated.
			if (SkipSendingTerminateStanza)
			{
				if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::Terminate()	Terminate stanza not sent (skipped)");
			}
			else
			{
				String session_xml = String.format((java.util.Locale)null,"<session type='terminate' id='%s' xmlns='http://www.google.com/session' initiator='%s'/>",
					session_id,session_initiator);
				if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::Terminate()	Terminate stanza sent.");
				callback.IQSendSet(session_remote,session_xml);
			}
			callback.onReleasedCall(session_id,session_remote,GetReleaseText(reason),duration);
			if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::Terminate()	Session state = Terminated");
			// Set after the callback; Main then idles in its Terminated branch or has already
			// broken out.
			state = State.Terminated;
			ret=true;
		};
		return ret;
	}

	/**
	 * Unknown names fall back to 0, the same id as PCMU.
	 */
	public static int CodecPayloadType(String jingle_codec)
	{
		int ret=0;
		if (jingle_codec.equals("GSM"))
			ret=3;
		else if (jingle_codec.equals("iLBC"))
			ret=102;
		else if (jingle_codec.equals("speex"))
			ret=98;
		else if (jingle_codec.equals("PCMU"))
			ret=0;
		else if (jingle_codec.equals("PCMA"))
			ret=8;
		else if (jingle_codec.equals("PCMX"))
			ret=99;
		else if (jingle_codec.equals("PCMY"))
			ret=89;
		else
			ret=0;
		return ret;
	}

	/**
	 * Unknown names, and speex with an unmapped JungleSpeexMode, both yield 64000.
	 */
	public static int CodecPayloadBitrate(String jingle_codec)
	{
		int ret = 0;
		if (jingle_codec.equals("GSM"))
			ret = 13300;
		else if (jingle_codec.equals("iLBC"))
			ret = 13300;
		else if ((jingle_codec.equals("speex")) && (JungleSpeexMode==0))
			ret = 2150;
		else if ((jingle_codec.equals("speex")) && (JungleSpeexMode==1))
			ret = 3950;
		else if ((jingle_codec.equals("speex")) && (JungleSpeexMode==2))
			ret = 5950;
		else if ((jingle_codec.equals("speex")) && (JungleSpeexMode==4))
			ret = 8000;
		else if ((jingle_codec.equals("speex")) && (JungleSpeexMode==5))
			ret = 11000;
		else if (jingle_codec.equals("PCMU"))
			ret = 64000;
		else if (jingle_codec.equals("PCMA"))
			ret = 64000;
		else if (jingle_codec.equals("PCMX"))
			ret = 160000;
		else if (jingle_codec.equals("PCMY"))
			ret = 160000;
		else
			ret = 64000;
		return ret;
	}

	/**
	 * Each 50 ms pass checks terminate, idles while Terminated, applies the answer and RTP
	 * timeouts, then services the sockets and candidate announcements. Any timeout terminates the
	 * session and leaves the loop.
	 */
	@Override
	public void Main()
	{
		while (true)
		{
			if (terminate) break;

			// When another thread terminates the session, the loop sleeps in 20 ms steps until
			// Close sets terminate.
			if (state==State.Terminated)
			{
				Sleep(20);
				continue;
			}

			ZTime curtime = new ZTime();
			// Accepted or Established sessions are unaffected here even after 38 s; only the
			// waiting states and Init time out.
			if (curtime.MicroSecondsFrom(session_created).Int64()>=DEFAULT_SESSION_ANSWER)
			{
				if (state==State.OutgoingWaitingRemoteAccept)
				{
					if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::Main() Remote did not answer!");
					Terminate(Code.EndedByRemoteNoAnswer);
					break;
				}
				else if (state==State.IncomingWaitingLocalAccept || state==State.Init)
				{
					if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::Main() Local did not answer!");
					Terminate(Code.EndedByLocalNoAnswer);
					break;
				};
			};
			// The RTP timeout applies only once a call is accepted, so ringing sessions are
			// governed by the answer timeout alone.
			if (curtime.MicroSecondsFrom(last_rtp_received).Int64()>=DEFAULT_PING_TIMEOUT &&
				(state==State.OutgoingEstablished ||
				 state==State.IncomingEstablished ||
				 state==State.OutgoingAccepted || 
				 state==State.IncomingAccepted))
			{
				if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::Main() No pingable candidates for too long! state = "+state+", time = "+curtime.MicroSecondsFrom(last_rtp_received));
				Terminate(Code.EndedByTransportFail);
				break;
			};

			CheckSockets();
			ResendMyCandidatesByXmpp();

			Sleep(50);
		}
		// Set on every exit path, so IsRunning reports false after a timeout as well as after
		// Close.
		terminate=true;
		if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::Main() Thread terminated!");
		
	}

	/**
	 * Runs at most once per second. Each socket advances one step: an Active socket whose
	 * candidate tested as failed is suspended, a Suspended socket is marked after 5 s, and a
	 * marked socket is closed after 2 s, all measured from state_changed_time. Only Active sockets
	 * whose candidate has not failed count as working.
	 */
	void CheckSockets()
	{
		ZTime curtime = new ZTime();
		if (curtime.MicroSecondsFrom(last_check_sockets).Int64()>=DEFAULT_CHECK_SOCKETS_INTERVAL)
		{
			last_check_sockets = curtime;
			int worked=0;
			int active=0;
			for (int i=0;i<MAX_SOCKETS;i++)
			{
				UDPSTUNSocket s = rtp_sockets[i];
				if (s==null) continue;

				if (s.state==UDPSTUNSocket.State.Suspended)
				{
					if (curtime.MicroSecondsFrom(s.state_changed_time).Int64()>=DEFAULT_SOCKET_SUSPEND_TIME)
					{
						s.SetState(UDPSTUNSocket.State.MarkedForRemove);
						if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::CheckSockets() Marked for remove socket["+i+"]");
					};
				}
				else if (s.state==UDPSTUNSocket.State.MarkedForRemove)
				{
					if (curtime.MicroSecondsFrom(s.state_changed_time).Int64()>=DEFAULT_SOCKET_WAIT_FOR_REMOVE_TIME)
					{
						rtp_sockets[i]=null;
						s.Close();
						if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::CheckSockets() Remove socket["+i+"]");
					};
				}
				else if (s.state==UDPSTUNSocket.State.Active)
				{
					if (s.my_candidate.operational==JungleCandidate.State.TestedFail)
					{
						s.SetState(UDPSTUNSocket.State.Suspended);
						if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::CheckSockets() Suspend failed socket["+i+"], operational="+s.my_candidate.operational);
					}
					else
					{
						worked++;
						active++;
					}
				}
			};
			if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::CheckSockets() active="+active+", worked="+worked);

			// New sockets are added only when none is working and 2 s have passed since the last
			// add. The break allows at most one attempt per pass; a failed attempt leaves
			// last_added_sockets_time unchanged, so the next pass retries with the rotated TURN
			// list.
			if (worked<1 && curtime.MicroSecondsFrom(last_added_sockets_time).Int64()>=DEFAULT_CHECK_SOCKETS_INTERVAL*2)
			{
				for (int i=0;i<MAX_SOCKETS;i++)
				{
					if (rtp_sockets[i]==null)
					{
						UDPSTUNSocket s = CreateUDPSTUNSocket();
						if (s!=null)
						{
							rtp_sockets[i]=s;
							s.SetState(UDPSTUNSocket.State.Active);
							last_added_sockets_time = new ZTime();
							if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::CheckSockets() Add socket["+i+"]");
							// Give the new socket a copy of the remote candidates received by XMPP
							for (int j=0;j<MAX_CANDIDATES;j++)
							{
								if (xmpp_candidates.list[j]!=null)
								{
									JungleCandidate c = xmpp_candidates.list[j];
									// Each socket receives fresh JungleCandidate objects, so its
									// list does not share entries with xmpp_candidates or with
									// other sockets.
									JungleCandidate his_candidate = new JungleCandidate(c.c_protocol,c.c_preference,c.c_username,c.c_password,c.c_type,c.c_network,c.c_generation,c.c_address,c.c_port);
									s.his_candidates.AppendCandidate(his_candidate);
								};
							};
							// This makes the next ResendMyCandidatesByXmpp call announce the new
							// socket's candidates.
							s.needs_resend_candidates = true;
							s.PingAll(i);
						}
						break;
					}
				}
			};
		if (Debug.ON) Global.networkConnection.syslog.Write(String.format(
												"JungleSession::CheckSockets STAT: ping_sent=%d, pong_received=%d, ping_received=%d, voice_sent=%d, voice_received=%d, my_payload_type=%d, his_payload_type=%d, packet_loss= %d, originate=%d\n",
												ping_sent,pong_received,ping_received,voice_sent,voice_received,(recorder!=null?(recorder.rtp_payload_type):-1),(player!=null?(player.his_payload_type):-1),voice_packet_loss,(recorder!=null?(recorder.originate_socket_index):-1)));

			// The counters are zeroed only after they are logged, so each log line covers one pass
			// interval.
			voice_packet_loss=0;
			pong_received=0;
			ping_received=0;
			ping_sent=0;
			voice_received=0;
			voice_sent=0;
		};
	};
	
	/**
	 * Once the STUN or TURN flag switches on, every Active socket announces again with the new
	 * type included. After Accept, that gives local-only stanzas, then local plus STUN at 1 s,
	 * then all three at 1.5 s. Each socket sends one stanza holding every candidate whose address
	 * and port are both non-empty.
	 */
	void ResendMyCandidatesByXmpp()
	{
		if (accepted_time.Int64()==0)
			return;

		boolean resend_stun_turn = false;
		ZTime curtime = new ZTime();
		if (!add_stun_candidates && curtime.MicroSecondsFrom(accepted_time).Int64()>= DEFAULT_ADD_STUN_CANDIDATE_DELAY)
		{
			if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::ResendMyCandidatesByXmpp() ADD STUN CANDIDATE");
			add_stun_candidates = true;
			resend_stun_turn = true;
		};
		if (!add_turn_candidates && curtime.MicroSecondsFrom(accepted_time).Int64()>= DEFAULT_ADD_TURN_CANDIDATE_DELAY)
		{
			if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::ResendMyCandidatesByXmpp() ADD TURN CANDIDATE");
			add_turn_candidates = true;
			resend_stun_turn = true;
		};

		for (int i=0; i<MAX_SOCKETS; i++)
		{
			UDPSTUNSocket s = rtp_sockets[i];
			if (s==null) continue;
			if (s.state!=UDPSTUNSocket.State.Active) continue;

			if (!resend_stun_turn && !s.needs_resend_candidates)
				continue;

			// The flag is cleared before the stanza is built, so a socket with no usable
			// candidates is not retried until the next trigger.
			s.needs_resend_candidates = false;
			if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::ResendMyCandidatesByXmpp() sending my AUDIO candidate["+i+"], state = "+state);
			StringBuffer data = new StringBuffer();
			// An empty port_local, set when no local IP is known, keeps the local candidate out.
			if (add_local_candidates && s.my_candidate.address_local.length()>0 && s.my_candidate.port_local.length()>0)
			{
				String item = String.format((java.util.Locale)null,"<candidate name='rtp' protocol='udp' preference='1' username='%s' password='%s' type='%s' network='0' generation='0' address='%s' port='%s'/>",
												s.my_candidate.c_username,s.my_candidate.c_password,"local",s.my_candidate.address_local,s.my_candidate.port_local);
				data.append(item);
			}
			if (add_stun_candidates && s.my_candidate.address_stunned.length()>0 && s.my_candidate.port_stunned.length()>0)
			{
				String item = String.format((java.util.Locale)null,"<candidate name='rtp' protocol='udp' preference='1' username='%s' password='%s' type='%s' network='0' generation='0' address='%s' port='%s'/>",
												s.my_candidate.c_username,s.my_candidate.c_password,"stun",s.my_candidate.address_stunned,s.my_candidate.port_stunned);
				data.append(item);
			}
			if (add_turn_candidates && s.my_candidate.address_turnned.length()>0 && s.my_candidate.port_turnned.length()>0)
			{
				String item = String.format((java.util.Locale)null,"<candidate name='rtp' protocol='udp' preference='1' username='%s' password='%s' type='%s' network='0' generation='0' address='%s' port='%s'/>",
												s.my_candidate.c_username,s.my_candidate.c_password,"relay",s.my_candidate.address_turnned,s.my_candidate.port_turnned);
				data.append(item);
			}
			// When none of the three candidates has an address and port, nothing is sent.
			if (data.length()>0)
			{
				String session = "<session xmlns='http://www.google.com/session' id='"+session_id+"' type='candidates' initiator='"+session_initiator+"'>"+data.toString()+"</session>";
				callback.IQSendSet(session_remote,session);
				if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::ResendMyCandidatesByXmpp My Candidate["+i+"]: "+session);
			}
			else
			{
				if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::ResendMyCandidatesByXmpp My Candidate list is empty");
			}
		};
	};

	void SetRTPVersion(int V) { JungleRTPVersion=V; };
	void SetStunVersion(int V) { JungleSTUNVersion=V; };

	/**
	 * AES/ECB/NoPadding accepts only input whose length is a multiple of 16 bytes. A key that is
	 * not 16, 24 or 32 bytes makes init throw, leaving both ciphers null.
	 */
	void SetSharedKey(byte[] key)
	{
		try
		{
			SecretKeySpec shared_key = new SecretKeySpec(key, "AES");
			aes_encryptor = Cipher.getInstance("AES/ECB/NoPadding");
			aes_encryptor.init(Cipher.ENCRYPT_MODE, shared_key);
			aes_decryptor = Cipher.getInstance("AES/ECB/NoPadding");
			aes_decryptor.init(Cipher.DECRYPT_MODE, shared_key);
		}
		catch (Throwable e)
		{
			if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::SetSharedKey ERROR "+"e="+e+", e.getMessage()="+e.getMessage());
			aes_encryptor = null;
			aes_decryptor = null;
		};
	};

	/**
	 * Skips the 2-byte size prefix and encrypts only whole 16-byte blocks in place. For a Length
	 * of 45, 43 bytes follow the prefix, giving 2 blocks, so bytes 2 to 33 are encrypted and the
	 * last 11 stay plain.
	 */
	void EncryptPacket(RTPPacket Packet)
	{
		try
		{
			if (aes_encryptor==null) { if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::EncryptPacket ERROR:aes_encryptor==null");  return; };
			int plain_text_size = Packet.Length()-2;	// 2= 2 bytes of packet size
			int plain_text_blocks = plain_text_size/AES_BLOCK_SIZE;
			aes_encryptor.doFinal(Packet.buffer,2,plain_text_blocks*AES_BLOCK_SIZE, Packet.buffer,2);
		}
		catch (Throwable e)
		{
			if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::EncryptPacket ERROR "+"e="+e+", e.getMessage()="+e.getMessage());
		};
	};

	/**
	 * Uses the same whole-block count as EncryptPacket, so the plain tail left by encryption is
	 * left as it is here too.
	 */
	void DecryptPacket(RTPPacket Packet)
	{
		try
		{
			if (aes_decryptor==null) { if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::DecryptPacket ERROR:aes_decryptor==null"); return; };
			int encrypted_size = Packet.Length()-2;		// 2= 2 bytes of packet size
			int encrypted_blocks = encrypted_size/AES_BLOCK_SIZE;
			aes_decryptor.doFinal(Packet.buffer,2,encrypted_blocks*AES_BLOCK_SIZE, Packet.buffer,2);
		}
		catch (Throwable e)
		{
			if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::DecryptPacket ERROR "+"e="+e+", e.getMessage()="+e.getMessage());
		};
	};

	// STUN OPERATIONS ----------------------------------------
	UDPSTUNSocket CreateUDPSTUNSocket()
	{
		// Builds a socket against the TURN server at the head of turn_list. It returns null when
		// the list is empty, the head has a blank address or port, or the connection fails; only a
		// connection failure rotates that server to the end. On success, the socket's candidate
		// receives the TURN-mapped, STUN public and local addresses.
		if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::CreateSTUNSocket");
		
		if (turn_list.size()==0)
		{
			if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::CreateSTUNSocket turn_list is empty");
			return null;
		}

		UDPSTUNSocket socket = new UDPSTUNSocket();
		BridanoStunIp turn_server = turn_list.get(0);		
		
		if ((turn_server.addr.length()==0)||(turn_server.port.length()==0))
		{
			if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::CreateSTUNSocket ConnectTURN turn_server is empty="+
																		turn_server.addr+":"+turn_server.port);
			return null;					
		};

		if (!socket.ConnectTURN(turn_server.addr,turn_server.port))
		{
			if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::CreateSTUNSocket ConnectTURN error::1 for "+
																		 turn_server.addr+":"+turn_server.port);
			turn_list.remove(0);
			turn_list.add(turn_server);
			return null;
		};

		String address_turnned = socket.GetTurnMappedAddressAddress();
		String port_turnned = socket.GetTurnMappedAddressPort();
        if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::CreateSTUNSocket TURN: my address = "+address_turnned+":"+port_turnned);

		String address_stunned = socket.GetPublicAddressAddress();
		String port_stunned = socket.GetPublicAddressPort();
		if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::CreateSTUNSocket STUN: my address = "+address_stunned+":"+port_stunned);

		String address_local = Global.networkConnection.ip_addr;
		String port_local;
		
		// The local candidate reuses the STUN public port; an empty local IP gives an empty port,
		// which keeps the local candidate out of announcements.
		if (address_local.length()>0)
			port_local = port_stunned;
		else
			port_local = "";

		if (Debug.ON) Global.networkConnection.syslog.Write("JungleSession::CreateSTUNSocket LOCAL: my address = "+address_local+":"+port_local);

		socket.my_candidate.address_local = address_local;
		socket.my_candidate.port_local = port_local;
		socket.my_candidate.address_stunned = address_stunned;
		socket.my_candidate.port_stunned = port_stunned;
		socket.my_candidate.address_turnned = address_turnned;
		socket.my_candidate.port_turnned = port_turnned;
		// Set to now so the socket starts with a fresh pong time.
		socket.my_candidate.last_pong_received = new ZTime();

		return socket;
	}
}
