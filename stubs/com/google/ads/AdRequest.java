/* Stand-in for the AdMob SDK (com.google.ads): an ad request and why one failed. */
package com.google.ads;

public class AdRequest {
	/**
	 * Only NO_FILL here; the SDK's ErrorCode also has INVALID_REQUEST, NETWORK_ERROR and
	 * INTERNAL_ERROR.
	 */
	public enum ErrorCode {
		NO_FILL
	}
}
