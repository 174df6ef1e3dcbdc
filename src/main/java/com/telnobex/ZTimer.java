/*
 * Models one named timer that check, when polled, fires once its deadline has passed, either once
 * or repeatedly at its period. setTrigger arms it relative to now, and check disarms or re-arms it
 * before running the callback, so the callback may arm it again.
 */
package com.telnobex;

public class ZTimer {
	
	public ZTime next_trigger;
	
	public boolean enabled;
	public boolean repeat;
	public int period;
	
	public ZTimerTrigger callback;
	
	public String name;
	
	public ZTimer(String Name)
	{
		next_trigger = null;
		
		enabled = false;
		repeat = false;
		period = 0;
		
		callback = null;
		
		name = Name;
	}
	
	public void setRepeat(boolean R)
	{
		repeat = R;
	}

	public void setTrigger(int After, ZTimerTrigger Callback)
	{
		callback = Callback;
		this.setTrigger(After);
		
		if(Debug.ON) System.out.println("ZTimer::setTrigger() new trigger set, after = " + After + ", next_trigger = " + next_trigger);
	}

	/**
	 * After is in microseconds because it is added to the tick count. This resets repeat to false,
	 * so setRepeat(true) must come after it.
	 */
	public void setTrigger(int After)
	{
		if(next_trigger == null) next_trigger = new ZTime();
		
		next_trigger.current_plus(After);
		
		period = After;
		repeat = false;
		enabled = true;
	}

	public boolean check()
	{
		boolean triggered = false;
		
		if(enabled) {
			ZTime curtime = new ZTime();
			long usecs = curtime.GetTimestamp() - next_trigger.GetTimestamp();
			// Fires only once now is strictly past the deadline. A repeating timer's next deadline
			// counts from now, not from the old deadline, so a late poll gives one firing, not
			// several.
			if(usecs>0) {
				if(repeat) {
					next_trigger = curtime.plus(period);
				} else {
					enabled = false;
				}
				triggered = true;
				if(callback != null) {
					callback.onTrigger(curtime, name, this);
				}
			}
		}
		
		return triggered;
	}
	
}
