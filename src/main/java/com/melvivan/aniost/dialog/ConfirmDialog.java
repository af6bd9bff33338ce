package com.melvivan.aniost.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.melvivan.aniost.R;

/** Asks whether to exit the app: OK gives 1, cancel gives 0 and closes. */
public class ConfirmDialog extends BaseDialog {
	TextView messageView;
	TextView okButton;
	TextView cancelButton;

	public ConfirmDialog(Context context) {
		super(context);
		setContentView(R.layout.dialog_confirm);
		messageView = (TextView) findViewById(R.id.tvMessage);
		okButton = (TextView) findViewById(R.id.btnOk);
		cancelButton = (TextView) findViewById(R.id.btnCancel);
		messageView.setText(R.string.exit_msg);
		okButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
	}

	// Subclasses give the OK button their own result id.
	protected void onOk() {
		sendResult(1, 0);
	}

	protected void onCancel() {
		sendResult(0, 0);
		dismiss();
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btnOk)
				onOk();
			else
				onCancel();
		}
	};
}
