/*
 * Captures microphone audio for a session, encodes it and sends it as RTP, while also keeping the
 * session's ICE candidates alive. On each pass Main pings candidates on active sockets, ages and
 * re-selects remote candidates, and picks a socket to send from. Once MRecorder holds a full
 * packet of samples, Main encodes the frames into rtp and writes them to that socket's current
 * candidate. Candidate freshness depends on pong timestamps set by XPlayer, and the first
 * selection of a working candidate moves the session from Accepted to Established.
 */
package com.telnobex.jungle;

import com.telnobex.Debug;
import com.telnobex.ZThread;
import com.telnobex.ZTime;
import com.telnobex.codecs.PCMUEncoder;
import com.telnobex.codecs.SpeexEncoder;
import com.bridano.android.Global;

import java.util.Random;

public class XRecorder extends ZThread
{
    public static final int SAMPLE_SIZE = 160; // samples
    /**
     * Frames encoded per packet, fixed in the constructor from the payload type; each frame is
     * SAMPLE_SIZE samples, so a three-frame packet needs 480 buffered samples.
     */
    public int frames; //frames per packet
    public short[] enc_buffer; // single frame only !

    public JungleSession jsession;

    public RTPPacket rtp;

    public MRecorder recorder;
    public SpeexEncoder speex_encoder;
    public PCMUEncoder pcmu_encoder;

    public volatile boolean terminate;

    /**
     * Time of the last CheckCandidates run, used to limit it to once per
     * DEFAULT_CANDIDATE_CHECK_AVAIL microseconds.
     */
    public ZTime last_check_candidates = new ZTime(0);


    /**
     * Slot of the last socket chosen for sending; FindBestOriginateSocket falls back to it when no
     * socket qualifies.
     */
    public int originate_socket_index = 0;
    /**
     * Starting point of the FindBestOriginateSocket scan; it is taken modulo MAX_SOCKETS and
     * advanced only past slots that do not qualify.
     */
    public int originate_socket_index_counter = 0;

    /**
     * RTP sequence number, incremented once for each packet actually built and sent.
     */
    public short sequence;
    /**
     * RTP timestamp in samples, advanced by SAMPLE_SIZE * frames per packet sent, for example by
     * 480 for three frames.
     */
    public int timestamp;

    public int rtp_payload_type;

    public XRecorder(JungleSession Session)
    {
        super(10, "XRecorder:" + Session.session_id);

        this.jsession = Session;

        this.terminate = false;
        this.sequence = 0;
        this.timestamp = 0;

        // The codec is fixed for the life of this recorder, taken from the session's best_codec at
        // construction.
        this.rtp_payload_type = this.jsession.best_codec.rtp_payload_type;


        this.rtp = new RTPPacket(2000);

        switch(this.rtp_payload_type)
        {
            case 98: // speex
                // Speex packs three frames per packet for the listed modes and one for any other
                // mode; XPlayer accepts both one-frame and three-frame Speex sizes.
                switch (JungleSession.JungleSpeexMode)
                {
                    case 0: frames = 3; break;
                    case 1: frames = 3; break;
                    case 2: frames = 3; break;
                    case 4: frames = 3; break;
                    case 5: frames = 3; break;
                    default: frames = 1; break;
                }
                break;

            case 0: // PCMU
                frames = 1;
                break;

            case 99: // PCMU + RND
                frames = 1;
                break;

            case 89:
                frames = 5;
                break;

            default:
                frames = 1;

        }

        // Holds a single frame, because the encode loop reads and encodes one frame at a time.
        this.enc_buffer = new short[SAMPLE_SIZE];
        // A Speex encoder is built whatever the payload type, but only type 98 uses it.
        this.speex_encoder = new SpeexEncoder(JungleSession.JungleSpeexMode);

        this.pcmu_encoder = new PCMUEncoder();
        this.recorder = new MRecorder(this.jsession);

        // Called only after all fields are set, since Main uses the encoders, recorder and rtp.
        this.Resume();

        if(Debug.ON) Global.networkConnection.syslog.Write("XRecorder()\tConstructed.");
    }

