/*
 * Runs a background thread that keeps up to MAX_SESSIONS call sessions in a fixed array and turns
 * session stanzas and local requests into changes to those sessions. Call builds an outgoing
 * session, stores it and sends an initiate stanza. OnSession takes incoming session stanzas: it
 * creates incoming sessions, moves outgoing ones to accepted, feeds remote candidates to every RTP
 * socket, and ends sessions. The Main loop calls CheckSessions, which frees slots whose session
 * has reached Terminated. Every method that walks the array takes semaphore around the walk, but
 * Append, Remove and the two finders leave locking to their caller.
 */
package com.telnobex.jungle;

import java.util.Locale;

import com.telnobex.Debug;
import com.telnobex.ZMutex;
import com.telnobex.ZThread;
import com.telnobex.ZTime;
import com.bridano.android.Global;
import com.bridano.misc.FastXml;

public class JungleManager extends com.telnobex.ZThread
{
	/**
	 * Size of the slot array; a null slot is free.
	 */
	public static final int MAX_SESSIONS = 50;
	
	/**
	 * Fixed slots rather than a growing list, so a lookup is a linear scan and slot positions
	 * carry no meaning.
	 */
	public JungleSession sessions[] = new JungleSession[MAX_SESSIONS];
	public JungleCallback callback;
	/**
	 * Volatile because Close sets it from another thread while Main and MySleep poll it.
	 */
	public volatile boolean terminate = false;
	/**
	 * Guards sessions. It is held across whole stanza handlers in OnSession, including the
	 * callbacks made from inside them.
	 */
	ZMutex semaphore;

	public JungleManager(JungleCallback Callback)
	{
		super(5, "JungleManager");
		
		terminate = false;
		semaphore = new ZMutex();
		// JungleVolume is static and so shared by all sessions; creating a manager resets it to
		// 100.
		JungleSession.JungleVolume = 100;

		if (Callback != null)
		{
			callback = Callback;
		} else {
			System.out.println("JungleManager()\tCallback is NULL!");
			
			// With a null callback the constructor returns before Resume, so the Main loop never
			// starts and no session is ever reaped.
			return;
		}

		for (int i = 0; i < MAX_SESSIONS; i++)
		{
			sessions[i] = null;
		}

		// Resume is the last step, so Main only runs once the fields above are set.
		Resume();
	}

	/**
	 * Sleeps in slices of 500 and checks terminate before each slice, so Close waits at most one
	 * slice. The counter starts at S/1000 and drops by 500 per pass, so MySleep(200000) starts at
	 * 200, sleeps once, then reaches -300 and ends.
	 */
	public void MySleep(long S)
	{
		for (long s = S / 1000; s > 0; s -= 500)
		{
			if (terminate) break;
			
			com.telnobex.ZThread.Sleep(500);
		}
	}

	public void Main()
	{
		if (Debug.ON) Global.networkConnection.syslog.Write("JungleManager::Main() Main loop started.");

		while (!terminate)
		{
			CheckSessions();
			// One reaping pass per sleep; each pass frees at most one session.
			MySleep(200000L);
		}
		
		if (Debug.ON) Global.networkConnection.syslog.Write("JungleManager::Main() Terminated");
	}
	
	/**
	 * Does not take the semaphore itself; its callers hold it. Returns null when no slot matches.
	 */
	public JungleSession FindSessionByID(String session_id)
	{
		for (int i = 0; i < MAX_SESSIONS; i++)
		{
			if ((sessions[i] != null) && (sessions[i].session_id.equals(session_id)))
			{
				return sessions[i];
			}
		}

		return null;
	}

	/**
	 * Exact string match on the full remote JID, so two resources of one account are different
	 * entries. Callers hold semaphore. Returns null when no slot matches.
	 */
	public JungleSession FindSessionByRemoteJID(String full_jid)
	{
		for (int i = 0; i < MAX_SESSIONS; i++)
		{
			if ((sessions[i] != null) && (sessions[i].session_remote.equals(full_jid)))
			{
				return sessions[i];
			}
		}

		return null;
	}

	/**
	 * Puts the session in the first null slot. When all 50 slots are taken the session is dropped
	 * without notice and is never reaped or closed by the manager.
	 */
	public void Append(JungleSession session)
	{
		for (int i = 0; i < MAX_SESSIONS; i++)
		{
			if (sessions[i] == null)
			{
				sessions[i] = session;
				break;
			}
		}
	}

