/*
 * Extends ChatMessage with a public long rowid field.
 */
package com.bridano.android;

public class HistoryChatMessage extends ChatMessage {

	public long rowid;

}
