/*
 * Declares the hooks a call session reports to. They cover outgoing and incoming call events,
 * release with a reason and duration, interruption and audio errors, each keyed by session id and
 * remote JID. They also give access to the network connection and a full JID, and send IQ results
 * and sets.
 */
package com.telnobex.jungle;

import com.telnobex.ZConnection;

public interface JungleCallback {
	
	public void onReleasedCall(String session_id, String remote_jid, String reason, int duration);
	public void onInterrupt(String session_id, String remote_jid);

	public void onOutgoingCall(String session_id, String remote_jid);
    public void onIncomingCall(String session_id, String remote_jid);
    public void onOutgoingAccepted(String session_id, String remote_jid);
    public void onIncomingAccepted(String session_id, String remote_jid);
    public void onOutgoingEstablished(String session_id, String remote_jid);
    public void onIncomingEstablished(String session_id, String remote_jid);

    public void onAudioError(String session_id, String remote_jid);

    public ZConnection GetNetworkConnection();
    public String GetFullJID();

    public void IQSendResult(String iq_id, String tojid);
    public void IQSendSet(String tojid, String xml_to_send);
	
}
