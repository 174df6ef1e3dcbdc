/*
 * Stores candidates in a fixed array where null marks a free slot. It supports appending, lookup
 * by username, address and port, and picking one tested candidate to use. Close releases every
 * entry and frees its slot. Logging goes to the global syslog only when debugging is on.
 */
package com.telnobex.jungle;

import com.telnobex.Debug;
import com.bridano.android.Global;

/**
 * Fixed JungleSession.MAX_CANDIDATES slots.
 */
public class JungleCandidateList {

	public JungleCandidate[] list;
	
	public JungleCandidateList()
	{
		list = new JungleCandidate[JungleSession.MAX_CANDIDATES];
	}
	
	public void Close()
	{
		for(int i=0; i<JungleSession.MAX_CANDIDATES; i++) {
			if(list[i] != null) {
				list[i].Close();
				list[i] = null;
			}
		}
	}

	
	/**
	 * Fills the first null slot without any duplicate check. When no slot is free, the candidate
	 * is dropped and only a debug log records it.
	 */
	public void AppendCandidate(JungleCandidate HIS) 
	{
		for(int i=0; i<JungleSession.MAX_CANDIDATES; i++) {
			if(list[i] == null) {
				list[i] = HIS;
				if(Debug.ON) Global.networkConnection.syslog.Write("JungleCandidateList::AppendCandidate() addr = " + HIS.c_address + ", port=" + HIS.c_port + ", username=" + HIS.c_username);

				return;
			}    	
		}
		
		if(Debug.ON) Global.networkConnection.syslog.Write("JungleCandidateList::AppendCandidate() NO FREE SPACE, addr = " + HIS.c_address + ", port=" + HIS.c_port + ", username=" + HIS.c_username);
	}
	
	
	/**
	 * Username, address and port must all match exactly through equals. The first match in slot
	 * order wins, and null means no entry matched.
	 */
	public JungleCandidate FindHISCandidate(String Username, String Address, String Port) 
	{
		for(int i=0; i<JungleSession.MAX_CANDIDATES; i++) if(list[i] != null) {
			if(list[i].c_username.equals(Username) && list[i].c_address.equals(Address) && list[i].c_port.equals(Port)) {
				return list[i];
			}
		}
		
		if(Debug.ON) Global.networkConnection.syslog.Write("JungleCandidateList::FindHISCandidate() Not found: Username = "+Username + ", Addr = "+Address+":"+Port);
		return null;
	}

	/**
	 * Only TestedOK udp entries count, and for each type the first one in slot order is kept. If
	 * none qualify, the result is null. Example: a TestedOK udp relay followed by a TestedOK udp
	 * stun returns the stun one.
	 */
	public JungleCandidate FindBestCandidate()
	{
			JungleCandidate lc = null;
			JungleCandidate stunc = null;
			JungleCandidate rc = null;
			JungleCandidate ic = null;

		    // try to find the best candidate (UDP only, LOCAL if possible, or STUN, RELAY, ICE)
	        for(int i=0; i<JungleSession.MAX_CANDIDATES; i++) {
	          if(list[i] != null) {
	          	if(list[i].operational == JungleCandidate.State.TestedOK) {
	        	  if(list[i].c_protocol.equals("udp")) {
	        		  if(lc == null && list[i].c_type.equals("local")) {
	        			  lc = list[i];
	        		  } else if(stunc == null && list[i].c_type.equals("stun")) {
	        			  stunc = list[i];
	        		  } else if(rc == null && list[i].c_type.equals("relay")) {
	        			  rc = list[i];
	        		  } else if(ic == null && list[i].c_type.equals("ice")) {
	        			  ic = list[i];
	        		  }
	          	  }
	        	}
	          }
	        }
	       
	        JungleCandidate p = null;
	        
		    if(lc != null) p = lc; else
		    if(stunc != null) p = stunc; else
		    if(rc != null) p = rc; else
		    if(ic != null) p = ic; 
	      
		    return p;
	}
}
