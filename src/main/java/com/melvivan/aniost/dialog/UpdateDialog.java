package com.melvivan.aniost.dialog;

import android.content.Context;

import com.melvivan.aniost.R;

/** Offers the update on exit: the exit button gives 1, the update button gives 11. */
public class UpdateDialog extends ConfirmDialog {
	public UpdateDialog(Context context) {
		super(context);
		messageView.setText(R.string.update_msg);
		okButton.setText(R.string.btn_exit);
		cancelButton.setText(R.string.btn_update);
	}

	@Override
	protected void onCancel() {
		sendResult(11, 0);
		dismiss();
	}
}
