/*
 * Receives a session's incoming UDP traffic on its own thread and tells media apart from
 * connectivity checks by the packet's version field. Main repeatedly builds a selector over the
 * session's rtp_sockets, reads each ready datagram into the single shared rtp packet, and hands it
 * to process_rtp_packet. That method either decodes audio frames into dec_buffer and writes them
 * to the MPlayer, or passes STUN messages to process_stun_packet. STUN pings are answered with
 * pongs, and pongs mark candidates TestedOK with a fresh timestamp that XRecorder.CheckCandidates
 * later reads to judge liveness. All parsing reuses rtp and dec_buffer, so packets are handled
 * strictly one at a time.
 */
package com.telnobex.jungle;

import com.telnobex.Debug;
import com.telnobex.STUNMessage;
import com.telnobex.ZThread;
import com.telnobex.ZTime;
import com.telnobex.codecs.PCMUDecoder;
import com.telnobex.codecs.SpeexDecoder;
import com.bridano.android.Global;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;

public class XPlayer extends ZThread
{
    /**
     * Upper bound on frames per packet; it sizes dec_buffer so the largest case below, ten frames
     * of 160 samples, fits in 1600 shorts.
     */
    public static final int RTP_NUM_OF_FRAMES_READ = 10;
    /**
     * Decoded samples per frame; every decoder call writes exactly this many shorts at offset k *
     * SAMPLE_SIZE.
     */
    public static final int SAMPLE_SIZE = 160;

    public int CurrentSpeaker;
    public int CurrentVolume;

    public JungleSession jsession;

    public MPlayer player;
    public RTPPacket rtp;

    public SpeexDecoder speex_decoder;
    public PCMUDecoder pcmu_decoder;

    /**
     * Reused output for one packet's decoded audio; after a decode only the first SAMPLE_SIZE *
     * frames entries are valid, and only those are passed to the player.
     */
    public short[] dec_buffer;

    /**
     * Last RTP sequence number seen, used only for the loss counter; it starts at -1 (none yet)
     * and is overwritten by every decoded packet.
     */
    public int sequence;

    /**
     * Payload type of the latest media packet, -1 until one arrives; it is updated even when the
     * packet's frame layout is not recognized.
     */
    public int his_payload_type;

    /**
     * Set by Close from another thread; volatile so Main's loop sees it at its next check, which
     * comes after at most one 500 ms select wait plus the handling of any ready packets.
     */
    public volatile boolean terminate = false;

    public XPlayer(JungleSession Session)
    {
        super(10, "XPlayer:" + Session.session_id);

        this.jsession = Session;

        this.dec_buffer = new short[SAMPLE_SIZE * RTP_NUM_OF_FRAMES_READ];
        // Single receive buffer of 2000 bytes shared by Main, process_rtp_packet and
        // process_stun_packet; each read overwrites the previous packet.
        this.rtp = new RTPPacket(2000);

        this.speex_decoder = new SpeexDecoder(4);
        this.pcmu_decoder = new PCMUDecoder();

        this.player = new MPlayer(jsession);
        this.sequence = -1;
        this.his_payload_type = -1;

        // Called only after the buffers, decoders and player exist, since Main and the packet
        // handlers use them.
        this.Resume();

        if (Debug.ON) Global.networkConnection.syslog.Write("XPlayer()\tConstructed.");
    }

    /**
     * Stops Main and waits for it before closing the player and decoders, so no packet is decoded
     * or played through a closed object.
     */
    public void Close()
    {
        if (Debug.ON) Global.networkConnection.syslog.Write("XPlayer::Close()\tAbout to be terminated");
        this.terminate = true;
        this.WaitForTermination();

        if (this.player != null) this.player.Close();
        if (this.speex_decoder != null) this.speex_decoder.Close();
        if (this.pcmu_decoder != null) this.pcmu_decoder.Close();
        if (Debug.ON) Global.networkConnection.syslog.Write("XPlayer::Close()\tDecoder destructed");
    }


