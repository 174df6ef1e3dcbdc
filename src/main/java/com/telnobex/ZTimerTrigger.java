package com.telnobex;

/**
 * Called by ZTimer.check() when a named timer fires.
 */
public interface ZTimerTrigger {

	public void onTrigger(ZTime currentTime, String timerName, ZTimer timer);

}
