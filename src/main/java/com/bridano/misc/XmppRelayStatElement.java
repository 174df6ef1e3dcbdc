/*
 * Public counters for one address, both starting at zero.
 */
package com.bridano.misc;

public class XmppRelayStatElement {
    public String addr;
    public int connected_count = 0;
    public int failed_count = 0;
}
