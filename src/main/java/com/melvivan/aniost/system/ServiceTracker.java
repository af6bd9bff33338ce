package com.melvivan.aniost.system;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melvivan.aniost.util.AppUtils;
import com.melvivan.aniost.util.Settings;

/** Checks the stop timer once a second and asks the player to finish when its time has come. */
public class ServiceTracker {

	public interface TrackerListener {
		void onFinishRequested();
	}

	Handler handler = new Handler(Looper.getMainLooper());
	Context context;
	TrackerListener listener;

	Runnable check = new Runnable() {
		@Override
		public void run() {
			long stopTime = Settings.getStopTime(context);
			if (stopTime > 0 && AppUtils.now() >= stopTime) {
				// The timer is used up, and checking ends here: the listener is called once.
				Settings.setStopTime(context, 0);
				listener.onFinishRequested();
				return;
			}
			handler.postDelayed(this, 1000);
		}
	};

	public void start(Context context, TrackerListener listener) {
		this.context = context;
		this.listener = listener;
		handler.removeCallbacks(check);
		handler.postDelayed(check, 1000);
	}

	public void stop() {
		handler.removeCallbacks(check);
	}
}