	/**
	 * Frees the slot and closes the session; a session not in the array, or null, is left
	 * untouched. Does not take semaphore.
	 */
	public void Remove(JungleSession session)
	{
		if (session != null)
		{
			for (int i = 0; i < MAX_SESSIONS; i++)
			{
				if (sessions[i] == session)
				{
					sessions[i] = null;
					session.Close();
					
					break;
				}
			}
		}
	}

	/**
	 * Scans under semaphore and frees the first slot whose session is Terminated, closing it after
	 * the slot is cleared.
	 */
	public void CheckSessions()
	{
		semaphore.Wait();
		
		for (int i = 0; i < MAX_SESSIONS; i++)
		{
			if (sessions[i] != null)
			{
				// check for end
				if (sessions[i].state == JungleSession.State.Terminated)
				{
					if (Debug.ON) Global.networkConnection.syslog.Write("JungleManager::CheckSessions()\tRemoving sesssion: " + sessions[i].session_id);
					
					JungleSession j = sessions[i];
					sessions[i] = null;
					j.Close();
					// The break stops the scan after one removal, so several dead sessions need
					// several passes of the Main loop.
					break;
				}
			}
		}
		
		semaphore.Signal();
	}

	/**
	 * Sets terminate and waits for Main to end before closing sessions, so CheckSessions cannot
	 * close a session at the same time. The slots keep their references.
	 */
	public void Close()
	{
		// stop the main loop
		terminate = true;
		
		WaitForTermination();

		for (int i = 0; i < MAX_SESSIONS; i++)
		{
			if (sessions[i] != null)
			{
				sessions[i].Close();
			}
		}
	}

	/**
	 * Only the lookup runs under semaphore; the session's own Accept runs after the lock is
	 * released. Returns false when the id is unknown.
	 */
	public boolean Accept(String Session_ID, String PrefCodec)
	{
		semaphore.Wait();
		JungleSession jsession = FindSessionByID(Session_ID);
		semaphore.Signal();

		if (jsession == null)
		{
			if (Debug.ON) Global.networkConnection.syslog.Write("JungleManager::Accept()\tCannot find session: " + Session_ID);
			
			return false;
		} else {
			return jsession.Accept(PrefCodec);
		}
	}

	/**
	 * Returns the new session id, or null when the callback or an argument is null, or when a
	 * session with this exact JID already exists.
	 */
	public String Call(String To, String PrefCodec)
	{
		if (callback == null)
		{
			if (Debug.ON) Global.networkConnection.syslog.Write("JungleManager::Call()\tCallback is NULL!");
			
			return null;
		}

		if ((To == null) || (PrefCodec == null))
		{
			if (Debug.ON) Global.networkConnection.syslog.Write("JungleManager::Call()\tBogus parameters!");
			
			return null;
		}

		// Held from the duplicate check to Append, so two calls to the same JID cannot both pass
		// the check.
		semaphore.Wait();
		
		// check if a session is already opened for this JID
		if (FindSessionByRemoteJID(To) != null)
		{
			if (Debug.ON) Global.networkConnection.syslog.Write("JungleManager::Call()\tCall is already established with this JID: " + To);

			semaphore.Signal();
			return null;
		}

		// Each of the first 64 bytes comes from System.nanoTime() plus its index, modulo 10,
		// offset from '0'; only the first 8 are used.
		byte buf[] = new byte[256];
		for (int i = 0; i < 64; i++)
		{
			buf[i] = (byte) (((System.nanoTime() + i) % 10) + '0');
		}
		// The id is "999" followed by those 8 characters, 11 characters in all.
		String session_id = "999" + new String(buf, 0, 8);
		
		// The callback learns of the call before the session exists or is stored.
		callback.onOutgoingCall(session_id, To);
		
		JungleSession jsession = new JungleSession(
			callback,
			session_id,
			callback.GetFullJID(),
			To
		);
			
		// save preferred codec
		jsession.pref_codec = PrefCodec; 

		jsession.state = JungleSession.State.OutgoingWaitingRemoteAccept; // waiting for remote party to accept
		// Stored in OutgoingWaitingRemoteAccept, which is the only state in which OnSession takes
		// an accept stanza for it.
		Append(jsession);

		// Released before building and sending the stanza, so the network send happens outside the
		// lock.
		semaphore.Signal();

		String payload_xml;
		// An empty PrefCodec offers five speex bitrates, CN and PCMU; otherwise only the chosen
		// codec and CN are offered.
		if (PrefCodec.equals("")) // if we do not know preferred codec, we send all one by one
		{
			payload_xml = "" +
			"<description xmlns='http://www.google.com/session/phone'>"+
				"<payload-type name='speex' id='98' bitrate='2150'/>"+
				"<payload-type name='speex' id='98' bitrate='3950'/>"+
				"<payload-type name='speex' id='98' bitrate='5950'/>"+
				"<payload-type name='speex' id='98' bitrate='8000'/>"+
				"<payload-type name='speex' id='98' bitrate='11000'/>"+
				"<payload-type name='CN' id='13'/>" +
				"<payload-type name='PCMU' id='0'/>" +
			"</description>";
		} else {
			// Remote JIDs whose resource contains "/Talk." or "/gmail" get the payload without a
			// bitrate attribute; every other JID gets the bitrate from CodecPayloadBitrate.
			if ((To.indexOf("/Talk.") > -1) || (To.indexOf("/gmail") > -1))
			{
				// A null Locale makes String.format apply no localization, so %d always prints
				// plain ASCII digits.
				payload_xml = String.format((Locale) null,
						"<description xmlns='http://www.google.com/session/phone'>"+
							"<payload-type name='%s' id='%d'/>"+
							"<payload-type name='CN' id='13'/>" +
						"</description>",
						PrefCodec,
						JungleSession.CodecPayloadType(PrefCodec));
			} else {
				payload_xml = String.format((Locale) null,
						"<description xmlns='http://www.google.com/session/phone'>"+
							"<payload-type name='%s' id='%d' bitrate='%d'/>"+
							"<payload-type name='CN' id='13'/>" +
						"</description>",
						PrefCodec,
						JungleSession.CodecPayloadType(PrefCodec),
						JungleSession.CodecPayloadBitrate(PrefCodec));
			}
		}

		// The initiator is the local full JID that was stored in the session when it was built.
		String session_xml = String.format((Locale) null,
		"<session id='%s' type='initiate' initiator='%s' xmlns='http://www.google.com/session'>"+
			"%s"+
		"</session>",
		session_id,
		jsession.session_initiator, // local party initiates the call
		payload_xml);

		// Sent as an IQ set to the remote party; the reply is not awaited here.
		callback.IQSendSet(jsession.session_remote, session_xml);
		
		if (Debug.ON) Global.networkConnection.syslog.Write("JungleManager::Call() stanza sent: " + session_xml);

		return jsession.session_id;
	}

