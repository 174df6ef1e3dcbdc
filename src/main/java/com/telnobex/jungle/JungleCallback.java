package com.telnobex.jungle;

import com.telnobex.ZConnection;

/**
 * Events reported per username and session id, plus the network and IQ services the call code
 * needs.
 */
public interface JungleCallback {
	
	public void onReleasedCall(String username, String session_id, String reason, int error);
	public void onInterrupt(String username, String session_id);

	public void onOutgoingCall(String username, String session_id);
    public void onIncomingCall(String username, String session_id);
    public void onOutgoingAccepted(String username, String session_id);
    public void onIncomingAccepted(String username, String session_id);
    public void onOutgoingEstablished(String username, String session_id);
    public void onIncomingEstablished(String username, String session_id);

    public void onAudioError(String username, String session_id);

    public ZConnection GetNetworkConnection();
    public String GetFullJID();

    public void IQSendResult(String iq_id, String tojid);
    /**
     * cb_tag identifies the request when its reply comes back.
     */
    public void IQSendSet(String xml_to_send, String cb_tag);
	
}
