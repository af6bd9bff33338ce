package com.melvivan.aniost.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvivan.aniost.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.StringJoiner;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubserver.ApiServer;

/**
 * Runs the server stand-in (stubs/server) at the app's server_url on a copy of its data, which a
 * test may change; also waits for the app's background work, starts the app and reads its lists.
 */
public class StandInServer extends ExternalResource {
	public Path data;
	public HttpServer server;

	@Override
	protected void before() throws Exception {
		data = Files.createTempDirectory("standin");
		Path from = Paths.get("stubs/server/data");
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = data.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(to);
				else
					Files.copy(p, to);
			}
		}
		String url = RuntimeEnvironment.getApplication().getString(R.string.server_url);
		server = ApiServer.start(Uri.parse(url).getPort(), data);
	}

	@Override
	protected void after() {
		server.stop(0);
	}

	/** Sets one key of a data file (config.json, notice.json, listconfig.json, list.json). */
	public void set(String file, String key, Object value) throws Exception {
		JSONObject jo = json(file);
		jo.put(key, value);
		Files.write(data.resolve(file), jo.toString().getBytes(StandardCharsets.UTF_8));
	}

	public JSONObject json(String file) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(data.resolve(file)), StandardCharsets.UTF_8));
	}

	/** Runs the main looper until the condition holds, while worker threads answer. */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		fail("condition not reached in 10 s");
	}

	/** Starts the app as it starts: the splash, its answer and 3 s, then the main screen with its lists. */
	public static MainActivity startApp() {
		SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
		idleUntil(() -> s.dataLoaded);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(s).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity m = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		idleUntil(() -> ((HitFragment) m.tabFragments[0]).links.size() > 0);
		return m;
	}

	/** The rows a list shows: each title, then * when highlighted and + when marked favourite. */
	public static String rows(View screen) {
		ListView l = screen.findViewById(R.id.lvItem);
		StringJoiner out = new StringJoiner("|");
		for (int i = 0; i < l.getCount(); i++) {
			View r = l.getAdapter().getView(i, null, l), bg = r.findViewById(R.id.llRow), fav = r.findViewById(R.id.ivFav);
			out.add(((TextView) r.findViewById(R.id.tvTitle)).getText()
					+ (bg != null && ((ColorDrawable) bg.getBackground()).getColor()
							== l.getContext().getColor(R.color.row_selected) ? "*" : "")
					+ (fav != null && fav.getVisibility() == View.VISIBLE ? "+" : ""));
		}
		return out.toString();
	}
}
