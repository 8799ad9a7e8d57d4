package com.evranex.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;

public class AdFetcherTest extends StandInTestBase {

	private static void clear(String field) throws Exception {
		Field f = AdFetcher.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	private static String md5Hex(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	@Test
	public void failedOnlineCheckSendsThroughTheWapGatewayUntilACheckSucceeds() throws Exception {
		writeFile("ads.txt", ad("7", "Via gateway", "http://www.shop.example/", "http://wap.casee.cn/mo/click"));
		ServerSocket closed = new ServerSocket(0);
		String closedPort = String.valueOf(closed.getLocalPort());
		System.setProperty("http.proxyPort", closedPort);
		closed.close();
		System.setProperty("com.evranex.adsdk.wapPort", String.valueOf(standIn.port()));
		try {
			Ad ad = AdFetcher.fetchAd(activity, null);

			assertTrue(AdFetcher.needProxy);
			assertEquals("Via gateway", ad.getText());
			// only the SDK's own connection goes through the gateway, not the whole JVM's
			assertEquals(closedPort, System.getProperty("http.proxyPort"));

			standIn.useAsProxy();
			AdFetcher.checkProxyTime = 0;
			assertEquals("Via gateway", AdFetcher.fetchAd(activity, null).getText());
			assertFalse(AdFetcher.needProxy);
		} finally {
			System.clearProperty("com.evranex.adsdk.wapPort");
			AdFetcher.needProxy = false;
		}
	}

	@Test
	public void deviceIdIsMd5HexOfSubscriberIdOrAndroidId() throws Exception {
		clear("deviceId");
		assertEquals(md5Hex("android_idCASEE2010"), AdFetcher.getDeviceId(activity));

		clear("deviceId");
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
				.setSubscriberId("460001234567890");
		assertEquals(md5Hex("460001234567890CASEE2010"), AdFetcher.getDeviceId(activity));
	}

	@Test
	public void cookieIsKeptInItsFileAndReused() throws Exception {
		clear("cookie");
		String cookie = AdFetcher.getCookie(activity);
		assertTrue(cookie, cookie.matches("caseeuid=\\d+; Path=/"));

		clear("cookie");
		assertEquals(cookie, AdFetcher.getCookie(activity));
		assertEquals(cookie, new String(Files.readAllBytes(
				new File(activity.getFilesDir(), "casee_cookie.txt").toPath()), "UTF-8"));
	}

	@Test
	public void postCarriesLocationWhenAllowedAndKnownUntilTheViewIsGone() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location loc = new Location(LocationManager.NETWORK_PROVIDER);
		loc.setLatitude(39.9);
		loc.setLongitude(116.4);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, loc);
		CaseeAdView.locProvider = null;
		CaseeAdView v = track(new CaseeAdView(activity, null, 0, SITE, false, 20000, 0, 0));
		CaseeAdView.locProvider.join(5000);

		assertTrue(AdFetcher.getPostString(activity, null).contains("&ll=39.9,116.4&"));
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		activity.setContentView(v);
		activity.setContentView(new View(activity));
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void getAdNeedsJsonWithEveryField() {
		assertNull(Ad.getAd(activity, null));
		assertNull(Ad.getAd(activity, "no ad"));
		assertNull(Ad.getAd(activity, ad("1", "x", "http://a.example/", "http://b.example/").replace("\"ssq\"", "\"s\"")));
		Ad ad = Ad.getAd(activity, ad("1", "x", "http://a.example/", "http://b.example/").replace(",\"type\":\"0\"", ""));
		assertEquals(Ad.TYPE_TXT, ad.getType());
	}

	@Test
	public void iconFallsBackToLogoAndIsDownloadedOnce() throws Exception {
		String json = ad("1", "x", "http://a.example/", "http://b.example/");
		Drawable logo = Ad.getAd(activity, json).getIcon();
		assertNotNull(logo);
		assertEquals(38, logo.getIntrinsicWidth());

		Files.createDirectories(new File(folder.getRoot(), "images").toPath());
		Files.copy(new File("stubs/images/icon.png").toPath(), new File(folder.getRoot(), "images/icon.png").toPath());
		String cached = json.replace("icon.png", "icon.png?once");
		assertEquals(48, Ad.getAd(activity, cached).getIcon().getIntrinsicWidth());
		assertEquals(48, Ad.getAd(activity, cached).getIcon().getIntrinsicWidth());
		assertEquals(1, requests("icon.png?once"));
	}
}
