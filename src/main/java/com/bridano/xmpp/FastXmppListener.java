/*
 * Declares the full set of callbacks through which XMPP client events are reported: connection and
 * authentication progress, roster and presence, one-to-one and group messages, vCards,
 * file-transfer negotiation and bytestreams, service discovery, registration, commands, search,
 * version queries, and in-band registration and password recovery. Most callbacks name the remote
 * party by an fjid string, and many pass a parsed FastXml element for the implementer to read.
 * Success and failure usually come as separate paired callbacks rather than one callback with a
 * status.
 */
package com.bridano.xmpp;

import com.bridano.android.DiscoIdentity;
import com.bridano.android.DiscoItem;
import com.bridano.misc.FastXml;

import java.util.ArrayList;

/**
 * None of these methods has a default body, so any implementing class must define all of them, and
 * adding a method here breaks every implementer, including FastXmppNullListener, until it is
 * updated too.
 */
public interface FastXmppListener
{
	/**
	 * Interface methods are implicitly public and abstract, so these modifiers add nothing and
	 * removing them changes nothing; err is a bare int whose meanings the interface does not
	 * define.
	 */
	abstract public void onXmppError(int err);
	abstract public void onXmppOpenConnection();
	abstract public void onXmppConnect();
	abstract public void onXmppReady();
	abstract public void onXmppAuthFailed();
	abstract public void onXmppRoster(FastXml x);
	abstract public void onXmppPresence(FastXml x);
	abstract public void onXmppSubscribe(String fjid);
	abstract public void onXmppMessage(String fjid, String msg);
	abstract public void onXmppComposeMessageStart(String fjid);
	abstract public void onXmppComposeMessageStop(String fjid);
	abstract public void onXmppGroupMessage(String fjid, String msg, String tstamp, String subject);
	abstract public void onXmppGroupChatError(String fjid, String code, String descr);
	abstract public void onXmppGroupChatPresence(FastXml x);
	abstract public void onXmppMucList(String fjid, FastXml x);
	/**
	 * Unlike its neighbours, this callback takes an id rather than an fjid as its first argument.
	 */
	abstract public void onXmppRoomConfiguration(String id, FastXml xml);
	abstract public void onXmppVCard(String fjid, FastXml xml);
	abstract public void onXmppVCardError(String fjid, FastXml xml);
	abstract public void onXmppVCardUpdateError(String fjid, FastXml xml);
	abstract public void onXmppFileTransferOffer(String fjid, String id, FastXml xml);
	abstract public void onXmppFileTransferOpen(String fjid, String id, FastXml xml);		// bytestream
	abstract public void onXmppFileTransferData(String fjid, String id, FastXml xml, boolean iq);		// bytestream
	abstract public void onXmppFileTransferClose(String fjid, String id, FastXml xml);		// bytestream
	abstract public void onXmppFileTransferOfferResultOk(String fjid, String id, FastXml xml);		// si-filetransfer
	abstract public void onXmppFileTransferOpenResultOk(String fjid, String id);					// bytestream
	abstract public void onXmppFileTransferError(String fjid, String id, FastXml xml);		// generic iq
	abstract public void onXmppFileTransferNetworkAddressResult(String fjid, String id, FastXml xml);
	abstract public void onXmppFileTransferProxy(String fjid);
	abstract public void onXmppFileTransferStreamhostNotify(String fjid, String id);
	abstract public void onXmppFileTransferProxyActivateOk(String fjid, String id);
	abstract public void onXmppFileTransferInitiateBytestream(String fjid, String id, FastXml query);
	abstract public void onXmppSession(FastXml xml);
	/**
	 * The argument order is msg then fjid, the reverse of onXmppMessage, so implementers and
	 * callers must not swap the two Strings; the compiler cannot catch it.
	 */
	abstract public void onXmppTelnoBexMessage(String msg, String fjid);
	abstract public void onXmppErrorMessage(String fjid, String code, String descr);
	/**
	 * Discovery results arrive already split into typed lists, whereas the matching error
	 * callbacks hand over the raw FastXml element to inspect.
	 */
	abstract public void onXmppDiscoItems(String fjid, ArrayList<DiscoItem> items);
	abstract public void onXmppDiscoItemsError(String fjid, FastXml xml);
	abstract public void onXmppDiscoInfo(String fjid, ArrayList<DiscoIdentity> identities, ArrayList<String> features);
	abstract public void onXmppDiscoInfoError(String fjid, FastXml xml);
	abstract public void onXmppRegisterForm(String fjid, FastXml xml);
	abstract public void onXmppRegisterFormError(String fjid, FastXml xml);
	abstract public void onXmppRegisterSubmitError(String fjid, FastXml xml);
	abstract public void onXmppExecuteCommandResult(String fjid, FastXml xml);
	abstract public void onXmppExecuteCommandError(String fjid, FastXml xml);
	abstract public void onXmppSearchForm(String fjid, FastXml xml);
	abstract public void onXmppSearchFormError(String fjid, FastXml xml);
	abstract public void onXmppSearchResult(String fjid, FastXml xml);
	abstract public void onXmppSearchResultError(String fjid, FastXml xml);
	abstract public void onXmppDiscoInfoRequest(String fjid, String id);
	abstract public void onXmppFileTransferDiscoInfo(String fjid, String id, FastXml xml);
	abstract public void onXmppSharedStatus();
	abstract public void onXmppIqVersion(String fjid, String id);
	abstract public void onXmppErrorUserCancel();
	abstract public void onXmppGoogleCaptcha(String token);
	/**
	 * host and port are both Strings; the socket connection's open also takes its port as a String
	 * and converts it with PlatformUtils.atoi.
	 */
	abstract public void onXmppSrvResolved(String host, String port);
	abstract public void onXmppOpenConnectionFailed();
	abstract public void onXmppClientVersion(String fjid, String client, String version, String os);
	abstract public void onXmppClientVersionError(String fjid, FastXml xml);
	abstract public void onXmppRegisterSubmitOk(String fjid);
	abstract public void onXmppIqLast(String fjid, String id);
	abstract public void onXmppInbandRegistrationQuery(String fjid, FastXml xml);
	abstract public void onXmppInbandRegistrationError(String fjid, FastXml xml);
	abstract public void onXmppInbandRegistrationSuccess(String fjid);
	abstract public void onXmppInbandPasswordRecoveryQuery(String fjid, FastXml xml);
	abstract public void onXmppInbandPasswordRecoveryQueryError(String fjid, FastXml xml);
	abstract public void onXmppInbandPasswordRecoveryError(String fjid, FastXml xml);
	abstract public void onXmppInbandPasswordRecoverySuccess(String fjid);
};
