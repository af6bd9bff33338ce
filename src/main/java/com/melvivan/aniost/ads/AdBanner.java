// Stand-in for the ad network's banner: this build holds no ad SDK, so nothing is shown.
package com.melvivan.aniost.ads;

import android.app.Activity;
import android.view.ViewGroup;

/** Banner ad placeholder: loads and shows nothing. */
public class AdBanner {
	public AdBanner() {
	}

	public void load(Activity activity, ViewGroup container, String unitId) {
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
