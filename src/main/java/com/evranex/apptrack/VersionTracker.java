package com.evranex.apptrack;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Asks the server at most once a day whether a higher versionCode exists than the installed
 * package's.
 */
public class VersionTracker {
	private static final boolean D = false;
	
	private static final int ONEDAY_MS = 1000*60*60*24;
	
	Context ctx;
	NotifyUtil util;
	
	String appId;
	AppInfo ai;
	
	public VersionTracker(Context ctx){
		this.ctx = ctx;
		util = new NotifyUtil(ctx);
		appId = ctx.getPackageName();
	}
	
	/**
	 * This method will do version checking, and block on that work.
	 * @return true if server version is newer than current version
	 */
	public boolean needUpdate(){
		// ai is replaced on every call, so getAppInfo returns null after a skipped, failed or
		// up-to-date check.
		ai = checkVersion();
		return ai!=null;
	}
	
	public AppInfo getAppInfo(){
		return ai;
	}
	
	/**
	 * Perform version checking
	 * @return AppInfo object which the version information is available if newer version is available, 
	 *         null if no newer version exists
	 */
	private AppInfo checkVersion(){
		//version checking is enabled only when casee_au.txt is packaged
		Properties auProps = null;
		try {
			auProps = util.getPropertiesFromAsset("casee_au.txt");
		} catch (Throwable t) {
			Log.e(NotifyUtil.LOG_TAG, t.getMessage());
		}
		// Without casee_au.txt no check is made; its contents are not otherwise used.
		if(auProps == null){
			return null;
		}

		Properties logProps = null;
		try {
			logProps = util.getCaseeProperties("version.log");
		} catch (Throwable t) {
			Log.e(NotifyUtil.LOG_TAG, t.getMessage(), t);
		}
		if(logProps == null){
			logProps = new Properties();
		}

		final long now = System.currentTimeMillis();
		//if already checked within the last day return immediately
		String s = logProps.getProperty("lastTm");
		if(s!=null){
			// An unparseable lastTm leaves -1, so the elapsed time exceeds a day and the check
			// runs. A lastTm later than now gives a negative difference and skips checks.
			long tm = -1;
			try{
				tm = Long.parseLong(s);
			}catch(Throwable t){
			}
			if(now-tm < ONEDAY_MS){
				return null;
			}
		}
		
		AppInfo ai = queryVersion(appId);
		if(ai!=null){
			//compare version code
			PackageManager manager = ctx.getPackageManager();
			try {
				PackageInfo info = manager.getPackageInfo(appId, 0);
				int versionCode = info.versionCode;
				// An equal or lower server code means no update. If the package lookup fails, the
				// server's info is returned as an update.
				if(ai.versionCode<=versionCode){
					ai=null;
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
				
		// Saved even when the query failed, so a failed check also waits a day before retrying.
		logProps.setProperty("lastTm", String.valueOf(now));
		try {
			util.saveCaseeProperties("version.log", logProps);
		} catch (Throwable t) {
			Log.e(NotifyUtil.LOG_TAG, t.getMessage(), t);
		}
		return ai;
	}
	
	private boolean isEmpty(String s){
		return s==null || s.trim().equals("");
	}
	
	/**
	 * Query repository server for the highest version code
	 * @param id App Id
	 * @return AppInfo object if exists
	 */
	private AppInfo queryVersion(String id){
		try{
			String json = queryVersionRaw(id);
			// vc must be a string holding a decimal integer and vt must be present; any missing
			// field, parse error or network error yields null.
			JSONObject jsonObj = new JSONObject(json);
			String s = jsonObj.getString("vc");
			int vc = Integer.parseInt(s);
			String vt = jsonObj.getString("vt");
			return new AppInfo(vc, vt);
		}catch(Throwable t){
		}
		return null;
	}
	
	private String queryVersionRaw(String id) throws Exception{
		HttpURLConnection conn = null;
		StringBuilder sb = new StringBuilder();
		try{
			URL url = new URL("http://www.version-server.example/a/market/q.php?id="+id);
			conn = (HttpURLConnection)url.openConnection();
			conn.setRequestProperty("User-Agent", "CASEE-Version-Checker");  
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			try{
				String line;
				while((line=reader.readLine())!=null){
					sb.append(line);
				}
			}finally{
				reader.close();
			}
		}finally{
			if(conn!=null){
				conn.disconnect();
			}
		}
		return sb.toString();
	}
}
