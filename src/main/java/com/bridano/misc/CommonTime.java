/*
 * Wraps one java.util.Date instant and turns it into strings using fixed SimpleDateFormat
 * patterns. Most formats use the device's default time zone. utcStamp and timeFromUtcStamp fix the
 * zone to UTC, so the same instant gives the same stamp on any device. toString and valueOf form a
 * second format-and-parse pair, in the default zone and with milliseconds. Both parsers fall back
 * to the epoch, Date(0), instead of throwing.
 */
package com.bridano.misc;

import com.bridano.android.Debug;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class reps time in seconds, minutes, ... and also serialization methods.
 * Time is a fixed point in time. It doesn't have time zone info.
 * utcStamp() is always UTC
 */
public class CommonTime {
    /**
     * Starts as the moment of construction.
     */
    private Date mDate = new Date();


    public CommonTime() {
    }

    public CommonTime(long time) {
        // time is in milliseconds since the epoch, as Date expects.
        mDate = new Date(time);
    }

    /**
     * time in HH:mm:ss format.
     */
    public String time() {
        // Each call builds its own formatter, so no formatter state is shared between calls or
        // threads.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        return formatter.format(mDate);
    }

    public String timeShort() {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        return formatter.format(mDate);
    }

    public String date() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(mDate);
    }

    public String dateAndTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(mDate);
    }

    public String dateAndTimeShort() {
        // MMM gives the month abbreviation of the default locale, for example "Mar 05, 14:07".
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, HH:mm");
        return formatter.format(mDate);
    }

    /**
     * creates UTC date+time stamp
     * yyyyMMdd'T'HH:mm:ss
     */
    public String utcStamp() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
        // Without UTC the stamp would shift with the device zone; the epoch, for example, formats
        // as "19700101T00:00:00".
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(mDate);
    }

    public static CommonTime timeFromUtcStamp(String stamp) {
        CommonTime t = new CommonTime();
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Text that does not match the pattern throws and lands in the catch below. Extra
            // characters after a valid stamp are ignored.
            t.mDate = formatter.parse(stamp);
        } catch (Throwable e) {
            Debug.log("CommonTime::timeFromStamp ERROR e=" + e + ", msg=" + e.getMessage());
            // A failed parse yields the epoch, so callers cannot tell bad input from a real 1970
            // stamp.
            t.mDate = new Date(0);
        }
        return t;
    }

    /**
     * time serialization
     */
    @Override
    public String toString() {
        // The string carries no zone, so valueOf gives back the same instant only when it runs in
        // the same default zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return formatter.format(mDate);
    }

    /**
     * parses time
     */
    public static CommonTime valueOf(String time) {
        CommonTime t = new CommonTime();

        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            t.mDate = formatter.parse(time);
        } catch (Throwable e) {
            // The fallback here is silent, unlike timeFromUtcStamp, which logs before falling
            // back.
            t.mDate = new Date(0);
        }

        return t;
    }

    /**
     * compares
     */
    public int compareTo(CommonTime time) {
        // Negative, zero or positive, like Date.compareTo; a null argument throws.
        return mDate.compareTo(time.mDate);
    }

}
