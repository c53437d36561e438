package com.cysarix.zoom;

/**
 * Placeholder for an encapsulated array of WTZTimeStamps.
 */
public class WTZTimeStampsArray
{
//	TODO Do we need to expand on the current implementation which is just a stub?
}
