/*
 * Keeps up to MAX_NUM_TO_CACHE time-stamp arrays keyed by site ID, in two parallel lists that
 * share indexes, and evicts the oldest insertion first. add replaces any entry for the site and
 * appends it at the end, so re-adding a site makes it the newest. get serves an entry only while
 * its first time stamp is still recent, and drops it otherwise.
 */
package com.cysarix.zoom;

import java.util.ArrayList;

/**
 * Cache to eliminate re-downloading of WTZTimeStamp arrays. To
 * be used on a site-specific basis (one array of time stamps
 * per site)
 * Provides FIFO caching with a maximum size of MAX_NUM_TO_CACHE. This class does NOT
 * handle concurrency
 */
public class WTZTimeStampsCache
{
    public static final String TAG = "WTZTimeStampsCache";
    
    public static final int MAX_NUM_TO_CACHE = 5;

    /**
     * Index i here belongs to index i of siteIDs; every removal goes through delete(int) so the
     * two lists stay aligned.
     */
    private java.util.ArrayList<WTZTimeStamp []> timeStampArrays;
    private java.util.ArrayList<String> siteIDs;
    
    public WTZTimeStampsCache()
    {
        timeStampArrays = new ArrayList<WTZTimeStamp []>(MAX_NUM_TO_CACHE);
        siteIDs = new ArrayList<String>(MAX_NUM_TO_CACHE);
    }
    
    public void add(WTZTimeStamp[] timeStamps, String siteID)
    {
//      Delete existing entry under siteID (does nothing if none exists)
        delete(siteID); 

//      Make room, if necessary and add
        while (timeStampArrays.size() >= MAX_NUM_TO_CACHE)
            delete(0);
        
        // Appending keeps index 0 as the oldest entry, which is the one evicted when the cache is
        // full.
        timeStampArrays.add(timeStamps);
        siteIDs.add(timeStampArrays.indexOf(timeStamps), siteID);
    }
    
    public WTZTimeStamp [] get(String siteID)
    {
        WTZTimeStamp [] timeStamps;
        
        int index = siteIDs.indexOf(siteID);
        if (index == -1)
        {
            timeStamps = null;
        }
        else
        {
            timeStamps = timeStampArrays.get(index);
            // Freshness is judged by the first element alone; a stale entry is removed and null is
            // returned, so the caller downloads again.
            if (!timeStamps[0].isRecent())
            {
                delete(siteID);
                timeStamps = null;
            }
        }

        return timeStamps;
    }

    public void delete(String siteID)
    {
        int index = siteIDs.indexOf(siteID);
        if (index != -1)
        {
            delete(index);
        }
    }

    /**
     * Removes the same index from both lists.
     */
    private void delete(int index)
    {
        timeStampArrays.remove(index);
        siteIDs.remove(index);
    }

    public void clear()
    {
        timeStampArrays.clear();
        siteIDs.clear();
    }
    
    @Override
    public String toString()
    {
        String result = "WTZTimeStampsCache";
        
//      TODO Elaborate? May want to print the SiteIDs, e.g.
        
        result += "toString() Stub";
        
        return result;
    }
}
