/* Stand-in for the AdMob SDK (com.google.ads): the size of an ad. */
package com.google.ads;

public class AdSize {
	/**
	 * Holds no size here, while the SDK's BANNER is 320 by 50.
	 */
	public static final AdSize BANNER = new AdSize();
}
