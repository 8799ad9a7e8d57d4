package com.evranex.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evranex.example.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class CaseeAdViewTest extends StandInTestBase {

	private static String text(View avg) {
		return ((TextView) avg.findViewById(AdViewGroup.TEXT_VIEW_ID)).getText().toString();
	}

	private CaseeAdView shown(CaseeAdView v) throws Exception {
		activity.setContentView(v);
		waitFor(10000, () -> ads(v).size() == 1 && ads(v).get(0).getVisibility() == View.VISIBLE);
		return v;
	}

	@Test
	public void viewMadeInCodeShowsFetchedAdAtGivenSizeAndColours() throws Exception {
		writeFile("ads.txt", ad("101", "Fresh coffee", "http://www.shop.example/", "http://wap.casee.cn/mo/click"));
		CaseeAdView v = shown(track(new CaseeAdView(activity, null, 0, SITE, true, 20000,
				0xFF003366, 0xFFFFFF00, 20f, false)));

		String post = standIn.requests.stream().filter(r -> r.contains("/mo/SiteAd.ad")).findFirst().get();
		assertTrue(post, post.contains("m=test&s=" + SITE) && post.contains("&v=2.3&")
				&& post.contains("&pa=com.evranex.example"));
		TextView text = (TextView) ads(v).get(0).findViewById(AdViewGroup.TEXT_VIEW_ID);
		assertEquals("Fresh coffee", text.getText().toString());
		assertEquals(20f, text.getTextSize(), 0.01f);
		assertEquals(0xFFFFFF00, text.getCurrentTextColor());
		TextView label = (TextView) ads(v).get(0).findViewById(AdViewGroup.TESTING_TEXT_VIEW_ID);
		assertEquals(Ad.getAd(activity, ad("1", "", "", "")).testingText, label.getText().toString());
		assertEquals(List.of("onReceiveAd"), heard);
	}

	@Test
	public void adShownBeforeFirstMeasureTakesTheViewsSize() throws Exception {
		writeFile("ads.txt", ad("1", "Early", "http://www.shop.example/", "http://wap.casee.cn/mo/click"));
		CaseeAdView v = track(new CaseeAdView(activity, null, 0, SITE, false, 20000, 0, 0));
		waitFor(10000, () -> ads(v).size() == 1 && ads(v).get(0).getVisibility() == View.VISIBLE);
		activity.setContentView(v);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of(320, 48), List.of(v.getWidth(), v.getHeight()));
		assertEquals(List.of(320, 48), List.of(ads(v).get(0).getWidth(), ads(v).get(0).getHeight()));
	}

	@Test
	public void viewFromLayoutTakesManifestAndLayoutSettings() {
		CaseeAdView.setSiteId(null);
		View layout = LayoutInflater.from(activity).inflate(R.layout.main, null);
		CaseeAdView v = track((CaseeAdView) layout.findViewById(R.id.ad));

		assertEquals(SITE, CaseeAdView.getSiteId());
		assertTrue(CaseeAdView.isTesting());
		assertEquals(0xFFFFFF00, v.getTextColor());
		assertEquals(0xFF003366, v.getBackgroundColor());
		assertFalse(v.isVertical());
		assertTrue(ShadowLog.getLogsForTag("CASEE-AD").stream().anyMatch(l -> l.msg.endsWith("interval - 15000")));
	}

	@Test
	public void refreshSwapsAdsAndReportsOnlyChanges() throws Exception {
		CaseeAdView v = track(new CaseeAdView(activity, null, 0, SITE, false, 10000, 0xFF000000, 0xFFFFFFFF));
		activity.setContentView(v);
		waitFor(5000, () -> heard.size() == 1);
		waitFor(15000, () -> requests("/mo/SiteAd.ad") == 2);
		writeFile("ads.txt", ad("1", "First", "http://www.shop.example/", "http://wap.casee.cn/mo/click"));
		waitFor(15000, () -> ads(v).size() == 1 && ads(v).get(0).getVisibility() == View.VISIBLE);
		writeFile("ads.txt", ad("2", "Second", "http://www.shop.example/", "http://wap.casee.cn/mo/click"));
		waitFor(15000, () -> ads(v).size() == 1 && text(ads(v).get(0)).equals("Second"));

		assertEquals(List.of("onFailedToReceiveAd", "onReceiveRefreshAd"), heard);
	}

	@Test
	public void adArrivingWhileUnshownIsDroppedAndTheShownOneStays() throws Exception {
		writeFile("ads.txt", ad("1", "First", "http://www.shop.example/", "http://wap.casee.cn/mo/click"));
		CaseeAdView v = shown(track(new CaseeAdView(activity, null, 0, SITE, false, 10000, 0, 0)));
		writeFile("ads.txt", ad("2", "Second", "http://www.shop.example/", "http://wap.casee.cn/mo/click"));
		for (long end = System.currentTimeMillis() + 15000; requests("/mo/SiteAd.ad") < 2
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(50);
		}
		joinFetches();
		v.onUnshown();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, ads(v).size());
		assertEquals("First", text(ads(v).get(0)));
		assertEquals(View.VISIBLE, ads(v).get(0).getVisibility());
	}

	@Test
	public void hiddenViewDoesNotFetchUntilMadeVisible() throws Exception {
		writeFile("ads.txt", ad("1", "Seen", "http://www.shop.example/", "http://wap.casee.cn/mo/click"));
		CaseeAdView v = track(new CaseeAdView(activity,
				Robolectric.buildAttributeSet().addAttribute(android.R.attr.visibility, "invisible").build()));
		Thread.sleep(500);
		assertEquals(0, requests("/mo/SiteAd.ad"));

		v.setVisibility(View.VISIBLE);
		shown(v);
		assertEquals(1, requests("/mo/SiteAd.ad"));
	}

	@Test
	public void verticalViewShowsOneCharacterALineInABand() throws Exception {
		writeFile("ads.txt", ad("1", "Go now", "http://www.shop.example/", "http://wap.casee.cn/mo/click"));
		CaseeAdView v = shown(track(new CaseeAdView(activity, null, 0, SITE, false, 20000, 0xFF000000,
				0xFFFFFFFF, true)));
		assertEquals("G\no\n \nn\no\nw\n", text(ads(v).get(0)));
		int spec = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
		v.measure(spec, spec);
		assertEquals(48, v.getMeasuredWidth());

		RuntimeEnvironment.setQualifiers("hdpi");
		CaseeAdView dense = track(new CaseeAdView(activity, null, 0, SITE, false, 20000, 0, 0, true));
		dense.measure(spec, spec);
		assertEquals(72, dense.getMeasuredWidth());
	}

	@Test
	public void clickOpensAddressWithIdsAndReportsThroughRedirect() throws Exception {
		writeFile("ads.txt", ad("101", "Offer", "http://www.shop.example/o?sid=$(sid)&aid=$(aid)&ssq=$(ssq)&asq=$(asq)",
				"http://wap.casee.cn/mo/go?to=http%3A%2F%2Fwap.casee.cn%2Fmo%2Fclick%3Fadid%3D101"));
		CaseeAdView v = shown(track(new CaseeAdView(activity, null, 0, SITE, false, 20000, 0, 0)));
		ads(v).get(0).performClick();
		waitFor(5000, () -> requests("/mo/click?adid=101") == 1);

		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://www.shop.example/o?sid=" + SITE + "&aid=101&ssq=7&asq=1", opened.getDataString());
		assertEquals(1, requests("/mo/go?to="));

		new AdClickListener(activity, Ad.getAd(activity, ad("102", "Call", "tel:5550100", ""))).onClick(null);
		waitFor(5000, () -> shadowOf(activity).peekNextStartedActivity() != null);
		opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, opened.getAction());
		assertEquals("tel:5550100", opened.getDataString());

		new AdClickListener(activity, Ad.getAd(activity, ad("103", "Empty", "http://www.shop.example/o?ssq=$(ssq)", "")
				.replace("\"ssq\":\"7\"", "\"ssq\":\"\""))).onClick(null);
		waitFor(5000, () -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals("http://www.shop.example/o?ssq=", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void constructorsCheckSiteIdAndInterval() {
		assertThrows(IllegalArgumentException.class,
				() -> new CaseeAdView(activity, null, 0, "0123456789", false, 20000, 0, 0));
		assertThrows(IllegalArgumentException.class,
				() -> new CaseeAdView(activity, null, 0, SITE, false, 9999, 0, 0));
		assertThrows(IllegalArgumentException.class,
				() -> new CaseeAdView(activity, null, 0, SITE, false, 900001, 0, 0));
		track(new CaseeAdView(activity, null, 0, SITE, false, 10000, 0, 0));
		track(new CaseeAdView(activity, null, 0, SITE, false, 900000, 0, 0));
	}
}
