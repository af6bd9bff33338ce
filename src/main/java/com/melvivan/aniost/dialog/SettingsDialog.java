package com.melvivan.aniost.dialog;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import com.melvivan.aniost.R;
import com.melvivan.aniost.util.Settings;

/** Settings: one check box for playing without the confirm dialog; OK gives 1. */
public class SettingsDialog extends BaseDialog {
	public SettingsDialog(final Context context) {
		super(context);
		setContentView(R.layout.dialog_settings);
		CompoundButton skipBox = (CompoundButton) findViewById(R.id.cbSkipConfirm);
		skipBox.setChecked(Settings.skipPlayConfirm(context));
		// Saved as soon as it changes, so closing with Back keeps it too.
		skipBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				Settings.setSkipPlayConfirm(context, checked);
			}
		});
		findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendResult(1, 0);
			}
		});
	}
}