    /**
     * Stops Main and waits for it before closing the recorder and encoders, so no frame is read or
     * encoded through a closed object.
     */
    public void Close()
    {
        if(Debug.ON) Global.networkConnection.syslog.Write("XRecorder::Close()\tAbout to be terminated");
        this.terminate = true;
        this.WaitForTermination();
        if(this.recorder != null) this.recorder.Close();
        if(this.speex_encoder != null) this.speex_encoder.Close();
        if(this.pcmu_encoder != null) this.pcmu_encoder.Close();
        if(Debug.ON) Global.networkConnection.syslog.Write("XRecorder::XRecorder()\tEncoder destructed.");
    }


    /**
     * Loops until terminate is set; every wait path sleeps 10 ms and loops again, so candidate
     * pinging and checking keep running even when nothing can be sent.
     */
    public void Main()
    {
        int len_to, payloadSize;
        UDPSTUNSocket s;

        while(!this.terminate)
        {
            this.PingHISCandidates();
            this.CheckCandidates();

            s = this.FindBestOriginateSocket();

            if(s == null)
            {
                ZThread.Sleep(10);
                continue;
            }

            if(s.current_candidate == null)
            {
                ZThread.Sleep(10);
                continue;
            }

            // A packet is built only when all of its frames are already buffered, for example 480
            // samples for three frames, so every frame of the packet can be read in this pass.
            if ((recorder.buffer_left) < (SAMPLE_SIZE * frames))
            {
                ZThread.Sleep(10);
                continue;
            }
            // The shared rtp packet is cleared each time because it still holds the previous
            // packet's header, payload and padding.
            this.rtp.Zero();

            if (JungleSession.JungleRTPVersion == JungleSession.JungleRTPVersionSecure) this.rtp.SetVersion(RTPPacket.RTPVersionRTPSecure);
            else this.rtp.SetVersion(RTPPacket.RTPVersionRTPStandard);

            // The encoded payload is written starting right after this header.
            int header_size = this.rtp.GetHeaderSize();              // RTP Header

            payloadSize = 0;
            for (int k = 0; k < this.frames; k++)
            {
                this.recorder.Read(this.enc_buffer);
                switch (this.rtp_payload_type)
                {
                    case 98 : // speex
                        len_to=speex_encoder.Encode(enc_buffer, 0, SAMPLE_SIZE, // IN payload, size
                            rtp.buffer, header_size + payloadSize, SAMPLE_SIZE); // OUT payload, size
                        break;

                    default: // PCMU
                        len_to = pcmu_encoder.Encode(enc_buffer, 0, SAMPLE_SIZE,
                            rtp.buffer, header_size + payloadSize, SAMPLE_SIZE);
                        break;
                }

                // A frame the codec fails to encode, giving a length of 0 or less, is logged and
                // contributes no bytes.
                if(len_to > 0) payloadSize += len_to;
                else
                {
                    if(Debug.ON) Global.networkConnection.syslog.Write("XRecorder::Main()\tCodec problem ? lenTo = " + len_to + ", k = " + k);
                }
            }

            // If every frame failed, nothing is sent, and neither the sequence nor the timestamp
            // advances.
            if (payloadSize > 0)
            {
                if ((this.rtp.GetVersion() == RTPPacket.RTPVersionRTPStandard) || (this.rtp.GetVersion() == RTPPacket.RTPVersionRTPSecure))
                {
                    rtp.SetSequenceNumber(this.sequence++);
                    rtp.SetTimestamp(this.timestamp);
                }

                // Type 99 appends PCMX_BLOB_SIZE random bytes after the encoded audio; XPlayer
                // decodes only the first 160 bytes of a type 99 payload, so it ignores the
                // padding.
                if(this.rtp_payload_type == 99) // pad with random bytes
                {
                    Random rand = new Random();
                    for(int i = 0; i < JungleSession.PCMX_BLOB_SIZE; i++) rtp.buffer[rtp.GetHeaderSize() + payloadSize + i] = (byte)rand.nextInt(256);
                    payloadSize += JungleSession.PCMX_BLOB_SIZE;
                }

                // The payload size and type are set before encryption, which runs last on the
                // finished packet.
                rtp.SetPayloadSize(payloadSize);
                rtp.SetPayloadType(this.rtp_payload_type);

                if (this.rtp.GetVersion() == RTPPacket.RTPVersionRTPSecure) this.jsession.EncryptPacket(rtp);

                // The destination is set again for every packet, so a change of current_candidate
                // made by CheckCandidates takes effect on the next send.
                s.SetSendAddress(s.current_candidate.c_address, s.current_candidate.c_port);
                s.Write(this.rtp.GetBytes(), this.rtp.Length());
                this.jsession.voice_sent += frames;
                this.timestamp += SAMPLE_SIZE * frames;

            }
        }
        if(Debug.ON) Global.networkConnection.syslog.Write("XRecorder::Main()\tloop terminated!");
    }


