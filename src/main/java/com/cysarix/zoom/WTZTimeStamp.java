/*
 * Wraps a 13-character UTC time string and answers how old it is and whether it still counts as
 * recent. The string is four-digit year, two-digit month and day, one separator character, then
 * two-digit hour and minute. The constructor validates it by running the same parser that
 * asGregorianCalendar uses, and on any failure stores null. Every other method treats null as a
 * malformed stamp: age 0, never recent, sorted first. The age at construction is captured once, so
 * isRecent can tell how long ago the stamp was fetched. Ordering, equality and hashing all work on
 * the raw string.
 */
package com.cysarix.zoom;

import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

/**
 * Immutable model class encapsulating a time stamp
 */
public class WTZTimeStamp implements Comparable<WTZTimeStamp>
{
    public static final String TAG = "WTZTimeStamp";
    public static final int NUM_MINUTES_RECENT = 6; 

    /**
     * Null marks a malformed stamp; only the constructor sets it.
     */
    private String value;
    
    /**
     * Age in seconds when this object was built, or 0 if malformed; a later age minus this gives
     * seconds since retrieval.
     */
    private int secondsOldAtRetrieval;
    
    public WTZTimeStamp(String dateString)
    {
        value = dateString;
        
        try
        {
            // The length check comes first so the parser below can read fixed offsets without
            // running off the end.
            if (value.length() != 13)
                throw new MalformedTimeStampException();
            
            // Called only to validate: a non-numeric field throws NumberFormatException, which is
            // caught below.
            asGregorianCalendar();
        }
        catch (MalformedTimeStampException e)
        {
            Log.wtf(TAG, "MalformedTimeStampException: Date will be set to null");
            value = null;
        }
        catch (NumberFormatException e)
        {
            Log.wtf(TAG, "NumberFormatException: Date will be set to null");
            value = null;
        }
        catch (Exception e)
        {
            Log.wtf(TAG, "Unanticipated exception: Date will be set to null");
            value = null;
        }
        
        // Runs after value is settled, so a malformed stamp records 0 here.
        secondsOldAtRetrieval = getSecondsOld();
    }

    public String getValue() { return value; }
    
    public boolean isRecent()
    {
        // Recent if less than NUM_MINUTES_RECENT minutes old, or if it was retrieved
        // less than 20 seconds ago
        
        boolean result = false;
        
        if (value != null) {
            int secondsOld = getSecondsOld();
            int minutesOld = getMinutesOld();
            
            // Example: a stamp 600 seconds old when built and checked 15 seconds later gives 615 -
            // 600 = 15, under 20, so it is recent even though its 10 minutes are not under
            // NUM_MINUTES_RECENT.
            if ((minutesOld < NUM_MINUTES_RECENT) || (secondsOld - secondsOldAtRetrieval < 20)) {
                result = true;
            }

            Log.d(TAG, "isRecent() returning " + result + ". Time stamp is " + minutesOld + " minutes old, and was downloaded " + (secondsOld - secondsOldAtRetrieval) + " seconds ago.");
        }
        
        return result;
    }
    
    public int getMinutesOld()
    {
        // Integer division truncates, so 179 seconds gives 2 minutes.
        return getSecondsOld() / 60;
        
    }
    
    public int getSecondsOld()
    {
        int numSecondsOld = 0;
        
        GregorianCalendar thisCal = asGregorianCalendar();
        
        if (thisCal != null)
        {
            long thisMillis = thisCal.getTimeInMillis();
                
            GregorianCalendar now = new GregorianCalendar(new SimpleTimeZone(0, "GMT"));

            long nowMillis = now.getTimeInMillis();
            
            long numMilliSecondsOld = nowMillis - thisMillis;
            
            // Truncates toward zero; a stamp later than the current time gives a negative age.
            numSecondsOld = (int) (numMilliSecondsOld/1000);
        }
        
        return numSecondsOld;
    }
    
    /*
     * Returns how many seconds old this time stamp was when it was retrieved
     */
    public int getSecondsOldAtRetrieval()
    {
        return secondsOldAtRetrieval;
    }
    
    public GregorianCalendar asGregorianCalendar()
    {
        GregorianCalendar cal = null;
        
        // Each field is parsed from the front of remaining and then cut off, so the offsets are
        // 0-4 year, 4-6 month, 6-8 day, 9-11 hour and 11-13 minute.
        String remaining = value;
        
        if (value != null)
        {
//      dateString should have the format yyyyMMdd?HHmm, with one separator character after the day
            int year = Integer.parseInt(remaining.substring(0,4));
            remaining = remaining.substring(4);
            int month = Integer.parseInt(remaining.substring(0, 2));
            remaining = remaining.substring(2);
            int day = Integer.parseInt(remaining.substring(0,2));
//          Hardcoded skip over the separator after dd
            remaining = remaining.substring(3);
            int hour = Integer.parseInt(remaining.substring(0,2));
            remaining = remaining.substring(2);
            int minute = Integer.parseInt(remaining.substring(0,2));
            
            cal = new GregorianCalendar(new SimpleTimeZone(0, "GMT")); 
            // clear() zeroes every field, including seconds and milliseconds, so the result
            // depends only on the parsed fields and not on the current time.
            cal.clear();
            
            cal.set(Calendar.YEAR, year);
            
//          Note that months are zero-based in GregorianCalendar, so subtract 1
            cal.set(Calendar.MONTH, month - 1);
            cal.set(Calendar.DAY_OF_MONTH, day);
            cal.set(Calendar.HOUR, hour);
            cal.set(Calendar.MINUTE, minute);
        }
        
        return cal;
    }
   
    public boolean isMoreRecentThan(WTZTimeStamp anotherDate)
    {
        boolean result = false;
        
        // Strictly greater, so equal stamps are not more recent than each other.
        if (compareTo(anotherDate) > 0)
        {
            result = true;
        }
        
        return result;
    }
    
    /**
     * With a malformed side the result is -1, 0 or 1: this null and the other valid gives 0 - 1 =
     * -1, and two malformed stamps give 0.
     */
    public int compareTo(WTZTimeStamp anotherDate)
    {
        // A malformed time stamp (null value) comes before every other one
        if (value == null || anotherDate.value == null)
            return (value == null ? 0 : 1) - (anotherDate.value == null ? 0 : 1);
        // String order matches time order because valid values have the same fixed-width,
        // zero-padded digits, as long as both use the same separator character.
        return value.compareTo(anotherDate.value);
    }
    
    @Override
    public boolean equals(Object other)
    {
        boolean result;
        
        if (this == other)
            result = true;
        else if (!(other instanceof WTZTimeStamp))
            result = false;
        else
        {
            WTZTimeStamp otherTimeStamp = (WTZTimeStamp)other;
            
            // Two malformed stamps are equal, which matches compareTo returning 0 for them.
            result = (value == null) ? otherTimeStamp.value == null : value.equals(otherTimeStamp.value);
        }
        
        return result;
    }
    
    @Override
    public int hashCode()
    {
        // Uses the same field as equals, so equal stamps hash alike; every malformed stamp hashes
        // to 31.
        return 31 + (value == null ? 0 : value.hashCode());
    }
    
    @Override
    public String toString()
    {
        // Returns null for a malformed stamp.
        return value;
    }
    
    /**
     * Thrown only by the constructor's length check and caught there.
     */
    private class MalformedTimeStampException extends Exception
    {
        private static final long serialVersionUID = -3164325066352548637L;
        
        public MalformedTimeStampException() { }
    }

}
