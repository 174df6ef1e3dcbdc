/*
 * Holds one global switch that the networking classes check before writing debug log lines.
 */
package com.telnobex;

public final class Debug 
{
	public static boolean ON=false;
}