    // Ping candidates of active sockets
    public void PingHISCandidates()
    {
        // Only Active sockets are pinged, and only after DEFAULT_CANDIDATE_PING_INTERVAL
        // microseconds have passed since my_candidate.last_ping_sent; because Main calls this on
        // every pass, pings go out about once per interval.
        ZTime curtime = new ZTime();

        for(int index = 0; index < JungleSession.MAX_SOCKETS; index++)
        {
            UDPSTUNSocket s = this.jsession.rtp_sockets[index];
            if (s != null)
            {
                if (s.state == UDPSTUNSocket.State.Active)
                {
                    // ping our candidate every 200ms at least
                    if( (curtime.MicroSecondsFrom(s.my_candidate.last_ping_sent)).Int64() >= JungleSession.DEFAULT_CANDIDATE_PING_INTERVAL)
                        s.PingAll(index);
                }
            }
        }
    }

    // Check candidate's availability
    public void CheckCandidates()
    {
        ZTime curtime = new ZTime();

        // The stamp is updated before the scan, so each interval counts from the start of a check.
        if( (curtime.MicroSecondsFrom(this.last_check_candidates)).Int64() < JungleSession.DEFAULT_CANDIDATE_CHECK_AVAIL) return;
        this.last_check_candidates = curtime;

        for(int index = 0; index < JungleSession.MAX_SOCKETS; index++)
        {
            UDPSTUNSocket s = this.jsession.rtp_sockets[index];
            if (s != null)
            {
                if (s.state == UDPSTUNSocket.State.Active)
                {
                    // my own candidate unavailable check
                    if( (curtime.MicroSecondsFrom(s.my_candidate.last_pong_received)).Int64() >= JungleSession.DEFAULT_CANDIDATE_KEEPALIVE)
                        s.my_candidate.operational = JungleCandidate.State.TestedFail;

                    // check/delete his candidates
                    int total = 0;
                    // total and avail count the remaining candidates and those that are TestedOK;
                    // they feed only the log line below.
                    int avail = 0;
                    for(int j = 0; j < JungleSession.MAX_CANDIDATES; j++)
                    {
                        if(s.his_candidates.list[j] != null)
                        {
                            // his candidate delete (timeout)
                            if( (curtime.MicroSecondsFrom(s.his_candidates.list[j].last_pong_received)).Int64() >= JungleSession.DEFAULT_CANDIDATE_DEADTIME)
                            {
                                if(Debug.ON) Global.networkConnection.syslog.Write("XRecorder::CheckCandidates() Candidate removed: " + s.his_candidates.list[j]);
                                if(s.current_candidate == s.his_candidates.list[j]) s.current_candidate = null;
                                s.his_candidates.list[j].Close();
                                s.his_candidates.list[j] = null;
                            }
                            else
                            {
                                // his candidate unavailable check
                                if( (curtime.MicroSecondsFrom(s.his_candidates.list[j].last_pong_received)).Int64() >= JungleSession.DEFAULT_CANDIDATE_KEEPALIVE)
                                    s.his_candidates.list[j].operational = JungleCandidate.State.TestedFail;

                                // A candidate marked TestedFail here returns to TestedOK only when
                                // XPlayer receives a matching pong from it.
                                if(s.his_candidates.list[j].operational == JungleCandidate.State.TestedOK) avail++;
                                total++;
                            }
                        }
                    }

                    // A new candidate is sought only when there is none or the current one is not
                    // TestedOK; a working current candidate is kept even if another would rank
                    // higher.
                    if( (s.current_candidate == null) ||
                        ((s.current_candidate != null) && (s.current_candidate.operational != JungleCandidate.State.TestedOK)))
                    {
                        // if current candidate is not determined or has not been checked or is no longer operational, find best at the moment
                        JungleCandidate best_candidate = s.his_candidates.FindBestCandidate();
                        if(best_candidate != null)
                        {
                            // The first successful selection on an Accepted session moves it to
                            // Established, stamps session_begin and calls the callback; later
                            // selections find the state already Established and skip this.
                            if(this.jsession.state == JungleSession.State.OutgoingAccepted)
                            {
                                this.jsession.state = JungleSession.State.OutgoingEstablished;
                                this.jsession.session_begin = curtime;
                                if(Debug.ON) Global.networkConnection.syslog.Write("State: OutgoingEstablished");
                                this.jsession.callback.onOutgoingEstablished(jsession.session_id, jsession.session_remote);
                            }
                            if(this.jsession.state == JungleSession.State.IncomingAccepted)
                            {
                                this.jsession.state = JungleSession.State.IncomingEstablished;
                                this.jsession.session_begin = curtime;
                                if(Debug.ON) Global.networkConnection.syslog.Write("State: IncomingEstablished");
                                this.jsession.callback.onIncomingEstablished(jsession.session_id, jsession.session_remote);
                            }

                            // If FindBestCandidate returns null, current_candidate keeps its
                            // value, which may be null or a failed candidate; Main skips sending
                            // while it is null.
                            s.current_candidate = best_candidate;
                        }
                    }

                    if(Debug.ON) Global.networkConnection.syslog.Write("XRecorder::CheckCandidates() Availability checked[" + index + "]: total = " + total + ", avail = " + avail + ", current_candidate=" + s.current_candidate);
                }
            }
        }
    }

