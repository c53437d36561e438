/* Stand-in for the AdMob SDK (com.google.ads), an ad service not rebuilt here: what an ad callback names. */
package com.google.ads;

public interface Ad {
}
