package com.evranex.adsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.evranex.stubs.ServerStandIn;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs each test in the example app with the stand-in servers as the JVM's HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {
	protected static final String SITE = "0123456789abcdef0123456789abcdef";
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected ServerStandIn standIn;
	protected Activity activity;
	/** The listener callbacks heard, by name. */
	protected final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
	private final List<CaseeAdView> views = new ArrayList<CaseeAdView>();

	@Before
	public void startStandIn() throws Exception {
		standIn = new ServerStandIn(folder.getRoot(), 0);
		standIn.useAsProxy();
		AdFetcher.needProxy = false;
		AdFetcher.checkProxyTime = 0;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Stops the views' timers and lets their fetches end, so that none runs into the next test. */
	@After
	public void stopAll() throws Exception {
		for (CaseeAdView v : views) {
			v.onDetachedFromWindow();
		}
		joinFetches();
		standIn.stop();
	}

	/** Waits for the fetch threads that run now to end; what they post stays queued on the main looper. */
	protected static void joinFetches() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof CaseeAdView.ShowADHelper) {
				t.join(10000);
			}
		}
	}

	protected void writeFile(String name, String... lines) throws Exception {
		File f = new File(folder.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), List.of(lines));
	}

	protected static String ad(String id, String text, String adurl, String url) {
		return "{\"ulogo\":\"http://wap.casee.cn/img/icon.png\",\"adtext1\":\"" + text + "\",\"adurl\":\""
				+ adurl + "\",\"url\":\"" + url + "\",\"adid\":\"" + id
				+ "\",\"asq\":\"1\",\"ssq\":\"7\",\"type\":\"0\"}";
	}

	/** Stops the view's timer after the test; sets a listener that records each callback. */
	protected CaseeAdView track(CaseeAdView v) {
		views.add(v);
		v.setListener(new CaseeAdView.AdListener() {
			public void onReceiveAd(CaseeAdView adView) {
				heard.add("onReceiveAd");
			}

			public void onReceiveRefreshAd(CaseeAdView adView) {
				heard.add("onReceiveRefreshAd");
			}

			public void onFailedToReceiveAd(CaseeAdView adView) {
				heard.add("onFailedToReceiveAd");
			}

			public void onFailedToReceiveRefreshAd(CaseeAdView adView) {
				heard.add("onFailedToReceiveRefreshAd");
			}
		});
		return v;
	}

	protected int requests(String part) {
		int n = 0;
		synchronized (standIn.requests) {
			for (String r : standIn.requests) {
				n += r.contains(part) ? 1 : 0;
			}
		}
		return n;
	}

	/** Lets the main looper and its clock run until the condition holds, for at most the given time. */
	protected void waitFor(long millis, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	/** The ads the view holds now, last added last. */
	protected static List<AdViewGroup> ads(CaseeAdView v) {
		List<AdViewGroup> list = new ArrayList<AdViewGroup>();
		for (int i = 0; i < v.getChildCount(); i++) {
			if (v.getChildAt(i) instanceof AdViewGroup) {
				list.add((AdViewGroup) v.getChildAt(i));
			}
		}
		return list;
	}
}
