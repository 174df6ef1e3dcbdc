/*
 * Gathers the device's network checks and UDP round-trip probes. Start asks ConnectivityManager
 * for the active network, records the Wi-Fi address in ip_addr, and sets state to 1 (open) or 0.
 * PingTurn and ProbeSTUN rely on Start, then open a UDPSocket to a server and send STUN binding
 * requests at a fixed spacing. They match replies by transaction ID and write the delivery
 * percentage and mean round trip into Results. Debug output goes through the ZSyslog the
 * constructor creates when logging is enabled; with debugging on, Start opens that logger's
 * socket. The static helpers read connectivity, reachability, carrier name and package version
 * straight from a Context.
 */
package com.telnobex;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.telnobex.jungle.JungleSession;
import com.telnobex.utils.DNS;

public class ZConnection
{
    // syslog
    public static final String SYSLOG_HOST      = "203.0.113.130";
    public static final String SYSLOG_PORT      = "514";
    public static final int    SYSLOG_FACILITY  = 16;  // local0
    public static final int    SYSLOG_SEVERITY  = 7;   // debug
    public static       String SYSLOG_PROGNAME  = "";
    
    // NAT probe
    public static final int    NUMBER_OF_PROBES = 10;
    
    // status
    int              state;
    
    // context
    public Context                 context;
    public ConnectivityManager     connectionManager;
    public String                  ip_addr           = "";
    public ZSyslog                 syslog;
    
    // SRV resolv
    DNS              dns = new DNS();
    
    /**
     * Sets the static SYSLOG_PROGNAME from the installed package version before creating the
     * ZSyslog, which copies it, so a later instance renames only its own logger; with
     * LoggingEnabled false, syslog stays null.
     */
    public ZConnection(Context C, boolean LoggingEnabled)
    {
    	// initialize syslog program identifier
	SYSLOG_PROGNAME = "bridano-android_" + GetVersion("com.bridano.android", C);
        context = C;
        
        // syslog, priority 135 = local0.debug
        if(LoggingEnabled) {
            syslog = new ZSyslog(this, 135, SYSLOG_PROGNAME, SYSLOG_HOST, SYSLOG_PORT);
        }
        
        // initial state - closed
        state = 0;
    }
    
    /**
     * Returns 0 and marks the connection open when an active network is connected, otherwise -1
     * and closed; the DHCP address is used only when that network is Wi-Fi.
     */
    public int Start(int ConnID)
    {
        connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // check connection
        NetworkInfo ni = connectionManager.getActiveNetworkInfo();
        if ((ni != null) && ni.isConnected())
        {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo d = wifi.getDhcpInfo();
            if(ni.getType() == ConnectivityManager.TYPE_WIFI) {
                // DhcpInfo holds the IPv4 address as an int with the first octet in the low byte,
                // so octets are read from the lowest byte up: 0x04030201 yields 1, 2, 3, 4 in that
                // order.
                int i = d.ipAddress;
                int[] oct = {
                   (i >> 0) & 0xFF,
                   (i >> 8) & 0xFF,
                   (i >> 16) & 0xFF,
                   (i >> 24) & 0xFF,
                 };
                ip_addr = oct[0] + "." + oct[1] + "." + oct[2] + "." + oct[3];
            } else {
                // Mobile and other networks leave ip_addr empty, though state still becomes open.
                ip_addr = "";
            }
            System.out.println("ZConnection::Start() ip_addr=" + ip_addr);
            state = 1; // open
            if(Debug.ON)
            {
                if(syslog != null) {
                    syslog.StartLogging(this);
                }
                syslog.Write("ZConnection::Start() ni=" + ni.toString() + ", dhcpinfo=" + d.toString() + ", ip_addr=" + ip_addr);
            }
            return 0;
        }
        else
        {
            state = 0; // closed
            System.out.println("ZConnection::Start() No active network connection!");
            return -1;
        }
    }
    
    public void Stop()
    {
        state = 0; // closed
    }
    
    public int IsOK()
    {
        return state;
    }
    
    // resolv gtalk SRV
    public int ResolvSRV(String HostName)
    {
        return dns.ResolvSRV(HostName);
    }
        
    public String ResolvSRVgetIP()
    {
        return dns.getResultIP();
    }
    
    public String ResolvSRVgetPort()
    {
        return dns.getResultPort();
    }
    
