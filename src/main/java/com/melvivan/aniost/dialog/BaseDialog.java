package com.melvivan.aniost.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/** Title-less dialog that reports the user's choice to a ConfirmListener. */
public class BaseDialog extends Dialog {
	ConfirmListener listener;

	public interface ConfirmListener {
		void onResult(BaseDialog dialog, int id, int extra);
	}

	public BaseDialog(Context context) {
		super(context);
		// Must come before the subclass calls setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public void setListener(ConfirmListener l) {
		listener = l;
	}

	// The listener decides whether the dialog closes.
	protected void sendResult(int id, int extra) {
		if (listener != null)
			listener.onResult(this, id, extra);
	}
}
