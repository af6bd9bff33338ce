// Stand-in for the analytics library's start call (SplashActivity calls b_2.a(this)).
// There is no analytics here, so it does nothing.
package com.google.firebase;

import android.content.Context;

public class b_2 {
	public static void a(Context c) {
	}
}
