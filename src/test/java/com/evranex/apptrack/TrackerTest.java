package com.evranex.apptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.evranex.adsdk.AdFetcher;
import com.evranex.adsdk.StandInTestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class TrackerTest extends StandInTestBase {

	private final FirstUsageTracker.TrackerListener listener = new FirstUsageTracker.TrackerListener() {
		public void onSuccess() {
			heard.add("onSuccess");
		}

		public void onFailed() {
			heard.add("onFailed");
		}
	};

	@Test
	public void firstUseIsReportedOnceWithItsChecksum() {
		FirstUsageTracker tracker = new FirstUsageTracker(activity);
		tracker.doTrack(listener);
		tracker.doTrack(listener);

		String did = AdFetcher.getDeviceId(activity);
		// the stand-in records an install only when the checksum matches
		assertEquals(Set.of("A100-C200-" + did), standIn.installs);
		String post = standIn.requests.get(standIn.requests.size() - 1);
		assertTrue(post, post.contains("aid=A100") && post.contains("cid=C200") && post.contains("did=" + did));
		assertEquals(1, requests("/mo/fee.jsp?cs="));
		assertEquals(List.of("onSuccess"), heard);
	}

	@Test
	public void firstUseWithoutCidFails() throws Exception {
		File apk = folder.newFile("assets.apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/casee_pt.txt"));
			zip.write("aid=A100\n".getBytes("UTF-8"));
		}
		final AssetManager assets = new AssetManager();
		assets.addAssetPath(apk.getPath());
		new FirstUsageTracker(new ContextWrapper(activity) {
			public AssetManager getAssets() {
				return assets;
			}
		}).doTrack(listener);

		assertEquals(List.of("onFailed"), heard);
		assertEquals(0, requests("/mo/fee.jsp"));
	}

	@Test
	public void newerVersionIsFoundAndAskedForOnceADay() throws Exception {
		writeFile("versions.txt", "com.evranex.example 2 1.1");
		VersionTracker tracker = new VersionTracker(activity);
		assertTrue(tracker.needUpdate());
		assertEquals(2, tracker.getAppInfo().versionCode);
		assertEquals("1.1", tracker.getAppInfo().versionText);

		assertFalse(new VersionTracker(activity).needUpdate());
		assertEquals(1, requests("/a/market/q.php?id=com.evranex.example"));
	}

	@Test
	public void installedOrUnknownVersionNeedsNoUpdate() throws Exception {
		writeFile("versions.txt", "com.evranex.example 1 1.0");
		assertFalse(new VersionTracker(activity).needUpdate());

		new File(activity.getDir("casee", 0), "version.log").delete();
		writeFile("versions.txt", "com.other.app 9 9.0");
		assertFalse(new VersionTracker(activity).needUpdate());
		assertEquals(2, requests("/a/market/q.php"));
	}
}
