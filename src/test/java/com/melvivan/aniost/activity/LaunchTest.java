/*
 * Runs the app under Robolectric from the splash against StandInServer, used as a JUnit rule, then
 * checks the first tab's rows and prints the notice and every tab's rows. The rows helper joins
 * row titles with "|", so the check expects ten titles beginning with city lights.
 */
package com.melvivan.aniost.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.melvivan.aniost.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the splash asks the server stand-in, then the main screen shows its lists. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Rule public StandInServer server = new StandInServer();

	@Test
	public void splashOpensMainWhoseHitTabShowsTheServersLinks() {
		MainActivity main = StandInServer.startApp();
		System.out.println("Main screen: notice = " + ((TextView) main.findViewById(R.id.tvNotice)).getText());
		String hit = StandInServer.rows(main.tabFragments[0].getView());
		assertTrue(hit.startsWith("city lights|"));
		// The pipe is escaped because split takes a regex, where a bare | means alternation.
		assertEquals(10, hit.split("\\|").length);
		for (int t = 0; t < main.tabCount; t++)
			System.out.println("Tab " + main.tabButtons[t].getText() + ": " + StandInServer.rows(main.tabFragments[t].getView()));
	}
}
