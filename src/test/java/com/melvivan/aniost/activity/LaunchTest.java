package com.melvivan.aniost.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.melvivan.aniost.R;
import com.melvivan.aniost.StandInServer;
import com.melvivan.aniost.db.TbLink;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The start: the splash asks the server stand-in, then the main screen shows its lists. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Rule public StandInServer server = new StandInServer();

	@Test
	public void splashOpensMainWhoseHitTabShowsTheServersLinks() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		System.out.println("Splash screen: image shown = "
				+ (splash.findViewById(R.id.ivSplash).getVisibility() == View.VISIBLE));
		StandInServer.idleUntil(() -> splash.dataLoaded);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		StandInServer.idleUntil(() -> ((HitFragment) main.tabFragments[0]).links.size() > 0);
		TextView notice = main.findViewById(R.id.tvNotice);
		System.out.println("Main screen: notice = " + notice.getText());
		String[] hit = rows(main, 0);
		assertEquals("city lights", hit[0]);
		assertEquals(10, hit.length);
		for (int t = 0; t < main.tabCount; t++)
			System.out.println("Tab " + main.tabButtons[t].getText() + ": " + String.join(" | ", rows(main, t)));
	}

	static String[] rows(MainActivity main, int tab) {
		ListView list = main.tabFragments[tab].getView().findViewById(R.id.lvItem);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			out.add(((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
		}
		return out.toArray(new String[0]);
	}
}
