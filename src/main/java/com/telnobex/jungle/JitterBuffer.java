/*
 * Collects RTP packets in a fixed set of unordered slots and hands them back lowest sequence
 * number first. Output is held back until the buffer is at least half full. Both methods are
 * synchronized, so concurrent callers see consistent slots and count.
 */
package com.telnobex.jungle;

public class JitterBuffer {

	public int len = 0;
	public int last_seq = 0;
	public int buffer_size;
	
	
	public RTPPacket[] buffer;

	public JitterBuffer(int buffer_size)
	{
		this.len = 0;
		this.last_seq = 0;
		this.buffer_size = buffer_size;
		
		this.buffer = new RTPPacket[buffer_size];
		
	}

	public synchronized void Push(RTPPacket rtp)
	{
		int new_seq = rtp.GetSequenceNumber();
		
		if(new_seq < last_seq) {
			if(last_seq-new_seq < 1000) {
				System.out.println("JitterBuffer.push SKIP OUTDATE PACKET, new_seq="+new_seq+", last_seq="+last_seq);
			}
		}
		
		// Takes the first empty slot. When every slot is full, the packet is not stored and len
		// stays unchanged.
		for(int i=0; i<this.buffer_size; i++) {
			if(this.buffer[i] == null) {
				this.buffer[i]=rtp;
				this.len++;
				break;
			}
		}
	}

	public synchronized RTPPacket Pop()
	{
		// With buffer_size 10, Pop returns null until len reaches 5. Among slots holding 7, 5 and
		// 9, it returns the packet numbered 5.
		if(this.len < this.buffer_size / 2) return null;
		
		int seq_number = Integer.MAX_VALUE;
		int seq_number_index = -1;
		
		for(int i=0; i<this.buffer_size; i++) {
			if(this.buffer[i] != null) {
				int n = this.buffer[i].GetSequenceNumber();
				if(n<seq_number) {
					seq_number = n;
					seq_number_index = i;
				}
			}
		}

		RTPPacket packet = null;
		if(seq_number_index >= 0) {
			this.last_seq = seq_number;
			packet = this.buffer[seq_number_index];
			this.buffer[seq_number_index] = null;
			this.len--;
		}

		return packet;
	}
	
}