    /**
     * Runs until terminate is set or a selector cannot be opened; building a fresh Selector on
     * each pass picks up sockets added to rtp_sockets, or marked for removal, since the last pass.
     */
    public void Main() {
        int i;

        while (!this.terminate) {
            Selector sel;
            try {
                sel = Selector.open();
            } catch (IOException e) {
                if (Debug.ON)
                    Global.networkConnection.syslog.Write("XPlayer::Main Selector.open exception: " + e.getMessage());
                return;
            }

            for (i = 0; i < JungleSession.MAX_SOCKETS; i++) {
                if (this.jsession.rtp_sockets[i] != null) {
                    if (this.jsession.rtp_sockets[i].state != UDPSTUNSocket.State.MarkedForRemove) {
                        try {
                            // Channels must be non-blocking before register, otherwise register
                            // throws; the slot index is attached so a ready key maps back to its
                            // rtp_sockets entry.
                            this.jsession.rtp_sockets[i].socket.configureBlocking(false);
                            SelectionKey key = this.jsession.rtp_sockets[i].socket.register(sel, SelectionKey.OP_READ);
                            key.attach(i);
                        } catch (IOException e) {
                            if (Debug.ON)
                                Global.networkConnection.syslog.Write("XPlayer::Main select channel register exception: " + e.getMessage());
                            // A socket that fails to register is left out of this pass and tried
                            // again on the next one.
                            continue;
                        }
                    }
                }
            }

            try
            {
                // Waits up to 500 ms; on timeout the selector is closed and rebuilt, so terminate
                // and the socket list are checked again.
                if(sel.select(500) == 0) {
                    sel.close();
                    continue;
                }
            } catch (IOException e) {
                if (Debug.ON) Global.networkConnection.syslog.Write("XPlayer::Main selector.select exception: " + e.getMessage());
                try {
                    sel.close();
                } catch (IOException closeException) {}
                continue;
            }

            Set keys = sel.selectedKeys();
            for (Iterator it = keys.iterator(); it.hasNext();) {
                SelectionKey key = (SelectionKey)it.next();
                int len;
                if (key.isReadable()) {
                    // The slot is read again from rtp_sockets because it may have been cleared
                    // after registration.
                    int index = (Integer)key.attachment();
                    if (this.jsession.rtp_sockets[index] != null) {
                        UDPSTUNSocket s = this.jsession.rtp_sockets[index];

                        // Read fills the shared rtp buffer; a return of 0 means nothing arrived
                        // and -1 means an error, and in both cases the packet is not processed.
                        len = s.Read(rtp.buffer);
                        if (len == 0) {
                            if (Debug.ON) Global.networkConnection.syslog.Write("XPlayer::Main() no data read on rtp_socket");
                            continue;
                        }

                        if (len == -1) {
                            if (Debug.ON) Global.networkConnection.syslog.Write("XPlayer::Main() read  rtp_socket error!");
                            continue;
                        }

                        // The length must be set before processing, because the payload size and
                        // STUN parsing are both derived from it.
                        rtp.SetLength(len);
                        this.process_rtp_packet(s, index);
                    }
                }

                it.remove();
            }

            // Closing the selector deregisters the channels so they can be registered with the
            // next pass's selector.
            try {
                sel.close();
            } catch (IOException e) {}
        }

        if (Debug.ON) Global.networkConnection.syslog.Write("XPlayer::Main()\tloop terminated.");
    }

