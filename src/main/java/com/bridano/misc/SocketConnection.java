package com.bridano.misc;

import com.bridano.android.Debug;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Blocking TCP connection for the XMPP stream, with optional TLS (direct or STARTTLS) and zlib.
 * Reads and writes always go through the current stream layer.
 */
public class SocketConnection extends java.io.InputStream implements InputStream {
    private static final int CONNECT_TIMEOUT = 10000; // ms

    /** Readable reason of the last failure, shown as "Connection failed: " + lastError. */
    public static String lastError = "";

    private volatile Socket mSocket = null;
    private java.io.InputStream mIn = null;
    private OutputStream mOut = null;
    private String mCommonName = "";
    private int mPort = 0;

    public SocketConnection() {
    }

    /**
     * Returns 0 when connected (and TLS is up if useSSL), -1 when the connection fails, -2 when
     * TLS fails.
     */
    public int open(String host, int port, boolean useSSL, String commonName) {
        mCommonName = commonName;
        mPort = port;
        try {
            Socket s = new Socket();
            mSocket = s;
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            s.setKeepAlive(true);
            mIn = s.getInputStream();
            mOut = s.getOutputStream();
        } catch (Throwable e) {
            Debug.log("SocketConnection.open ERROR e=" + e + ", msg=" + e.getMessage());
            lastError = (e instanceof UnknownHostException) ? "Unknown host " + host
                    : (e.getMessage() != null) ? e.getMessage() : e.toString();
            close();
            return -1;
        }
        if (useSSL && startSSL() != 0) {
            close();
            return -2;
        }
        return 0;
    }

    /** Upgrades the open connection to TLS. Returns 0 on success, -1 on failure. */
    public int startSSL() {
        try {
            // Accepts the server's certificate as it is (no chain or name check).
            TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                public void checkClientTrusted(X509Certificate[] chain, String authType) { }
                public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            }};
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, null);
            SSLSocket ssl = (SSLSocket) sc.getSocketFactory().createSocket(mSocket, mCommonName, mPort, true);
            ssl.setUseClientMode(true);
            ssl.startHandshake();
            mIn = ssl.getInputStream();
            mOut = ssl.getOutputStream();
        } catch (Throwable e) {
            Debug.log("SocketConnection.startSSL ERROR e=" + e + ", msg=" + e.getMessage());
            lastError = (e.getMessage() != null) ? e.getMessage() : e.toString();
            return -1;
        }
        return 0;
    }

    /** Switches both directions to zlib (XEP-0138). Returns 0 on success, -1 when not open. */
    public int useZlib() {
        if (mIn == null || mOut == null) {
            return -1;
        }
        mIn = new InflaterInputStream(mIn, new Inflater());
        mOut = new DeflaterOutputStream(mOut, new Deflater(), true);
        return 0;
    }

    /** Returns length, or -1 on error. */
    public synchronized int write(byte[] data, int offset, int length) {
        try {
            mOut.write(data, offset, length);
            mOut.flush(); // SYNC_FLUSH once zlib is on
        } catch (Throwable e) {
            Debug.log("SocketConnection.write ERROR e=" + e + ", msg=" + e.getMessage());
            return -1;
        }
        return length;
    }

    /** Blocking; -1 at end of stream or on error. */
    @Override
    public int read(byte[] array, int offset, int count) {
        try {
            return mIn.read(array, offset, count);
        } catch (Throwable e) {
            Debug.log("SocketConnection.read ERROR e=" + e + ", msg=" + e.getMessage());
            return -1;
        }
    }

    @Override
    public int read() {
        byte[] b = new byte[1];
        return (read(b, 0, 1) > 0) ? (b[0] & 0xff) : -1;
    }

    /** Closes the socket; a read blocked in another thread returns -1. */
    @Override
    public void close() {
        Socket s = mSocket;
        if (s != null) {
            try {
                s.close();
            } catch (Throwable e) {
            }
        }
    }

    /** Aborts a pending open or read from another thread. */
    public void cancel() {
        close();
    }
}
