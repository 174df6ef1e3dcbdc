/*
 * Holds a point in time as microseconds since the epoch, read from the millisecond clock. Its
 * arithmetic changes the object in place and returns the same object, so calls can be chained and
 * every holder of the reference sees the change.
 */
package com.telnobex;

import java.text.DateFormat;
import java.util.Date;

public class ZTime {
	
	public long ticks;		//microseconds
	
	public ZTime()
	{
		this.ReNew();
	}

	public ZTime(long Ticks)
	{
		this.ticks = Ticks;
	}
	
	public void ReNew()
	{
		// Scales the millisecond clock by 1000, so right after this call the low three digits are
		// zero: a clock of 1500 ms gives 1,500,000.
		this.ticks = System.currentTimeMillis() * 1000;
	}
	
	public static long GetMillis()
	{
		return System.currentTimeMillis();
	}
	
	
	public long GetTimestamp() // returns us
	{
		return this.ticks;
	}
	
	public long Int64()
	{
		return this.ticks;
	}

	/**
	 * The result is positive when this time is later than T1.
	 */
	public ZTimeIntervalMicroSeconds MicroSecondsFrom(ZTime T1)
	{
		return new ZTimeIntervalMicroSeconds(this.ticks - T1.ticks);
	}
	
	public ZTime minus(ZTimeIntervalMicroSeconds I) // decrease by Microseconds
	{
		this.ticks -= I.microseconds;

		return this;
	}

	public ZTime minus(ZTime T) // decrease by time
	{
		this.ticks -= T.ticks;

		return this;
	}

	public ZTime plus(int MicroSeconds)
	{
		this.ticks += MicroSeconds;

		return this;
	}

	public ZTime plus(long MicroSeconds)
	{
		this.ticks += MicroSeconds;

		return this;
	}

	/**
	 * Resets to the current clock before adding, so any earlier value is discarded.
	 */
	public ZTime current_plus(int MicroSeconds)
	{
		this.ReNew();

		this.ticks += MicroSeconds;

		return this;
	}
	
	public ZTime set(ZTime T)
	{
		this.ticks = T.ticks;

		return this;
	}

	/**
	 * Returns the current date and time in the default locale's short style, or an empty string if
	 * building the date or the formatter throws.
	 */
	public static String getDate()
	{
		String parsedDate="";
		Date date;
		DateFormat dateFormat;
		try {
			date = new Date();
			
	        dateFormat = DateFormat.getDateTimeInstance(
	                                    DateFormat.SHORT, DateFormat.SHORT);

		}catch(Throwable t) {
			return parsedDate;
		}
		parsedDate = dateFormat.format(date);
		return parsedDate;
	}

}