	/**
	 * Looks the session up under semaphore and ends it outside the lock; returns false for an
	 * unknown id.
	 */
	public boolean Terminate(String Session_ID)
	{
		semaphore.Wait();
		JungleSession jsession = FindSessionByID(Session_ID);
		semaphore.Signal();

		if (jsession == null)
		{
			if (Debug.ON) Global.networkConnection.syslog.Write("JungleManager::Terminate()\tCannot find session: " + Session_ID);
			
			return false;
		} else {
			return jsession.Terminate(JungleSession.Code.EndedByLocalUser); // will be destroyed in dead session detection
		}
	}
	
	public void SetVolume(int Volume)
	{
		JungleSession.JungleVolume = Volume;
	}

	public void SetSpeaker(int Speaker)
	{
		JungleSession.JungleSpeaker = Speaker;
	}
	
	public int GetSpeaker()
	{
		return JungleSession.JungleSpeaker;
	}
	
	public void SetSpeexMode(int Mode)
	{
		JungleSession.JungleSpeexMode = Mode;
	}
	
	/**
	 * Dispatches one session stanza on its type attribute. A stanza with no type or no id is
	 * dropped before the lock is taken, and every path from the lock onward releases it exactly
	 * once.
	 */
	public void OnSession(FastXml session_xml, String id, String from, String to)
	{
		if (Debug.ON) Global.networkConnection.syslog.Write("JungleManager::OnSession()::1");

		String type = session_xml.attr("type");
		if (type.length() < 1)
		{
			if (Debug.ON) Global.networkConnection.syslog.Write("JungleManager::OnSession()\tsession type is missing!");
			return;
		}

		String session_id = session_xml.attr("id");
		if (session_id.length() < 1)
		{
			if (Debug.ON) Global.networkConnection.syslog.Write("JungleManager::OnSession()\tsession id is missing!");
			return;
		}
		
		if (Debug.ON) Global.networkConnection.syslog.Write("JungleManager::OnSession()\tsession_id = " + session_id + ", type = " + type + ", from = " + from + ", to = " + to + ", XML: \n" + session_xml.toString());
		

		semaphore.Wait();

		JungleSession jsession = FindSessionByID(session_id);

		// A stanza for a known session id from a JID other than the session's remote party is
		// ignored, so another sender cannot drive that session.
		if ((jsession != null) && !jsession.session_remote.equals(from))
		{
			if (Debug.ON) Global.networkConnection.syslog.Write("JungleManager::OnSession()\tsession " + session_id + " belongs to " + jsession.session_remote + ", stanza from " + from + " skipped!");

			semaphore.Signal();
			return;
		}
		
		if (Debug.ON) Global.networkConnection.syslog.Write("JungleManager::OnSession()::2");
		
		// An initiate for an id already in use falls through to the final else branch and is only
		// logged.
		if ((type.equals("initiate")) && (jsession == null))
		{
			// new incoming call
			String session_initiator = session_xml.attr("initiator");

			FastXml description_xml = session_xml.child("description");
			String name = description_xml.name();

			if (Debug.ON) Global.networkConnection.syslog.Write("JungleManager::OnSession()\tdescription_xml: " + description_xml.toString()); 

			// Without a description child no session is created and no result IQ is sent.
			if ((name.length() > 0) && (name.equals("description")))
			{
				String pt_id, pt_name, pt_bitrate;
				
				FastXml payload = new FastXml();
				jsession = new JungleSession(
						callback,
						session_id,
						session_initiator,
						from
					);
				// The session's own lock is held while its capabilities are filled in and it is
				// stored.
				jsession.semaphore.Wait();
	
				while (description_xml.nextChild(payload))
				{
					pt_id = payload.attr("id");
					pt_name = payload.attr("name");
					pt_bitrate = payload.attr("bitrate");
	
					jsession.AppendHISCaps(new JunglePayload(
						pt_id,
						pt_name,
						pt_bitrate
					));
	
					if (Debug.ON) Global.networkConnection.syslog.Write("JungleManager::OnSession() pt_id = " + pt_id + ", pt_name = " + pt_name + ", pt_bitrate = " + pt_bitrate);
				}
	
				jsession.state = JungleSession.State.IncomingWaitingLocalAccept; // waiting for local user to accept
				Append(jsession);

				jsession.semaphore.Signal();

				// The result IQ goes out before onIncomingCall, so the initiate is acknowledged
				// before the user is told.
				callback.IQSendResult(id, from); // required

				if (Debug.ON) Global.networkConnection.syslog.Write("JungleManager::OnSession()\tpayloads loaded");
	
				// inform GUI/external party about incoming call			
				callback.onIncomingCall(session_id, from);
			}
		} else if (type.equals("accept") && (jsession != null)) {
			// check state
			
			if (jsession.state != JungleSession.State.OutgoingWaitingRemoteAccept)
			{
				if (Debug.ON) Global.networkConnection.syslog.Write("JungleManager::OnSession()\tAccept stanza while in state: " + jsession.state);
				
				semaphore.Signal();
				return;
			}

			// Reached only while the session waits for remote accept; an accept in any other state
			// is logged and dropped without a result IQ.
			FastXml description_xml = session_xml.child("description");
			String name = description_xml.name();

			if (name.equals("description"))
			{
				FastXml payload = new FastXml();
				String pt_id, pt_name, pt_bitrate;

				jsession.semaphore.Wait();

				while (description_xml.nextChild(payload))
				{
					pt_id = payload.attr("id");
					pt_name = payload.attr("name");
					pt_bitrate = payload.attr("bitrate");

					jsession.AppendHISCaps(new JunglePayload(
						pt_id,
						pt_name,
						pt_bitrate
					));
				}

				jsession.state = JungleSession.State.OutgoingAccepted;
				// Both timestamps start at the moment of acceptance.
				jsession.accepted_time = new ZTime();
				jsession.last_rtp_received = new ZTime();
				
				jsession.semaphore.Signal();

				callback.IQSendResult(id, from);

				if (Debug.ON) Global.networkConnection.syslog.Write("JungleManager::OnSession()\tpayloads loaded");
				
				// inform GUI/external party that the outgoing call was accepted
				callback.onOutgoingAccepted(session_id, from);

				// Media starts after the result IQ and the callback; if it fails the session is
				// ended with EndedByCannotStartRTP and CheckSessions reaps it later.
				if (!jsession.StartMediaStreams())
				{
					if (Debug.ON) Global.networkConnection.syslog.Write("JungleManager::OnSession()\tCannot start RTP!");
					
					jsession.Terminate(JungleSession.Code.EndedByCannotStartRTP);
				}
			}
		} else if ((type.equals("candidates") || type.equals("transport-info")) && (jsession != null)) {
			FastXml candidate_xml;

			// transport-info stanzas carry candidates inside a transport child, while candidates
			// stanzas carry them directly, so only the parent element differs.
			if (type.equals("transport-info"))
			{
				// new-style candidates
				if (Debug.ON) Global.networkConnection.syslog.Write("JungleManager::OnSession()\ttransport-info block:");

				// check for transport block
				FastXml inner_session_xml = session_xml.child("transport");
				String inner_name = inner_session_xml.name();

				// An empty name means no transport child was found; the stanza is dropped without
				// a result IQ.
				if (inner_name.length() == 0)
				{
					if (Debug.ON) Global.networkConnection.syslog.Write("JungleManager::OnSession()\tno trasnport stanza!");
					
					semaphore.Signal();
					return;
				}

				candidate_xml = inner_session_xml;
			} else {
				// old-style candidates
				if (Debug.ON) Global.networkConnection.syslog.Write("JungleManager::OnSession()\told-style transport block:");
				
				candidate_xml = session_xml;
			}
			
			FastXml candidate = new FastXml();
			
			while (candidate_xml.nextChild(candidate))
			{
				// extract info
				String
					network = candidate.attr("network"),
					ctype = candidate.attr("type"),
					protocol = candidate.attr("protocol"),
					preference = candidate.attr("preference"),
					username = candidate.attr("username"),
					password = candidate.attr("password"),
					generation = candidate.attr("generation"),
					address = candidate.attr("address"),
					port = candidate.attr("port");

				try
				{
					Integer.parseInt(generation);
				} catch (Throwable e)
				{
				}
				
				if (Debug.ON) Global.networkConnection.syslog.Write(
						"JungleManager::OnSession()\t"+
						"Candidate: session_id = " + session_id +
						", ctype = " + ctype +
						", protocol = " + protocol +
						", preference = " + preference +
						", username = " + username +
						", password = " + "***" +
						", generation = " + generation +
						", address = " + address +
						", port = " + port
				);

				// Only UDP candidates are kept; the others are skipped but still acknowledged by
				// the result IQ at the end.
				if (!protocol.equals("udp"))
				{
					if (Debug.ON) Global.networkConnection.syslog.Write("JungleManager::OnSession()\tnon-UDP candidate skipped!");
					continue;
				}
				
				// add candidate to general list
				JungleCandidateList xmpp_candidates;
				xmpp_candidates = jsession.xmpp_candidates;

				// Duplicates are matched on username, address and port, so a candidate sent again
				// is not stored again.
				if (xmpp_candidates.FindHISCandidate(username, address, port) == null)
				{
					JungleCandidate his_candidate = new JungleCandidate(
							protocol,
							preference,
							username,
							password,
							ctype,
							network,
							generation,
							address,
							port
							);

					xmpp_candidates.AppendCandidate(his_candidate);
				}

				jsession.semaphore.Wait();

				// Each existing RTP socket keeps its own list; a candidate new to a socket is
				// added there and pinged from that socket's index. Sockets made later do not get
				// earlier candidates from this loop.
				for (int index = 0; index < JungleSession.MAX_SOCKETS; index++)
				{
					if (jsession.rtp_sockets[index] == null)
					{
						continue;
					}

					JungleCandidateList his_candidates = jsession.rtp_sockets[index].his_candidates;

					if (his_candidates.FindHISCandidate(username, address, port) == null)
					{
						JungleCandidate his_candidate = new JungleCandidate(
								protocol,
								preference,
								username,
								password,
								ctype,
								network,
								generation,
								address,
								port
								);

						his_candidates.AppendCandidate(his_candidate);

						// SEND PING
						jsession.rtp_sockets[index].SendPing(his_candidate, index);
					}
				}
				
				jsession.semaphore.Signal();
			}
			
			// One result IQ acknowledges the whole candidate stanza.
			callback.IQSendResult(id, from);
		} else if ((type.equals("terminate")) && (jsession != null)) {
			callback.IQSendResult(id, from);
			// The result IQ goes out before the session is ended.
			jsession.Terminate(JungleSession.Code.EndedByRemoteUser, true);
		} else if ((type.equals("reject")) && (jsession != null)) {
			callback.IQSendResult(id, from);
			jsession.Terminate(JungleSession.Code.EndedByRemoteRejected);
		} else if ((type.equals("redirect")) && (jsession != null)) {
			// A redirect is only logged; no result IQ is sent and the session keeps its state.
			if (Debug.ON) Global.networkConnection.syslog.Write("JungleManager::OnSession()\tredirection");			
		} else {
			if (Debug.ON) Global.networkConnection.syslog.Write("JungleManager::OnSession()\tSkipped!");
		}

		// Releases the lock taken before the dispatch; every branch that returns early releases it
		// itself.
		semaphore.Signal();

		if (Debug.ON) Global.networkConnection.syslog.Write("JungleManager::OnSession()::end");
	}
}
