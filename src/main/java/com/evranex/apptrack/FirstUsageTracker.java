package com.evranex.apptrack;

import android.content.Context;
import android.util.Log;

import com.evranex.adsdk.AdFetcher;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirstUsageTracker {
	private static final boolean D = false;
	
	Context ctx;
	NotifyUtil util;
	private TrackerListener listener;
	
	/**
	 * Create a FirstUsageTracker instance using a Context object
	 * @param ctx Context object
	 */
	public FirstUsageTracker(Context ctx){
		this.ctx = ctx;
		listener = null;
		util = new NotifyUtil(ctx);
	}
	
	/**
	 * Create a FirstUsageTracker instance using a Context object
	 * @param ctx Context object
	 * @param listener TrackListener object
	 */
	public FirstUsageTracker(Context ctx, TrackerListener listener){
		this.ctx = ctx;
		this.listener = listener;
		util = new NotifyUtil(ctx);
	}
	
	/**
	 * Do the report of App installation information asynchronously,
	 * a separate thread will be created to perform the work.
	 */
	public void doTrackASync(){
		// Each call starts a new thread using the constructor's listener, so callbacks arrive off
		// the calling thread.
		new Thread(){
			@Override
			public void run() {
				doTrack(listener);
			}
		}.start();
	}

	/**
	 * Do the report of App installation information, this method will block and 
	 * run on calling thread.
	 * @param listener notified of the result of the report, may be null
	 */
	public void doTrack(TrackerListener listener){
		//get necessary information: Publisher ID, App ID
		Properties ptProps = null;
		// A missing or unreadable asset disables reporting: onFailed is called and nothing is
		// sent.
		try {
			ptProps = util.getPropertiesFromAsset("casee_pt.txt");
		} catch (Throwable t) {
			Log.e(NotifyUtil.LOG_TAG, "casee_pt.txt not found");
		}
		if(ptProps == null){
			if(listener != null) listener.onFailed();
			return;
		}
		
		Properties logProps = null;
		try {
			logProps = util.getCaseeProperties("pt.log");
		} catch (Throwable t) {
			Log.e(NotifyUtil.LOG_TAG, t.getMessage(), t);
		}
		if(logProps == null){
			logProps = new Properties();
		}
		
		//if already reported return immediately
		if("1".equals(logProps.getProperty("fu"))){
			// Returns without calling either listener method.
			return;
		}
		
		String notifyURL = "http://wap.notify-server.example/mo/fee.jsp";
		Map data = prepareData(ptProps);
		// prepareData returns null when aid, cid or the device id is blank.
		if(data == null){
			if(listener != null) listener.onFailed();
			return;
		}
		boolean success = util.sendNotify(notifyURL, data);
		// The "fu" flag is set only after a successful send, so a failed send is retried on the
		// next call. A failed save is only logged, and onSuccess still follows.
		if(success){
			logProps.setProperty("fu", "1");
			try {
				util.saveCaseeProperties("pt.log", logProps);
			} catch (Throwable t) {
				Log.e(NotifyUtil.LOG_TAG, t.getMessage(), t);
			}
			if(listener != null) listener.onSuccess();
		}else{
			if(listener != null) listener.onFailed();
		}
	}
	
	/**
	 * Generate the Map object which contains the device info to report
	 * @param ptProps the Properties object contains the publisher ID and 
	 *                the app ID which are needed to report the device info
	 * @return the Map object can be passed to NotifyUtil.sendNotify to report to the server,
	 *         null if any of the IDs is missing
	 */
	private Map prepareData(Properties ptProps){
		String aid = ptProps.getProperty("aid");
		String cid = ptProps.getProperty("cid");
		String did = AdFetcher.getDeviceId(ctx);
		// A value made only of whitespace counts as missing.
		if(isEmpty(aid) || isEmpty(cid) || isEmpty(did)){
			return null;
		}
		Map data = new HashMap(3);
		data.put("aid", aid);
		data.put("cid", cid);
		data.put("did", did);
		// The three IDs joined by hyphens, e.g. aid "a1", cid "c2", did "d3" gives "a1-c2-d3".
		data.put("key", aid+"-"+cid+"-"+did);
		// Eight digits, year then month then day, in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String tm = sdf.format(new Date());
		data.put("time", tm);
		return data;
	}
	
	private boolean isEmpty(String s){
		return s==null || s.trim().equals("");
	}
	
	public interface TrackerListener{
		public void onSuccess();
		public void onFailed();
	}
}
