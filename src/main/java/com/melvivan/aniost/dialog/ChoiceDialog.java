package com.melvivan.aniost.dialog;

import android.content.Context;

import com.melvivan.aniost.R;

/** Asks before playing: the play button gives 1, cancel gives 0 and closes. */
public class ChoiceDialog extends ConfirmDialog {
	public ChoiceDialog(Context context) {
		super(context);
		messageView.setText(R.string.play_msg);
		okButton.setText(R.string.btn_play);
	}
}
