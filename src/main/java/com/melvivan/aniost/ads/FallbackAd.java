// Stand-in for the ad network's fallback ad: this build holds no ad SDK, so nothing is shown.
package com.melvivan.aniost.ads;

import android.content.Context;

/** Fallback ad placeholder used when no banner type is configured. */
public class FallbackAd {
	public FallbackAd(Context context) {
	}
}
