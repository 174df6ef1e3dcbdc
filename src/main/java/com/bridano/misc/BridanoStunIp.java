/*
 * Mutable record of one address/port entry with a level, a latency and a timestamp.
 */
package com.bridano.misc;

public class BridanoStunIp {
    public String addr;
    public String port;
    public int level = 0;
    public static final int MAX_LATENCY = 10000;
    /**
     * Defaults to 9999, one below MAX_LATENCY.
     */
    public int latency = MAX_LATENCY - 1;
    public CommonTime timestamp = new CommonTime(0);
}
