package com.bridano.android;

import java.util.Map;

/**
 * Contact contains all information about one contact
 */
public class Contact {
	public String jid;
	public String name;
	public String group;
	public int subscription;
	public String fulljid;
	public String statusText;
	/**
	 * Presence codes: 0 offline, 1 available, 2 busy, 3 away, 4 chatty, 5 extended away.
	 */
	public int status;
	public int priority;
	public boolean voice;
	public boolean video;
	/**
	 * Null until status details are filled in.
	 */
	public Map<String, StatusInfo> statusInfo;
	public String avatarHash;
	public int affiliation;		// Group chat contact role and affiliation
	public int role;
	public boolean cifSupport;
	public boolean showInvitation;	// Contact wants to add user as a friend
	public boolean hidden; // hidden contact
	public String realJid;
	public boolean aesSupport; 

	// Contact type:
	// 6 -- Talk account
	// 7 -- Bridano account
	// 8 -- phone contact
	// other -- Jabber contact
	public int type;

	public Contact() {
		jid = "";
		name = "";
		subscription = 0;
		fulljid = "";
		statusText = "";
		status = 0;
		priority = 0;
		voice = false;
		video = false;
		statusInfo = null;
		avatarHash = "";
		cifSupport = false;
		showInvitation = false;
		hidden = false;
		realJid = "";
		aesSupport = false;
	}
}