    // Ping TURN
    public int PingTurn(int ConnID, String address, String port, int[] Results, int packet_size, int packet_interval_ms, int obfuscate, int packet_count)
    {
        // The reply buffer is 1000 bytes, the same as the packet_size cap below.
        byte[] buf = new byte[1000];
        
        // check parameters
        if(packet_interval_ms <= 0) packet_interval_ms = 20;
        // Out-of-range inputs are clamped rather than rejected. The interval goes to 1..2000 ms
        // (non-positive becomes 20), size to 0..1000, and count to 1..100 (non-positive becomes
        // NUMBER_OF_PROBES), which also bounds the ID and time arrays.
        if(packet_interval_ms > 2000) packet_interval_ms = 2000;
        if(packet_size <= 0) packet_size = 0;
        if(packet_size > 1000) packet_size = 1000;
        if(packet_count <= 0) packet_count = NUMBER_OF_PROBES;
        if(packet_count > 100) packet_count = 100;
        
        // total timeout
        long total_timeout = (long)packet_interval_ms * (long)packet_count + 2000;
        
        // debug
        if(Debug.ON)
        {
            syslog.Write("PingTurn addr=" + address + ":" + port + ", size=" + packet_size + ", interval=" + packet_interval_ms +
                         ", obfs=" + obfuscate + ", count=" + packet_count);
        }
        
        // request IDs and timestamps
        String[] ping_ids = new String[packet_count];
        ZTime[] ping_times = new ZTime[packet_count];

        // check parameters
        if((address == null) || (port == null) || (Results == null)) {
          if(Debug.ON) {
              syslog.Write("ZConnection::PingTurn() Invalid parameters!");
          }
          return -1;
        }
        
        // open connection if needed
        if(state != 1) {
            // Start is skipped when the connection is already open.
            if(Start(ConnID) != 0) {
                if(Debug.ON) {
                    syslog.Write("ZConnection::PingTurn() cannot start, uid = " + ConnID);
                }
                return -1;
            }
        }
        
        // create UDP socket
        UDPSocket sock = new UDPSocket(this, address, port);
        if(sock.isConnected()) {
            try {
                sock.socket.setReuseAddress(true);
                sock.socket.setSendBufferSize(8192);
                sock.socket.setReceiveBufferSize(8192);
            } catch(Throwable t) {
                if(Debug.ON) {
                    syslog.Write("ZConnection::PingTurn() exception: " + t.getMessage());
                }
                return -1;
            }
        } else {
            if(Debug.ON) {
                syslog.Write("ZConnection::PingTurn() cannot create UDP socket");
            }
            return -1;
        }
        
        // start pinging
        int Latency = 0;
        int ping_sent = 0;
        int pong_received = 0;
        ZTime start_time = new ZTime();
        ZTime ping_sent_time = new ZTime();
        sock.SetTimeout(20); // msecs
        // The loop ends when every probe is answered or after total_timeout, which is the whole
        // send schedule plus 2000 ms of grace, compared in microseconds: 10 probes at 20 ms give
        // 2200 ms, that is 2200000. Each pass sends at most one request and then blocks in Read
        // for up to 20 ms, so that timeout also sets the loop's tick.
        while((pong_received < packet_count) && ((new ZTime()).MicroSecondsFrom(start_time).Int64() < (1000 * total_timeout)))
        {
            // send new request?
            if((ping_sent < packet_count) && ((ping_sent == 0) || ((new ZTime()).MicroSecondsFrom(ping_sent_time).Int64() >= (packet_interval_ms * 1000))))
            {
                // send STUN binding request
                STUNMessage req = new STUNMessage(STUNMessage.BindingRequest);
                // Send time and transaction ID are stored at the same index so a reply can be
                // matched back to its request.
                ping_times[ping_sent] = new ZTime();
                ping_ids[ping_sent] = req.GetID();
                int req_len = req.GetLength();
                // blob padding
                if((req_len + 4) < packet_size) {
                    // Pads with a blob of packet_size minus the current length minus 4, for
                    // example 176 for a 20-byte request and packet_size 200; sizes that leave no
                    // room keep the bare request.
                    req.AddBlobSpace(packet_size - req_len - 4);
                    req_len = req.GetLength();
                }
                // obfuscation
                if(obfuscate == 1) {
                    // The transform runs after padding over the full length, and replies get the
                    // reverse step before parsing, so IDs are compared in plain form.
                    STUNMessage.Obfuscate(req.buffer, req_len);
                }
                // sending
                sock.Write(req.buffer, req_len);
                ping_sent ++;
                // Spacing is measured from the actual send, so a late pass delays later probes
                // instead of sending a burst.
                ping_sent_time = new ZTime();
            }
            
            // receive reply if we are waiting some
            if(pong_received < packet_count)
            {
                // receive response
                int read = sock.Read(buf);
                    
                // check response
                if(read >= 20) {
                    // Replies shorter than the 20-byte STUN header, timeouts (0) and errors (-1)
                    // are ignored; the receive time is taken before decoding so decoding does not
                    // add to the round trip.
                    ZTime t = new ZTime();
                    if(obfuscate == 1) {
                        STUNMessage.Deobfuscate(buf, read);
                    }
                    STUNMessage r = new STUNMessage(buf, read);
                    String id = r.GetID();
                    for(int i = 0; i < ping_sent; i ++)
                    {
                        // Every sent ID is scanned, so a reply whose ID repeats, such as a
                        // duplicated datagram, is counted again.
                        if(ping_ids[i].equals(id))
                        {
                            // Each round trip is truncated by the integer division before it is
                            // summed.
                            int rt = (int)((t.GetTimestamp() - ping_times[i].GetTimestamp()) / 1000);
                            Latency += rt;
                            pong_received ++;
                        }
                    }
                }
            }
        }
        int Level;
        // No replies give level 0 and latency -1; otherwise level is the delivered percentage and
        // latency the mean, so 7 of 10 answered with a sum of 210 gives 70 and 30.
        if(pong_received == 0) {
            Level = 0;
            Latency = -1;
        } else {
            Level = (pong_received * 100 / packet_count);
            Latency /= pong_received;
        }
        // Results needs at least two slots; the method returns 0 whenever probing ran, even if
        // nothing came back.
        Results[0] = Level;
        Results[1] = Latency;
       
        // debug
        if(Debug.ON) {
            syslog.Write("ZConnection::PingTurn() pong_received = " + pong_received + ", level = " + Level + ", latency = " + Latency);
        }
        return 0;
    }
    
