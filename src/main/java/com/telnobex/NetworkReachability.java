package com.telnobex;

public class NetworkReachability {

	// The basic responses of a network reachability check
    public static final int NotReachable     = 0;
    public static final int ReachableViaWiFi  = 1;
    public static final int ReachableViaWWAN   = 2;
    
}
