/*
 * Sorts entries with higher level first and, when levels are equal, lower latency first; level 2
 * precedes level 1.
 */
package com.bridano.misc;

import java.util.Comparator;

public class BridanoStunIpComparator implements Comparator<BridanoStunIp> {

    @Override
    public int compare(BridanoStunIp s1, BridanoStunIp s2) {
        if (s1.level != s2.level) {
            return s2.level - s1.level;
        } else {
            return s1.latency - s2.latency;
        }
    }
}
