// Stand-in for the ad network's SDK start-up: this build holds no ad SDK, so there is nothing to start.
package com.melvivan.aniost.ads;

import android.content.Context;

/** Ad SDK initialisation placeholder. */
public class AdHelper {
	public static void init(Context context) {
	}
}