    /**
     * Scans up to MAX_SOCKETS slots starting at the counter and returns the first Active socket
     * whose own candidate is TestedOK. The counter moves only past slots that fail, so a working
     * socket keeps being chosen: if slot 0 fails and slot 1 qualifies, the counter advances once
     * and later calls start at slot 1.
     */
    UDPSTUNSocket FindBestOriginateSocket()
    {
        UDPSTUNSocket s = null;

        for(int i = 0; i < JungleSession.MAX_SOCKETS; i++)
        {
            int index = (this.originate_socket_index_counter % JungleSession.MAX_SOCKETS);
            if(this.jsession.rtp_sockets[index] != null && this.jsession.rtp_sockets[index].state == UDPSTUNSocket.State.Active &&
                this.jsession.rtp_sockets[index].my_candidate.operational == JungleCandidate.State.TestedOK) {
                this.originate_socket_index = index;
                s = this.jsession.rtp_sockets[index];
                break;
            }
            originate_socket_index_counter++;
        }

        // When no socket qualifies, the last chosen slot is still used if it is Suspended;
        // otherwise null is returned, and Main sleeps 10 ms and retries.
        if(s == null && this.jsession.rtp_sockets[this.originate_socket_index] != null &&
            this.jsession.rtp_sockets[this.originate_socket_index].state == UDPSTUNSocket.State.Suspended)
            s = this.jsession.rtp_sockets[this.originate_socket_index]; // fall back to the suspended socket

        return s;
    }


};
