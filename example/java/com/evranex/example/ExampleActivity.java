package com.evranex.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.evranex.adsdk.CaseeAdView;
import com.evranex.apptrack.AppInfo;
import com.evranex.apptrack.FirstUsageTracker;
import com.evranex.apptrack.VersionTracker;

/** The example app: an ad view from its layout, the first-use report and the version check. */
public class ExampleActivity extends Activity {
	static final String TAG = "EXAMPLE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		CaseeAdView adView = (CaseeAdView) findViewById(R.id.ad);
		adView.setListener(new CaseeAdView.AdListener() {
			public void onReceiveAd(CaseeAdView v) {
				Log.i(TAG, "onReceiveAd");
			}

			public void onReceiveRefreshAd(CaseeAdView v) {
				Log.i(TAG, "onReceiveRefreshAd");
			}

			public void onFailedToReceiveAd(CaseeAdView v) {
				Log.i(TAG, "onFailedToReceiveAd");
			}

			public void onFailedToReceiveRefreshAd(CaseeAdView v) {
				Log.i(TAG, "onFailedToReceiveRefreshAd");
			}
		});

		new FirstUsageTracker(this, new FirstUsageTracker.TrackerListener() {
			public void onSuccess() {
				Log.i(TAG, "first use reported");
			}

			public void onFailed() {
				Log.i(TAG, "first use report failed");
			}
		}).doTrackASync();

		final VersionTracker versionTracker = new VersionTracker(this);
		new Thread() {
			public void run() {
				if (versionTracker.needUpdate()) {
					AppInfo info = versionTracker.getAppInfo();
					Log.i(TAG, "newer version: " + info.versionCode + " (" + info.versionText + ")");
				} else {
					Log.i(TAG, "no newer version");
				}
			}
		}.start();
	}
}
