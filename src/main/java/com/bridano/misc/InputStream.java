package com.bridano.misc;

/**
 * Unlike java.io.InputStream, no exception is declared; failures come back as a non-positive
 * count.
 */
public interface InputStream {
    /**
     * @return zero or negative on EOF or error, otherwise the number of bytes read.
     * A non-finished reading operation can block the calling thread.
     * This is very similar to java.io.InputStream.read
     */
    public int read(byte[] array, int offset, int count);
}
