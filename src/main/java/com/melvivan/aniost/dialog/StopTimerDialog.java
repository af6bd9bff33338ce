/*
 * Lets the user pick a sleep timer. Each of the four buttons carries its minutes as a tag, and a
 * click stores an absolute stop time in Settings, which ServiceTracker checks once a second. The
 * off button stores 0, which ServiceTracker treats as no timer.
 */
package com.melvivan.aniost.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.melvivan.aniost.R;
import com.melvivan.aniost.util.AppUtils;
import com.melvivan.aniost.util.Settings;

/** Sleep timer: a minute choice sets the stop time and gives (1, minutes); off clears it and gives 0. */
public class StopTimerDialog extends BaseDialog {
	static final int[] BUTTON_IDS = {R.id.btnTimer15, R.id.btnTimer30, R.id.btnTimer60, R.id.btnTimer90};
	/**
	 * MINUTES[i] pairs with BUTTON_IDS[i], so both arrays must keep the same length and order.
	 */
	static final int[] MINUTES = {15, 30, 60, 90};

	public StopTimerDialog(Context context) {
		super(context);
		setContentView(R.layout.dialog_stop_timer);
		for (int i = 0; i < BUTTON_IDS.length; i++) {
			TextView button = (TextView) findViewById(BUTTON_IDS[i]);
			button.setText(context.getString(R.string.minutes_fmt, MINUTES[i]));
			button.setTag(MINUTES[i]);
			button.setOnClickListener(clickListener);
		}
		findViewById(R.id.btnTimerOff).setOnClickListener(clickListener);
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btnTimerOff) {
				Settings.setStopTime(getContext(), 0);
				sendResult(0, 0);
			} else {
				int minutes = (Integer) v.getTag();
				// The long multiplier makes this millisecond arithmetic; 90 minutes gives now plus
				// 5,400,000.
				Settings.setStopTime(getContext(), AppUtils.now() + minutes * 60000L);
				sendResult(1, minutes);
			}
		}
	};
}
