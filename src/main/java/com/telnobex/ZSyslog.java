/*
 * Sends log lines as UDP syslog datagrams to one fixed collector and also writes them to logcat.
 * The constructor only resolves the collector. Datagrams go out only between StartLogging, which
 * opens the socket, and StopLogging, so a Write outside that window reaches logcat alone.
 */
package com.telnobex;

import android.util.Log;

import com.bridano.android.Global;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class ZSyslog
{
    DatagramSocket     socket;
    InetAddress        r_addr;
    int                priority;
    int                r_port;
    ZMutex             semaphore = new ZMutex();
    ZConnection        connection;
    DatagramPacket     datagram;
    String             prog;
    
    public ZSyslog(ZConnection NetCon, int Priority, String Prog, String Address, String Port)
    {
        priority = Priority;
        prog = Prog;
        r_port = Integer.parseInt(Port);
        try {
            r_addr = InetAddress.getByName(Address);
        } catch(Throwable t) {
            System.out.println("ZSyslog() getByName(Address) " + t.getMessage());
        }
        datagram = new DatagramPacket(new byte[1], 1);
    }
    
    public void StopLogging()
    {
        // Requires an open socket; StartLogging checks this before calling it.
        socket.close();
        socket = null;
    }
    
    public void StartLogging(ZConnection Netcon)
    {
        if(socket != null) {
            StopLogging();
        }
        connection = Netcon;
        try {
            socket = new DatagramSocket();
        } catch(Throwable t) {
            System.out.println("ZSyslog::StartLogging() " + t.getMessage());
        }
    }
    
    public void Write(String Text)
    {
    	// logcat output
    	Log.d("com.bridano", Text);
    	
    	_write(Text);
    }
    
    private void _write(String Text)
    {
    	if(socket != null) {
    		
    		// console output
    		System.out.println(Text);
    		
    		// Serialises callers, since they all share one DatagramPacket.
    		semaphore.Wait();

    		String account_initial = "";
    		if(Global.syslogAccount.length() > 0) {
    			account_initial = account_initial + Global.syslogAccount.charAt(0);
    		}
    		    		
    		// With priority 135 (facility 16 times 8 plus severity 7), a line looks like "<135>
    		// [prog] [user#a] text". The part after # is the first letter of the account name, or
    		// empty when that name is blank.
    		String line = "<" + priority + "> [" + prog + "] [" + Global.syslogUsername + "#" + account_initial + "] " + Text;
    		datagram.setData(line.getBytes());
    		datagram.setLength(line.getBytes().length);
    		datagram.setAddress(r_addr);
    		datagram.setPort(r_port);
    		try {
    			socket.send(datagram);
    		} catch(IOException e) {
    			System.out.println("ZSyslog::Write() " + e.getMessage());
    		}
    		semaphore.Signal();
    	}
    }
}
