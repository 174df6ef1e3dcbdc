/*
 * Resolves a DNS SRV name to one IPv4 address and port. ResolvSRV gets the nameserver from
 * GetNameserver, builds the query by hand, sends it over one UDP socket and parses the reply with
 * U16 and ReadName, which share a one-element position array as the read cursor. The chosen target
 * and port go into result_ip and result_port only when ResolvSRV returns 0, so callers read
 * getResultIP and getResultPort after a successful call. Each call opens and closes its own
 * socket, and no state is shared between instances.
 */
package com.telnobex.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Random;

import com.telnobex.Debug;

/**
 * DNS SRV lookup over UDP (RFC 1035 / RFC 2782). The nameserver comes from the system property
 * "com.telnobex.dns" ("host" or "host:port"), else from the first nameserver line of
 * /etc/resolv.conf.
 */
public class DNS
{
    /**
     * Used as the socket's receive timeout, so a silent nameserver makes ResolvSRV give up after 5
     * seconds and return -1.
     */
    static final int TIMEOUT = 5000; // ms

    /**
     * Both results stay empty strings until the first successful ResolvSRV, and keep the last
     * successful values when a later call fails.
     */
    String result_ip   = "";
    String result_port = "";

    public DNS()
    {
    }

    public String getResultIP()
    {
        return result_ip;
    }

    public String getResultPort()
    {
        return result_port;
    }

    /**
     * HostName is the full SRV name. Returns 0 with the best target (lowest priority, then highest
     * weight) as IPv4 + port, else -1.
     */
    public int ResolvSRV(String HostName)
    {
        DatagramSocket socket = null;
        try {
            // A null nameserver means neither the system property nor resolv.conf named one.
            String server = GetNameserver();
            if(server == null) {
                if(Debug.ON) System.out.println("DNS::ResolvSRV() no nameserver");
                return -1;
            }
            int server_port = 53;
            // Only a value with exactly one colon is split as host:port, so an address with
            // several colons keeps port 53 and is used whole; a non-numeric port makes parseInt
            // throw, which the catch turns into -1.
            if(server.indexOf(':') >= 0 && server.indexOf(':') == server.lastIndexOf(':')) {
                server_port = Integer.parseInt(server.substring(server.indexOf(':') + 1).trim());
                server = server.substring(0, server.indexOf(':')).trim();
            }

            // query: header (id, RD, 1 question) + QNAME + QTYPE SRV (33) + QCLASS IN (1)
            int id = new Random().nextInt(0x10000);
            ByteArrayOutputStream q = new ByteArrayOutputStream();
            // Bytes 0-1 carry the random query id, byte 2 value 0x01 sets the recursion-desired
            // bit and byte 3 is zero.
            q.write(id >> 8); q.write(id); q.write(0x01); q.write(0x00);
            // QDCOUNT is 1 and the answer, authority and additional counts are 0.
            q.write(0); q.write(1); q.write(0); q.write(0); q.write(0); q.write(0); q.write(0); q.write(0);
            for(String label : HostName.split("\\.")) {
                // Empty labels are skipped, so a trailing dot or a doubled dot does not emit a
                // zero length byte that would end QNAME early.
                if(label.length() == 0) continue;
                // ISO-8859-1 maps each character to one byte, so the length byte written next
                // matches the label's character count.
                byte[] l = label.getBytes("ISO-8859-1");
                q.write(l.length);
                q.write(l, 0, l.length);
            }
            // The zero length byte ends QNAME before QTYPE and QCLASS.
            q.write(0);
            q.write(0); q.write(33); q.write(0); q.write(1);
            byte[] query = q.toByteArray();

            socket = new DatagramSocket();
            socket.setSoTimeout(TIMEOUT);
            // Connecting the datagram socket makes receive accept replies from this nameserver and
            // port only.
            socket.connect(InetAddress.getByName(server), server_port);
            socket.send(new DatagramPacket(query, query.length));
            byte[] b = new byte[4096];
            DatagramPacket p = new DatagramPacket(b, b.length);
            // Waits at most TIMEOUT; the SocketTimeoutException lands in the catch below and
            // yields -1.
            socket.receive(p);

            // header
            if((((b[0] & 0xFF) << 8) | (b[1] & 0xFF)) != id || (b[3] & 0x0F) != 0) {
                if(Debug.ON) System.out.println("DNS::ResolvSRV() bad answer, rcode = " + (b[3] & 0x0F));
                return -1;
            }
            // Section counts sit big-endian at offsets 4, 6, 8 and 10 of the 12-byte header.
            int qdcount = U16(b, 4), ancount = U16(b, 6), nscount = U16(b, 8), arcount = U16(b, 10);
            // A one-element array lets ReadName move the cursor for its caller.
            int[] pos = { 12 };
            // Each question is a name followed by 4 bytes of QTYPE and QCLASS, which are skipped.
            for(int i = 0; i < qdcount; i++) { ReadName(b, pos); pos[0] += 4; }

            // answers: pick the SRV record
            String target = null;
            int best_priority = 0, best_weight = 0, best_port = 0;
            // Every resource record is name, type (2), class (2), TTL (4), RDLENGTH (2) and RDATA,
            // hence type at pos, length at pos + 8 and data at pos + 10.
            for(int i = 0; i < ancount; i++) {
                ReadName(b, pos);
                int type = U16(b, pos[0]);
                int rdlength = U16(b, pos[0] + 8);
                int rdata = pos[0] + 10;
                if(type == 33) {
                    int priority = U16(b, rdata), weight = U16(b, rdata + 2);
                    // Lower priority wins and, at equal priority, higher weight; for answers (10,
                    // 5), (10, 60), (5, 0) the first is taken because target is null, the second
                    // replaces it on weight 60 > 5, and the third replaces that on priority 5 <
                    // 10.
                    if(target == null || priority < best_priority || (priority == best_priority && weight > best_weight)) {
                        best_priority = priority;
                        best_weight = weight;
                        best_port = U16(b, rdata + 4);
                        // SRV data is priority, weight and port (2 bytes each) then the target
                        // name at offset 6; a separate cursor keeps pos on the record boundary.
                        int[] tpos = { rdata + 6 };
                        target = ReadName(b, tpos);
                    }
                }
                // Advancing by RDLENGTH regardless of type skips records of other types in the
                // answer section.
                pos[0] = rdata + rdlength;
            }
            // An empty target, as for the root name ".", is treated like having no SRV record.
            if(target == null || target.length() == 0) {
                if(Debug.ON) System.out.println("DNS::ResolvSRV() no SRV record for " + HostName);
                return -1;
            }

            // skip authority, look for the target's A record among the additional records
            String ip = null;
            // Authority and additional records are walked in order, but only indexes at or past
            // nscount, the additional section, are checked for an address.
            for(int i = 0; i < nscount + arcount; i++) {
                String name = ReadName(b, pos);
                int type = U16(b, pos[0]);
                int rdlength = U16(b, pos[0] + 8);
                int rdata = pos[0] + 10;
                // Only the first type-1 record with 4 bytes of data whose owner matches the target
                // case-insensitively is used.
                if(i >= nscount && type == 1 && rdlength == 4 && ip == null && name.equalsIgnoreCase(target))
                    ip = (b[rdata] & 0xFF) + "." + (b[rdata + 1] & 0xFF) + "." + (b[rdata + 2] & 0xFF) + "." + (b[rdata + 3] & 0xFF);
                pos[0] = rdata + rdlength;
            }
            if(ip == null) {
                // Without a matching additional record the target goes to the system resolver and
                // the first IPv4 address is taken; a lookup failure throws into the catch and
                // gives -1.
                for(InetAddress a : InetAddress.getAllByName(target)) {
                    if(a instanceof Inet4Address) { ip = a.getHostAddress(); break; }
                }
            }
            if(ip == null) return -1;

            result_ip = ip;
            result_port = Integer.toString(best_port);
            if(Debug.ON) System.out.println("DNS::ResolvSRV() " + HostName + " -> " + target + " " + result_ip + ":" + result_port);
            return 0;
        } catch(Throwable e) {
            if(Debug.ON) System.out.println("DNS::ResolvSRV() exception: " + e);
            return -1;
        } finally {
            if(socket != null) socket.close();
        }
    }

