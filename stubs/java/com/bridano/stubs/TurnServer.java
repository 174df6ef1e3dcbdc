package com.bridano.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * A stand-in for the maker's TURN/STUN relay servers (the entries of the app's turn.txt list).
 * UDP on 127.0.0.1:port. Every datagram of 20 bytes or more is answered with type
 * request|0x0100, the same 16-byte transaction id, and MAPPED-ADDRESS (0x0001) and 0x000C both
 * set to the datagram's source ip:port, so the relay and stun candidates are the requester itself.
 * A request whose first byte has the bits 0x30 set comes obfuscated (the app's "secure" STUN: bytes
 * 1.. XORed with 170 + index) and is answered in the same form. Nothing is relayed.
 */
public class TurnServer {

	DatagramSocket socket;
	/** How many obfuscated requests came in. */
	public volatile int obfuscated;

	public TurnServer(int port) throws IOException {
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void start() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Main();
			}
		}, "TurnServer:" + getPort());
		thread.setDaemon(true);
		thread.start();
	}

	public void close() {
		socket.close();
	}

	void Main() {
		byte[] buf = new byte[2048];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		while (!socket.isClosed()) {
			packet.setLength(buf.length);
			try {
				socket.receive(packet);
			} catch (IOException e) {
				return;
			}
			int len = packet.getLength();
			if (len < 20) continue;
			boolean secure = (buf[0] & 0x30) == 0x30;
			if (secure) {
				obfuscated++;
				Xor(buf, len);
			}

			byte[] ip = packet.getAddress().getAddress();
			int port = packet.getPort();
			byte[] resp = new byte[20 + 2 * 12];
			resp[0] = (byte) (buf[0] | 0x01);
			resp[1] = buf[1];
			resp[2] = 0;
			resp[3] = 2 * 12;
			System.arraycopy(buf, 4, resp, 4, 16);
			AddAddress(resp, 20, 0x0001, ip, port);
			AddAddress(resp, 32, 0x000C, ip, port);
			if (secure) {
				Xor(resp, resp.length);
				resp[0] |= 0x30;
			}

			try {
				socket.send(new DatagramPacket(resp, resp.length, packet.getSocketAddress()));
			} catch (IOException e) {
				if (socket.isClosed()) return;
			}
		}
	}

	// the obfuscation both ways; byte 0 keeps its 0x30 flag
	static void Xor(byte[] b, int len) {
		for (int i = 1; i < len; i++) b[i] ^= 170 + i;
	}

	// type, length 8, reserved, family 1 (IPv4), port, address
	static void AddAddress(byte[] b, int p, int type, byte[] ip, int port) {
		b[p] = (byte) (type >> 8);
		b[p + 1] = (byte) type;
		b[p + 2] = 0;
		b[p + 3] = 8;
		b[p + 4] = 0;
		b[p + 5] = 1;
		b[p + 6] = (byte) (port >> 8);
		b[p + 7] = (byte) port;
		System.arraycopy(ip, 0, b, p + 8, 4);
	}
}
