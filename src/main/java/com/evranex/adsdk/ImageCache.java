package com.evranex.adsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads ad icons and keeps them by address, so that a refresh showing the same icon does not
 * download it again.
 */
class ImageCache {
	private static final Map<String, Bitmap> images = new HashMap<String, Bitmap>();

	/** Answers null when the image can't be had. */
	static Drawable getImage(Context context, String url) {
		Bitmap bm;
		synchronized (images) {
			bm = images.get(url);
		}
		if (bm == null) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setRequestProperty("User-Agent", CaseeAdView.SDK_UA);
				connection.setConnectTimeout(20000);
				connection.setReadTimeout(20000);
				InputStream is = connection.getInputStream();
				try {
					bm = BitmapFactory.decodeStream(is);
				} finally {
					is.close();
				}
			} catch (Exception e) {
				Log.e(CaseeAdView.LOG_TAG, "cannot get image " + url, e);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			if (bm == null) {
				return null;
			}
			synchronized (images) {
				images.put(url, bm);
			}
		}
		return new BitmapDrawable(context.getResources(), bm);
	}
}