    /**
     * Reads an unsigned big-endian 16-bit value; bytes 0x01 0x2C give 256 + 44 = 300.
     */
    static int U16(byte[] b, int p)
    {
        return ((b[p] & 0xFF) << 8) | (b[p + 1] & 0xFF);
    }

    // reads a (possibly compressed) domain name at pos[0] and moves pos[0] past it
    static String ReadName(byte[] b, int[] pos) throws Exception
    {
        StringBuilder name = new StringBuilder();
        int p = pos[0];
        boolean jumped = false;
        for(int hops = 0; ; ) {
            int len = b[p] & 0xFF;
            if((len & 0xC0) == 0xC0) {
                if(!jumped) pos[0] = p + 2;
                jumped = true;
                if(++hops > 64) throw new Exception("name compression loop");
                p = ((len & 0x3F) << 8) | (b[p + 1] & 0xFF);
                continue;
            }
            p++;
            if(len == 0) break;
            if(name.length() > 0) name.append('.');
            name.append(new String(b, p, len, "ISO-8859-1"));
            p += len;
        }
        if(!jumped) pos[0] = p;
        return name.toString();
    }

    /**
     * Returns the trimmed property value when it is non-blank, else the second field of the first
     * resolv.conf line starting with "nameserver", else null when none is found or the file cannot
     * be read; any port suffix is split off by ResolvSRV.
     */
    static String GetNameserver() throws Exception
    {
        String server = System.getProperty("com.telnobex.dns");
        if(server != null && server.trim().length() > 0) return server.trim();

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/etc/resolv.conf"));
            String line;
            while((line = br.readLine()) != null) {
                String[] f = line.trim().split("\\s+");
                // Returning from inside the try still runs the finally, so the reader is closed on
                // this path too.
                if(f.length > 1 && f[0].equals("nameserver")) return f[1];
            }
        } catch(Throwable e) {
            if(Debug.ON) System.out.println("DNS::GetNameserver() exception: " + e.getMessage());
        } finally {
            // An IOException from close propagates out of GetNameserver, and ResolvSRV's catch
            // turns it into -1.
            if(br != null) br.close();
        }
        return null;
    }
}
