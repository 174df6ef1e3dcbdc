/*
 * Holds one piece of message text together with bold, italic, link and emoticon attributes.
 */
package com.bridano.android;

public class ChatMessageElement {
	public String text = "";
	boolean bold;
	boolean italic;
	String url = "";
	String smile = "";	// emoticon sign
	
	public ChatMessageElement() {
	}
}
