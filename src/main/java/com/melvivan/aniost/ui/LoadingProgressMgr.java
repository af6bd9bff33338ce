package com.melvivan.aniost.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/** Loading indicator: a non-cancelable dialog holding a spinning ProgressBar. */
public class LoadingProgressMgr {
	Dialog dialog;

	public LoadingProgressMgr() {
	}

	// The dialog is made on the first call; later calls only show it again.
	public void show(Activity activity) {
		if (dialog == null) {
			dialog = new Dialog(activity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(new ProgressBar(activity));
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setCancelable(false);
		}
		if (!dialog.isShowing())
			dialog.show();
	}

	public void hide() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	public void release() {
		hide();
		dialog = null;
	}
}
