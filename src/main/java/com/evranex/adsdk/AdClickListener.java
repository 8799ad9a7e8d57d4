/*
 * Handles a tap on an ad view. On a background thread it opens the ad's target through an Intent
 * and, only if that activity started, posts the device parameters to the ad's reporting address.
 * startIntent chooses the Intent action from the URL's scheme prefix, and for ordinary links it
 * first fills in the ad's identifier placeholders. onClick returns as soon as the thread starts,
 * so no network work runs on the UI thread.
 */
package com.evranex.adsdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;

class AdClickListener implements View.OnClickListener {
	Context context;
	Ad ad;
	
	AdClickListener(Context context, Ad ad) {
		this.context = context;
		this.ad = ad;
	}
	
	public void onClick(View v) {
		Log.i("CASEE-AD", "click ad.");
		
		new Thread() {
			public void run() {
				if (startIntent()){
					try {
						// report the click to the platform, following up to 5 redirects
						HttpURLConnection connection = AdFetcher.getConnection(context, ad.getCaseeUrl());
						Writer writer = null;
						int code = 0;
						try {
							OutputStream out = connection.getOutputStream();
							writer = new BufferedWriter(new OutputStreamWriter(out));
							// Passing null for the view leaves the ver, h and w fields out of the
							// body.
							writer.write(AdFetcher.getPostString(context, null));
							writer.flush();
							code =  connection.getResponseCode();
							// Only 302 responses are followed. Each hop opens a fresh connection
							// to the Location header and sends no body. The loop stops after five
							// hops or at the first other status, and the final code is not checked
							// further.
							for(int i=0; code == HttpURLConnection.HTTP_MOVED_TEMP && i<5; i++) {
								String url = connection.getHeaderField("Location");
								connection.disconnect();
								connection = AdFetcher.getConnection(context, url);
								code =  connection.getResponseCode();
							}
							
						} catch (Exception e) {
							
							Log.e("CASEE-AD", e.getMessage(), e);
						}finally{
								try {
									if(writer != null) writer.close();
								} catch (Exception e2) {
									e2.printStackTrace();
								}
							if(connection != null)
								connection.disconnect();
						}

						// This is logged even when the report failed, because errors inside the
						// block are caught above.
						Log.d("CASEE-AD","notify platform successfully: ");
					} catch (Exception e) {
						Log.e("CASEE-AD", e.getMessage(), e);
					}
				}
			}
		}.start();

	}

	/**
	 * Returns false for an empty URL or for any exception while building or starting the Intent,
	 * and a false result also skips the report.
	 */
	private boolean startIntent() {		
		try {
			String url = ad.getUrl();
         
			if(url == null || "".equals(url))
				return false;

			Intent i = null;
			// The prefixes are tested in order. For example, "smsto:5550100" gets ACTION_SENDTO
			// with the ad's extData as the message body.
			if(url.startsWith("tel")){
		        Uri uri = Uri.parse(url); 
		        i = new Intent(Intent.ACTION_DIAL, uri);
			}else if(url.startsWith("smsto")){
		        Uri uri = Uri.parse(url); 
		        i = new Intent(Intent.ACTION_SENDTO, uri);
		        i.putExtra("sms_body", ad.getExtData());
			}else if(url.startsWith("mailto")){
		        Uri uri = Uri.parse(url); 
		        i = new Intent(Intent.ACTION_SENDTO, uri);
			}else if(url.startsWith("geo")){
		        Uri uri = Uri.parse(url); 
		        i = new Intent(Intent.ACTION_VIEW, uri);
			}else{	
				if(url != null && !"".equals(url)){
					// Placeholders are replaced literally, and a null identifier becomes empty.
					// With ssq null, "a?s=$(ssq)" becomes "a?s=".
					url = url.replace("$(ssq)", ad.getSsq() == null ? "" : ad.getSsq());
					url = url.replace("$(sid)", ad.getSid() == null ? "" : ad.getSid());
					url = url.replace("$(asq)", ad.getAsq() == null ? "" : ad.getAsq());
					url = url.replace("$(aid)", ad.getAid() == null ? "" : ad.getAid());
				}
		        i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));			
			}

			if (i == null)
				return false;
			
	        // NEW_TASK lets startActivity work when context is not an Activity.
	        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);			
	        context.startActivity(i);
	        return true;
		} catch (Exception e) {
			Log.e("CASEE-AD", "open new activity error:" + ad.getUrl(), e);
			return false;
		}
	}

}
