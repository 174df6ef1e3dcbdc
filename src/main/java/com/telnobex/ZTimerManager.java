/*
 * Keeps named timers in a table and polls them all from a java.util.Timer background thread once a
 * second, starting one second after construction, so a timer fires up to about a second after its
 * deadline. ZMutex Wait and Signal bracket every table access, and timer callbacks run on that
 * thread inside this bracket.
 */
package com.telnobex;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class ZTimerManager {

	public Hashtable<String, ZTimer> timers;
	public ZMutex semaphore;

	private Timer system_timer;
	
	
	public ZTimerManager()
	{
		this.timers = new Hashtable<String, ZTimer>();
		this.semaphore = new ZMutex();
		
		this.system_timer = new Timer();
		this.system_timer.scheduleAtFixedRate(new TimerTask() {
	        public void run() {
	        	check();
	        }
		}, 1000, 1000); // each_1_seconds 
        
	}
	
	/**
	 * Stops future polling only; the timers stay in the table.
	 */
	public void close()
	{
		if(Debug.ON) System.out.println("ZTimerManager::close() called.");
		
		this.system_timer.cancel();

	}

	/**
	 * Creates and stores a timer the first time a name is requested, so later calls with the same
	 * name return the same object.
	 */
	public ZTimer getTimer(String TimerName)
	{
		this.semaphore.Wait();
		
		ZTimer t = this.timers.get(TimerName);
		if(t == null) {
			t = new ZTimer(TimerName);
			this.timers.put(TimerName, t);
		}

		this.semaphore.Signal();
		
		return t;
	}

	public ZTimer removeTimer(String TimerName)
	{
		this.semaphore.Wait();
		ZTimer t = this.timers.remove(TimerName);
		this.semaphore.Signal();
		
		return t;
	}


	public int check()
	{
		this.semaphore.Wait();
		
		Iterator<String> iter = this.timers.keySet().iterator();
		int triggered_timers = 0;

        while(iter.hasNext()) {
			String timer_name = iter.next();
			ZTimer timer = this.timers.get(timer_name);
        	if(timer.check()) {
        		triggered_timers++;
        	}
		}
		
		this.semaphore.Signal();
		
		return triggered_timers;
	}
	
}
