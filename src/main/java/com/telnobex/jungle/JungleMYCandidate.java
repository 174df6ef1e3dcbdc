package com.telnobex.jungle;

/**
 * Our own candidate, with addresses found locally, through STUN and through relay.
 */
public class JungleMYCandidate extends JungleCandidate {

	public String address_stunned;
	public String port_stunned;
	public String type_stunned;
	
	public String address_turnned;
	public String port_turnned;
	public String type_turnned;

	public String address_local;
	public String port_local;
	
	
	public JungleMYCandidate()
	{
		super("udp", "1", RandomUsername(), RandomPassword(), "local", "0", "0", "0.0.0.0", "0");
		
		// Extra address fields start empty rather than null.
		address_stunned = "";
		port_stunned = "";
		type_stunned = "";

		address_turnned = "";
		port_turnned = "";
		type_turnned = "";
		
		address_local = "";
		port_local = "";
		
	}
	
	
}
