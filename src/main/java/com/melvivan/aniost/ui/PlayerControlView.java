package com.melvivan.aniost.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.melvivan.aniost.R;

/** Overlay of the player controls (view_player_control); the activity finds and wires its views. */
public class PlayerControlView extends FrameLayout {
	Activity activity;

	public PlayerControlView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.view_player_control, this, true);
	}

	// The activity that owns the controls.
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
}
