/*
 * Holds one server address and port as strings, both empty by default.
 */
package com.bridano.misc;

/**
 * One "addr:port" entry of ip.txt.
 */
public class BridanoIp {
    public String addr = "";
    public String port = "";

    public BridanoIp() {
    }

    public BridanoIp(String addr, String port) {
        this.addr = addr;
        this.port = port;
    }
}