    // Probe STUN
    public int ProbeSTUN(int ConnID, String STUNAddress, String STUNPort, int[] Results)
    {
        // Runs the same probe as PingTurn with fixed settings: NUMBER_OF_PROBES unpadded requests
        // 20 ms apart within a 2 s window, with Start called on every call rather than only when
        // closed. Replies longer than 256 bytes are cut short by the receive.
        byte[] buf = new byte[256];
        
        // request IDs and timestamps
        String[] ping_ids = new String[NUMBER_OF_PROBES];
        ZTime[] ping_times = new ZTime[NUMBER_OF_PROBES];

        // check parameters
        if((STUNAddress == null) || (STUNPort == null) || (Results == null)) {
          if(Debug.ON) {
              syslog.Write("ZConnection::ProbeSTUN() Invalid parameters!");
          }
          return -1;
        }
        
        // open connection
        if(Start(ConnID) != 0) {
            if(Debug.ON) {
                syslog.Write("ZConnection::ProbeSTUN() cannot start, uid = " + ConnID);
            }        
            return -1;
        }
        
        // create UDP socket
        UDPSocket sock = new UDPSocket(this, STUNAddress, STUNPort);
        if(sock.isConnected()) {
            if(Debug.ON) {
                syslog.Write("ZConnection::ProbeSTUN() UDPSocket created, addr=" + STUNAddress + ":" + STUNPort);
            }
            try {
                sock.socket.setReuseAddress(true);
                sock.socket.setSendBufferSize(8192);
                sock.socket.setReceiveBufferSize(8192);
                // Also sets the IP traffic class byte on outgoing probes, which PingTurn does not.
                sock.socket.setTrafficClass(0xE0);
            } catch(Throwable t) {
                if(Debug.ON) {
                    syslog.Write("ZConnection::ProbeSTUN() exception: " + t.getMessage());
                }
                return -1;
            }
        } else {
            if(Debug.ON) {
                syslog.Write("ZConnection::ProbeSTUN() cannot create UDP socket");
            }
            return -1;
        }
        
        // start pinging
        int Latency = 0;
        int ping_sent = 0;
        int pong_received = 0;
        ZTime start_time = new ZTime();
        ZTime ping_sent_time = new ZTime();
        sock.SetTimeout(20); // msecs
        while((pong_received < NUMBER_OF_PROBES) && ((new ZTime()).MicroSecondsFrom(start_time).Int64() < 2000000))
        {
            // send new request?
            if((ping_sent < NUMBER_OF_PROBES) && ((ping_sent == 0) || ((new ZTime()).MicroSecondsFrom(ping_sent_time).Int64() >= 20000)))
            {
                // send STUN binding request, obfuscated for Jungle STUN version 2
                STUNMessage req = new STUNMessage(STUNMessage.BindingRequest);
                ping_times[ping_sent] = new ZTime();
                ping_ids[ping_sent] = req.GetID();
                int req_len = req.GetLength();
                // JungleSession.JungleSTUNVersion is read separately for each request and each
                // reply, so it must stay the same during a probe for IDs to match.
                if(JungleSession.JungleSTUNVersion == JungleSession.JungleSTUNVersionSecure) {
                    STUNMessage.Obfuscate(req.buffer, req_len);
                }
                // sending
                sock.Write(req.buffer, req_len);
                ping_sent ++;
                ping_sent_time = new ZTime();
            }
            
            // receive reply if we are waiting some
            if(pong_received < NUMBER_OF_PROBES)
            {
                // receive response
                int read = sock.Read(buf);
                    
                // check response
                if(read >= 20) {
                    ZTime t = new ZTime();
                    if(JungleSession.JungleSTUNVersion == JungleSession.JungleSTUNVersionSecure) {
                        STUNMessage.Deobfuscate(buf, read);
                    }
                    STUNMessage r = new STUNMessage(buf, read);
                    String id = r.GetID();
                    for(int i = 0; i < ping_sent; i ++)
                    {
                        if(ping_ids[i].equals(id))
                        {
                            int rt = (int)((t.GetTimestamp() - ping_times[i].GetTimestamp()) / 1000);
                            Latency += rt;
                            pong_received ++;
                        }
                    }
                }
            }
        }
        int Level;
        if(pong_received == 0) {
            Level = 0;
            Latency = -1;
        } else {
            // Level divides by the fixed NUMBER_OF_PROBES, so with 10 probes each reply is worth
            // 10 percent.
            Level = (pong_received * 100 / NUMBER_OF_PROBES);
            Latency /= pong_received;
        }
        Results[0] = Level;
        Results[1] = Latency;
       
        // debug
        if(Debug.ON) {
            syslog.Write("ZConnection::ProbeSTUN() pong_received = " + pong_received + ", level = " + Level + ", latency = " + Latency);
        }
        return 0;
    }
    
