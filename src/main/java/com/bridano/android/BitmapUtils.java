/*
 * Declares a public class that has no fields or methods.
 */
package com.bridano.android;

public class BitmapUtils {
}
