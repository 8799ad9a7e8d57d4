package com.evranex.apptrack;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;

/**
 * Shared by the trackers: reads APK assets, reads and writes properties files in the app-private
 * "casee" directory, and posts form data.
 */
public class NotifyUtil {
	public static final String LOG_TAG = "CASEE-TA";
	public static final String SDK_UA = "Android-CASEE-PTSDK";
	
	Context ctx;
	AssetManager assetMgr;
	
	public NotifyUtil(Context ctx){
		this.ctx = ctx;
		assetMgr = ctx.getAssets();
	}
	
	private File getCaseeFile(String fname){
		// getDir creates the directory if it is absent; MODE_PRIVATE limits it to this app.
		File cdir = ctx.getDir("casee", Context.MODE_PRIVATE);
		return new File(cdir, fname);
	}
	
	/**
	 * Load a properties file which is stored on local disk in a safe manner.
	 * Access to this file uses a lock to synchronize. Always use this method to 
	 * load this properties file. The use of an incorrect lock or not locking could 
	 * result in undefined behavior in the program.
	 * @param fname A file name under the data directory which the application lives
	 * @return The Properties object stored in the properties file
	 * @throws IOException
	 */
	public synchronized Properties getCaseeProperties(String fname) throws IOException{
		Properties p = new Properties();
		File file = getCaseeFile(fname);
		// A missing file yields an empty Properties, which callers treat as nothing recorded yet.
		if(!file.exists()){
			return p;
		}
		FileInputStream fis = new FileInputStream(file);
		try{
			p.load(fis);
		}finally{
			fis.close();
		}
		return p;
	}
	
	/**
	 * Store a properties file on local disk in a safe manner.
	 * Access to this file uses a lock to synchronize. Always use this method to 
	 * save this properties file. The use of an incorrect lock or not locking could 
	 * result in undefined behavior in the program.
	 * @param fname A file name under the data directory which the application lives
	 * @throws IOException
	 */
	public synchronized void saveCaseeProperties(String fname, Properties p) throws IOException{
		File file = getCaseeFile(fname);
		// Opening truncates the file, so p must hold every entry to be kept, not just the changed
		// ones.
		FileOutputStream fos = new FileOutputStream(file);
		try{
			p.save(fos, null);
		}finally{
			fos.close();
		}
	}

	/**
	 * Load a properties file which is packaged in an Android APK file
	 * @param fname file name of which the properties file located under the 'assets' 
	 *              folder under the root of the program
	 * @return The Properties object stored in the properties file
	 * @throws IOException
	 */
	public Properties getPropertiesFromAsset(String fname) throws IOException{
		AssetManager assetManager = ctx.getAssets();
		InputStream ais = assetManager.open(fname);
		Properties p = new Properties();
		try{
			p.load(ais);
		}finally{
			ais.close();
		}
		return p;
	}
	
	/**
	 * Report App installation information to the server
	 * @param url
	 * @param data
	 * @return true if the report was sent and the server responded
	 */
	public boolean sendNotify(String url, Map data){
		boolean result = true;
		HttpURLConnection conn = null;
		String pstr = createPostString(data);
		long cs = genChecksum(pstr);
		// The checksum covers exactly the body that is posted, so both must come from the same
		// pstr.
		url = url+"?cs="+cs;
		try{
			conn = getConnection(url, pstr);
			// Reading the status completes the exchange. Any status, including HTTP errors, counts
			// as success; only an exception, such as a timeout, returns false.
			conn.getResponseCode();
		}catch(Throwable t){
			result = false;
			Log.e(NotifyUtil.LOG_TAG, t.getMessage(), t);
		}finally{
			try{
				if(conn!=null){
					conn.disconnect();
				}
			}catch(Throwable ignored){
			}
		}
		return result;
	}
	
	private HttpURLConnection getConnection(String url, String postString) throws IOException{
		URL caseeUrl = new URL(url);
		HttpURLConnection connection = (HttpURLConnection)caseeUrl.openConnection();
		connection.setRequestProperty("User-Agent", SDK_UA);  
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);  
		try{
			OutputStream out = connection.getOutputStream();
			Writer writer = new BufferedWriter(new OutputStreamWriter(out));
			try{
				writer.write(postString);
			}finally{
				writer.close();
			}
		}catch(IOException e){
			// The caller never receives the connection on a write failure, so it is released here.
			connection.disconnect();
			throw e;
		}
		return connection;
	}
	
	private String createPostString(Map data){
		Set keys = data.keySet();
		Iterator it = keys.iterator();
		StringBuffer buf = new StringBuffer();
		boolean first = true;
		while(it.hasNext()){
			String name = (String)it.next();
			String value = (String)data.get(name);
			// Null values are dropped. Pair order follows HashMap iteration and is not fixed,
			// which is why the checksum is taken from this same string.
			if(value==null){
				continue;
			}
			value = URLEncoder.encode(value);
			if(first){
				first = false;
			}else{
				buf.append("&");
			}
			buf.append(name);
			buf.append("=");
			buf.append(value);
		}
		return buf.toString();
	}
	
	private long genChecksum(String s){
		long value = 0;
		try{
			byte[] buffer = s.getBytes("utf-8");
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			CheckedInputStream cis = new CheckedInputStream(bais, new Adler32());
			byte[] readBuffer = new byte[128];
			// Reads to the end; the last value is the Adler-32 of the whole body, e.g. "abc" gives
			// 38600999. Any exception yields 0.
			while(cis.read(readBuffer) >=0){
				value = cis.getChecksum().getValue();
			}
		}catch(Exception e){
			value = 0;
			Log.e(NotifyUtil.LOG_TAG, e.getMessage());
		}
		return value;
	}
}
