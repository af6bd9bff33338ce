// Stand-in for the YouTube Android Player API: the base activity the player screens extend.
// A plain Activity; the stand-in player needs nothing from it.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
