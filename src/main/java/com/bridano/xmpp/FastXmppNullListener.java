/*
 * Implements every callback of FastXmppListener with an empty body, so each event is silently
 * ignored. An instance can be used wherever a listener is required but no reaction is wanted, and
 * a subclass can override only the callbacks it needs while inheriting no-ops for the rest.
 */
package com.bridano.xmpp;

import com.bridano.android.DiscoIdentity;
import com.bridano.android.DiscoItem;
import com.bridano.misc.FastXml;

import java.util.ArrayList;

/**
 * The class is neither abstract nor final, so it can be instantiated directly or extended; the
 * semicolon after its closing brace is an empty declaration that Java accepts.
 */
public class FastXmppNullListener implements FastXmppListener
{
		/**
		 * The error code is discarded with nothing logged or rethrown, so a subclass that must
		 * react to failures has to override this and the other error callbacks.
		 */
		public void onXmppError(int err){}
		public void onXmppOpenConnection(){}
		public void onXmppConnect(){}
		public void onXmppReady(){}
		/**
		 * Authentication failure has no effect here, so whatever drives the connection gets no
		 * reaction from this listener unless a subclass overrides it.
		 */
		public void onXmppAuthFailed(){}
		public void onXmppRoster(FastXml x){}
		public void onXmppPresence(FastXml x){}
		public void onXmppSubscribe(String fjid){}
		/**
		 * Because no body reads its arguments, null or empty values passed to any method here
		 * cause no exception.
		 */
		public void onXmppMessage(String fjid, String msg){}
		public void onXmppComposeMessageStart(String fjid){}
		public void onXmppComposeMessageStop(String fjid){}
		public void onXmppGroupMessage(String fjid, String msg, String tstamp, String subject){}
		public void onXmppGroupChatError(String fjid, String code, String descr){}
		public void onXmppGroupChatPresence(FastXml x){}
		public void onXmppMucList(String fjid, FastXml x){}
		public void onXmppRoomConfiguration(String id, FastXml xml){}
		public void onXmppVCard(String fjid, FastXml xml){}
		public void onXmppVCardError(String fjid, FastXml xml){}
		public void onXmppVCardUpdateError(String fjid, FastXml xml){}
		/**
		 * File-transfer offers and bytestream events are ignored here; nothing is accepted,
		 * answered or stored.
		 */
		public void onXmppFileTransferOffer(String fjid, String id, FastXml xml){}
		public void onXmppFileTransferOpen(String fjid, String id, FastXml xml){}		// bytestream
		public void onXmppFileTransferData(String fjid, String id, FastXml xml, boolean iq){}		// bytestream
		public void onXmppFileTransferClose(String fjid, String id, FastXml xml){}		// bytestream
		public void onXmppFileTransferOfferResultOk(String fjid, String id, FastXml xml){}		// si-filetransfer
		public void onXmppFileTransferOpenResultOk(String fjid, String id){}		// bytestream
		public void onXmppFileTransferError(String fjid, String id, FastXml xml){}		// generic iq
		public void onXmppFileTransferNetworkAddressResult(String fjid, String id, FastXml xml){}
		public void onXmppFileTransferProxy(String fjid){}
		public void onXmppFileTransferStreamhostNotify(String fjid, String id){}
		public void onXmppFileTransferProxyActivateOk(String fjid, String id){}
		public void onXmppFileTransferInitiateBytestream(String fjid, String id, FastXml query){}
		public void onXmppSession(FastXml xml){}
		public void onXmppTelnoBexMessage(String msg, String fjid){}
		public void onXmppErrorMessage(String fjid, String code, String descr){}
		/**
		 * The discovery lists are neither read nor kept, so the caller keeps sole ownership of
		 * them.
		 */
		public void onXmppDiscoItems(String fjid, ArrayList<DiscoItem> items){}
		public void onXmppDiscoItemsError(String fjid, FastXml xml){}
		public void onXmppDiscoInfo(String fjid, ArrayList<DiscoIdentity> identities, ArrayList<String> features){}
		public void onXmppDiscoInfoError(String fjid, FastXml xml){}
		public void onXmppRegisterForm(String fjid, FastXml xml){}
		public void onXmppRegisterFormError(String fjid, FastXml xml){}
		public void onXmppRegisterSubmitError(String fjid, FastXml xml){}
		public void onXmppExecuteCommandResult(String fjid, FastXml xml){}
		public void onXmppExecuteCommandError(String fjid, FastXml xml){}
		public void onXmppSearchForm(String fjid, FastXml xml){}
		public void onXmppSearchFormError(String fjid, FastXml xml){}
		public void onXmppSearchResult(String fjid, FastXml xml){}
		public void onXmppSearchResultError(String fjid, FastXml xml){}
		public void onXmppDiscoInfoRequest(String fjid, String id){}
		public void onXmppFileTransferDiscoInfo(String fjid, String id, FastXml xml){}
		public void onXmppSharedStatus(){}
		public void onXmppIqVersion(String fjid, String id){}
		/**
		 * A user cancel produces no effect; overriding is the only way to act on it.
		 */
		public void onXmppErrorUserCancel(){}
		public void onXmppGoogleCaptcha(String token){}
		public void onXmppSrvResolved(String host, String port){}
		public void onXmppOpenConnectionFailed(){}
		public void onXmppClientVersion(String fjid, String client, String version, String os){}
		public void onXmppClientVersionError(String fjid, FastXml xml){}
		public void onXmppRegisterSubmitOk(String fjid){}
		public void onXmppIqLast(String fjid, String id){}
		public void onXmppInbandRegistrationQuery(String fjid, FastXml xml){}
		public void onXmppInbandRegistrationError(String fjid, FastXml xml){}
		public void onXmppInbandRegistrationSuccess(String fjid){}
		public void onXmppInbandPasswordRecoveryQuery(String fjid, FastXml xml){}
		public void onXmppInbandPasswordRecoveryQueryError(String fjid, FastXml xml){}
		public void onXmppInbandPasswordRecoveryError(String fjid, FastXml xml){}
		/**
		 * Adding a method to the interface requires a matching empty method here to keep this
		 * class compiling.
		 */
		public void onXmppInbandPasswordRecoverySuccess(String fjid){}
};