    /**
     * Parses the STUN message held in rtp and splits its username, which must be at least 32
     * characters: the first 16 are taken as my_username and the rest as his_username. Binding
     * errors are only logged, requests are answered and may add a remote candidate, and responses
     * refresh liveness.
     */
    public void process_stun_packet(UDPSTUNSocket s, int index)
    {
        STUNMessage stun_msg = new STUNMessage(rtp.buffer, rtp.Length());
        String username = stun_msg.GetUsername();
        if (username.length() < 32)
        {
            if (Debug.ON) Global.networkConnection.syslog.Write("XPlayer::process_stun_packet Wrong username = " + username +
                " , length = " + username.length() + " < 32");
        }
        else
        {
            JungleCandidate his_candidate;
            String addr = s.GetRemoteAddressAddress();
            String port = s.GetRemoteAddressPort();
            String my_username = username.substring(0, 16);
            String his_username = username.substring(16);

            // The message type comes from rtp.GetType rather than from stun_msg; BindingRequest
            // and BindingResponse are checked independently below.
            int type = rtp.GetType();
            if (type == STUNMessage.BindingError) // binding error response
            {
                if (Debug.ON) Global.networkConnection.syslog.Write("XPlayer::process_stun_packet ERROR FROM: " + addr + ":" + port +
                    ", F: " + username + ", My: " + my_username + ", His: " + his_username);
            }
            else
            {

                if (type == STUNMessage.BindingRequest) // this is typically ICE ping
                {
                    if (Debug.ON) Global.networkConnection.syslog.Write("XPlayer::process_stun_packet PING FROM[" +
                        index + "]: " + addr + ":" + port + " U:" + username);
                    JungleSession.ping_received++;
                    // Only Active sockets answer pings and learn candidates; in any other state
                    // the ping is counted and then ignored.
                    if (s.state == UDPSTUNSocket.State.Active) {
                        // send ice binding response
                        s.SendPong(stun_msg.GetID(), username, addr, port, rtp.GetVersion(), index);

                        // An unknown sender is added as a candidate, typed local for private RFC
                        // 1918 addresses and ice otherwise, so later pings from it are found
                        // instead of being added again.
                        his_candidate = s.his_candidates.FindHISCandidate(his_username, addr, port);
                        if (his_candidate == null) {
                            String socket_type = "ice";
                            if (com.telnobex.jungle.UDPSTUNSocket.IsRFC1918(addr)) socket_type = "local";
                            his_candidate = new JungleCandidate("udp", "0", his_username, "ADDED_BY_RTP_SES",
                                socket_type, "0", "0", addr, port);

                            // append new candidate
                            s.his_candidates.AppendCandidate(his_candidate);

                            if (Debug.ON) Global.networkConnection.syslog.Write("XPlayer::process_stun_packet NEW Candidate learnt from ICE PING[" +
                                index + "]: his_username = " + his_username + " , addr = " + addr + ":" + port);
                        }
                    }
                }


                if (type == STUNMessage.BindingResponse) // this is typically ICE pong
                {
                    if (Debug.ON) Global.networkConnection.syslog.Write("XPlayer::process_stun_packet PONG FROM[" +
                        index + "]: " + addr + ":" + port + ", U:" + username);
                    JungleSession.pong_received++;

                    // One timestamp is shared by the session and both candidates, so they all
                    // record the same pong time.
                    ZTime curtime = new ZTime();

                    // Any pong counts as recent session traffic, including one whose username does
                    // not match below.
                    this.jsession.last_rtp_received = curtime;

                    // A reply to our own ping carries our username in its second half; only then
                    // are candidates updated, and the remote candidate is looked up by the first
                    // half of the username.
                    if (s.my_candidate.c_username.equals(his_username)) { // pong contains correct my_username
                        his_candidate = s.his_candidates.FindHISCandidate(my_username, addr, port);
                        if (his_candidate == null)
                        {
                            String socket_type = "ice";
                            if (com.telnobex.jungle.UDPSTUNSocket.IsRFC1918(addr)) socket_type = "local";
                            his_candidate = new JungleCandidate("udp", "0", my_username, "ADDED_BY_RTP_SES",
                                socket_type, "0", "0", addr, port);

                            // append new candidate
                            s.his_candidates.AppendCandidate(his_candidate);

                            if (Debug.ON) Global.networkConnection.syslog.Write("XPlayer::Main() NEW Candidate learnt from ICE PONG[" +
                                index + "]: his_username = " + my_username + " , addr = " + addr + ":" + port);
                        }
                        // XRecorder.CheckCandidates reads these two fields: a candidate becomes
                        // TestedFail after DEFAULT_CANDIDATE_KEEPALIVE without a pong and is
                        // removed after DEFAULT_CANDIDATE_DEADTIME.
                        his_candidate.operational = JungleCandidate.State.TestedOK;
                        his_candidate.last_pong_received = curtime;

                        // The local candidate is marked working as well, and
                        // FindBestOriginateSocket only sends from sockets whose own candidate is
                        // TestedOK.
                        s.my_candidate.operational = JungleCandidate.State.TestedOK;
                        s.my_candidate.last_pong_received = curtime;

                    } else {
                        if (Debug.ON)
                            Global.networkConnection.syslog.Write("XPlayer::process_stun_packet i=" +
                                index + ", PONG unknown username: his_username = " + his_username + ", my_username = " +
                                my_username + ", addr = " + addr + ":" + port);
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the version field. Secure STUN is transformed in place and secure RTP is
     * decrypted by the session before anything else reads the buffer. Both STUN versions then go
     * to process_stun_packet, and every other version is treated as media.
     */
    public void process_rtp_packet(UDPSTUNSocket s, int index)
    {
        int ver = rtp.GetVersion();
        if (ver == RTPPacket.RTPVersionSTUNSecure) STUNMessage.Deobfuscate(rtp.buffer, rtp.Length());
        else
        {
            if (ver != RTPPacket.RTPVersionSTUNStandard)
            {
                if (ver == RTPPacket.RTPVersionRTPSecure) // RTP PACKET
                    this.jsession.DecryptPacket(rtp);
            }
        }

        if((ver != RTPPacket.RTPVersionSTUNStandard) && (ver != RTPPacket.RTPVersionSTUNSecure))
        {
            int frames = 0;
            int from_frame_size = 0;
            int header_size = rtp.GetHeaderSize();
            int payload_type = rtp.GetPayloadType();
            // The payload is everything after the header; for example, a 172-byte type 0 packet
            // with a 12-byte header gives 160.
            int payload_size = rtp.Length() - header_size;

            his_payload_type = payload_type; // player could use this info

            // Types 99 and 89 use a fixed layout of one and five 160-byte frames whatever the
            // packet length, so bytes past those frames are never decoded.
            if (payload_type == 99) {
                from_frame_size = 160;
                frames = 1;
            }
            else if (payload_type == 89) {
                from_frame_size = 160;
                frames = 5;
            }
            else if (payload_type == 0) {
                // For type 0 the frame count is inferred from the size in 160-byte steps; any
                // other size leaves frames at 0, and the packet is logged and dropped.
                switch (payload_size) {
                    case 160:
                        from_frame_size = 160;
                        frames = 1;
                        break;
                    case 320:
                        from_frame_size = 160;
                        frames = 2;
                        break;
                    case 480:
                        from_frame_size = 160;
                        frames = 3;
                        break;
                }
            } else if (payload_type == 98) {
                // Type 98 is recognized only by exact payload sizes, each mapping to a frame size
                // and count; for example, 45 bytes gives three 15-byte frames and 138 gives three
                // 46-byte frames, while sizes not listed are dropped.
                switch (payload_size) {
                    case 15:
                        from_frame_size = 15;
                        frames = 1;
                        break;
                    case 20:
                        from_frame_size = 20;
                        frames = 1;
                        break;
                    case 40:
                        from_frame_size = 20;
                        frames = 2;
                        break;
                    case 45:
                        from_frame_size = 15;
                        frames = 3;
                        break;
                    case 60:
                        from_frame_size = 20;
                        frames = 3;
                        break;
                    case 150:
                        from_frame_size = 15;
                        frames = 10;
                        break;
                    case 200:
                        from_frame_size = 20;
                        frames = 10;
                        break;
                    case 84:
                        from_frame_size = 28;
                        frames = 3;
                        break;
                    case 114:
                        from_frame_size = 38;
                        frames = 3;
                        break;
                    case 138:
                        from_frame_size = 46;
                        frames = 3;
                        break;
                }
            }

            if (frames != 0) {
                // Frame k is read at header_size + k * from_frame_size and decoded to 160 samples
                // at k * SAMPLE_SIZE. For a 320-byte type 0 payload, input offsets h and h+160 go
                // to outputs 0 and 160, and 320 samples are written to the player.
                for (int k = 0; k < frames; k++) {
                    switch (payload_type) {
                        case 0:
                        case 89:
                        case 99:
                            pcmu_decoder.Decode(rtp.buffer, header_size + k * from_frame_size,
                                from_frame_size, dec_buffer,
                                k * SAMPLE_SIZE, SAMPLE_SIZE);
                            break;

                        // Only type 98 reaches this default, since it is the one remaining type
                        // that can produce a nonzero frame count.
                        default:
                            speex_decoder.Decode(rtp.buffer, header_size + k * from_frame_size,
                                from_frame_size, dec_buffer,
                                k * SAMPLE_SIZE, SAMPLE_SIZE);
                            break;
                    }
                }
                player.Write(dec_buffer, SAMPLE_SIZE * frames);
                JungleSession.voice_received += frames;
                // Loss is checked only for decoded packets; a dropped layout leaves the stored
                // sequence unchanged.
                this.check_packet_loss();
            } else {
                if (Debug.ON)
                    Global.networkConnection.syslog.Write("XPlayer::process_rtp_packet Unknown number of frames: payload_type = " + payload_type +
                        ", payload_size = " + payload_size);
            }
        }
        else
        {
            this.process_stun_packet(s, index);
        }
    }

    /**
     * Counts the gap between consecutive sequence numbers as lost packets, so receiving 103 after
     * 100 adds 2. A repeat or a lower number adds nothing but still replaces the stored value, and
     * the first packet only records its number.
     */
    void check_packet_loss()
    {
        int n = rtp.GetSequenceNumber();
        if(this.sequence >= 0 && (n - this.sequence) > 1)
        {
            JungleSession.voice_packet_loss += (n - this.sequence - 1);
        }
        this.sequence = n;
    }

};
