/*
 * Describes one transport candidate as a set of strings plus ping and pong times and a test state.
 * The static helpers build the username and password that JungleMYCandidate uses for its own
 * candidate.
 */
package com.telnobex.jungle;

import java.security.SecureRandom;

import com.telnobex.ZTime;

public class JungleCandidate {
	
	public String c_protocol;
	public String c_preference;
	public String c_username;
	public String c_password;
	public String c_type;
	public String c_network;
	public String c_generation;
	public String c_address;
	public String c_port;

    public ZTime last_ping_sent;
    public ZTime last_pong_received;

    public enum State {
        Untested,
        TestedOK,
        TestedFail,
        Dead
    }
    
    public State operational;	// untested, tested_ok, tested_failed, dead

    public JungleCandidate(String protocol, String preference, String username, String password, String type, String network, String generation, String address, String port)
    {
    	c_protocol = protocol;
    	c_preference = preference;
    	c_username = username;
    	c_password = password;
    	c_type = type;	//local, stun, relay, ice
    	c_network = network;
    	c_generation = generation;
    	c_address = address;
    	c_port = port;

        // With the ping time at zero and the pong time at now, a new candidate starts out looking
        // recently answered, with no ping yet sent.
        last_ping_sent = new ZTime(0);
        last_pong_received = new ZTime();	// assume that new candidate is alive
        operational = State.Untested;
    }
    
    public void Close()
    {
    }
    
    
     public String toString()
    {
    	return c_address+":"+c_port;
    }
    
    
    
    /**
     * Each digit is the nanosecond clock plus the index, modulo 10, so the digits follow the
     * clock. Only 12 of the 32 bytes are used, giving USER followed by 12 characters.
     */
    public static String RandomUsername()
    {
    	byte[] buf = new byte[32];
    	for(int i=0; i<buf.length; i++) buf[i] = (byte)((System.nanoTime() + i)%10+'0');

    	return "USER"+new String(buf, 0, 12);
    }

    /**
     * Digits come from SecureRandom, and only the first 12 are used, so the result is 16
     * characters: PASS followed by 12 digits.
     */
    public static String RandomPassword()
    {
    	byte[] buf = new byte[32];
    	SecureRandom rand = new SecureRandom();
    	for(int i=0; i<buf.length; i++) buf[i] = (byte)(rand.nextInt(10)+'0');
    	
    	return "PASS"+new String(buf, 0, 12);
    }

}