    // version
    public static String GetVersion(String PkgName, Context context)
    {
    	// Returns the placeholder when the package is not installed or the lookup fails.
    	String version = "version.unknown";
    	try {
    		PackageInfo pinfo = context.getPackageManager().getPackageInfo(PkgName, 0);
    		version = pinfo.versionName;
    	} catch(Throwable t) { ; }
    	return version;
    }
    
    
    /**
     * Check if there is fast connectivity
     */
    public static boolean isConnectionFast(Context context){
        // Wi-Fi, any unlisted mobile subtype and any other connected type count as fast; only the
        // listed older mobile subtypes (1xRTT, CDMA, EDGE, GPRS, IDEN) are slow, and no active
        // connection gives false.
        ConnectivityManager cm =
            (ConnectivityManager)context.getSystemService(Context.
CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info!=null && info.isConnected()){
            if (info.getType() == ConnectivityManager.TYPE_WIFI)
                return true;
            else if (info.getType() == ConnectivityManager.TYPE_MOBILE){
                int networkType = info.getSubtype();
                switch (networkType)
                {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        return false;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        return false;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        return false;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        return false;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return false;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return true;
                    default:
                        return true;
                }
            }
            else {
                return true;
            }
        }
        return false;
    }

    /**
     * @param context
     * @return 1 if Wi-Fi is connected or connecting, 2 if mobile is, 0 otherwise
     */
    public static int getNetworkReachability(Context context) {
        // Wi-Fi is checked first, so a device connected both ways reports Wi-Fi.
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (wifi.isConnectedOrConnecting()) {
            return NetworkReachability.ReachableViaWiFi;
        } else if (mobile.isConnectedOrConnecting()) {
            return NetworkReachability.ReachableViaWWAN;
        } else {
            return NetworkReachability.NotReachable;
        }
    }
    
    /**
     * get the carrier name in lower case
     * @param context
     * @return carrierName
     */
    public static String carrierName(Context context)
    {  
    	// Returns the operator name the network reports, lower-cased.
    	TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);  
    	String carrierName = manager.getNetworkOperatorName();
    	return carrierName.toLowerCase();
    
    }
}
