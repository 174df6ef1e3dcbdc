/*
 * Holds one status record: fulljid, status code and text, priority, sort key, video and voice
 * flags, and a timestamp.
 */
package com.bridano.android;

import com.bridano.misc.CommonTime;

public class StatusInfo {
	public String fulljid = "";
	public int status;
	public String statusText = "";
	int priority;
	int sortId;
	boolean video;
	boolean voice;
	public CommonTime timestamp = new CommonTime();

}
