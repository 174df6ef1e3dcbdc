package com.telnobex;

/**
 * Difference between two ZTime values, in microseconds.
 */
public class ZTimeIntervalMicroSeconds {

	public long microseconds;

	public ZTimeIntervalMicroSeconds(long MicroSeconds)
	{
		this.microseconds = MicroSeconds;
	}

	public long Int64()
	{
		return this.microseconds;
	}

	public String toString()
	{
		return Long.toString(this.microseconds);
	}

}
