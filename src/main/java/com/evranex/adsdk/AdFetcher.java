/*
 * Talks to the ad server. fetchAd builds a request URL from the site id and the testing flag,
 * posts a form body of device and view parameters, reads the whole reply and hands it to Ad.getAd.
 * getConnection is shared with the click listener and chooses between a direct and a proxied
 * connection from needProxy, which isNetworkAvailable refreshes at most every two minutes by
 * probing a fixed address. The device id and the cookie are computed once and kept in static
 * fields, and the cookie is also saved to a private file so it survives restarts. All state is
 * static and shared by every caller in the process.
 */
package com.evranex.adsdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Properties;

public class AdFetcher {
    /**
     * When set, fetchAd skips the network and returns null through Ad.getAd's null-input check.
     */
    static boolean DEBUG = false;
    /**
     * Read by getConnection on every call; it is only written by isNetworkAvailable.
     */
    static boolean needProxy = false;
    /**
     * Starting at 0 makes the first isNetworkAvailable call always probe.
     */
    static long checkProxyTime =0;

    private static final String CASEE_REQUESTURL = "http://wap.casee.cn/mo/SiteAd.ad?b=1&m=";
    private static final String CK_ONLINE_URL = "http://wap.casee.cn/wlogo.gif";

    private static String cookie;
    private static String deviceId;

    // checks at most every two minutes whether a direct connection works; otherwise the wap proxy is used
    public static void isNetworkAvailable(Context ctx) {
        // A call 60 s after the last probe returns at once, while one 130 s after it probes again.
        if(System.currentTimeMillis() - checkProxyTime <120*1000){
            return;
        }

        HttpURLConnection connection =null;
        try {
           URL casee = new URL(CK_ONLINE_URL);
            connection = (HttpURLConnection) casee.openConnection();

            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection != null) {
                int rs = connection.getResponseCode();
                // Any status other than 200, or any exception such as a 5 s timeout, switches
                // later connections to the proxy.
                needProxy = rs != HttpURLConnection.HTTP_OK;
            }else{
                needProxy =true;
            }
        } catch (Exception e) {
            needProxy =true;
        } finally{
            // The time is recorded in finally, so a failed probe also waits two minutes before the
            // next one.
            checkProxyTime = System.currentTimeMillis();
            if (connection != null) {
                connection.disconnect();
            }
     }


        if (needProxy) {
         Log.e("CASEE-AD", "network cmwap");
       }else{
           Log.e("CASEE-AD", "network cmnet or wifi");
       }

    }

	/**
	 * Returns null on any failure, including a malformed reply, and makes a single network
	 * attempt. The request URL is the base address plus "test" when testing, then "&s=" and the
	 * site id.
	 */
	public static Ad fetchAd(Context context, CaseeAdView adView) {		
	    if (DEBUG) {
            return Ad.getAd(context, null);
	    }
        isNetworkAvailable(context);

	    try {
	        StringBuilder url = new StringBuilder();
	        url.append(CASEE_REQUESTURL);
	        if(CaseeAdView.isTesting()) {
	           url.append("test");
	        }
	        url.append("&s=");
	        url.append(CaseeAdView.getSiteId());
	        HttpURLConnection con = getConnection(context, url.toString());
            Writer writer = null;
            Ad a;
            try {
                OutputStream out = con.getOutputStream();
	            writer = new BufferedWriter(
	                new OutputStreamWriter(out));
                // The body must be written and flushed before getInputStream, which sends the
                // request and waits for the reply.
                writer.write(getPostString(context, adView));
	            writer.flush();
	            BufferedReader br = new BufferedReader(new InputStreamReader(con
	                    .getInputStream()));
	            try {
	                String line;
	                StringBuilder sb = new StringBuilder();
	                // Line breaks are dropped as the lines are joined, which the JSON parser
	                // tolerates between tokens.
	                while ((line = br.readLine()) != null) {
	                    sb.append(line);
	                }
	                String json = sb.toString();
	                a = Ad.getAd(context, json);
	
	            } finally {
	                br.close();
	            }
            } finally {
                try {
                    if (writer != null) {
						writer.close();
					}
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (con != null) {
                    con.disconnect();
                }
            }

			return a;
		} catch (Exception ex) {
			Log.e("CASEE-AD", ex.getMessage(), ex);
		}
		return null;
	}

    /**
     * Returns an unconnected POST connection with the User-Agent, the cookie and 20 s timeouts
     * already set. It returns null for a null URL or if opening fails, so callers must handle
     * null. needProxy is read here but never refreshed.
     */
    public static HttpURLConnection getConnection(Context context, String url) {
        HttpURLConnection connection = null;
        if(url == null)
            return connection;

        try {
            if(!needProxy){
                URL Url = new URL(url);
                connection = (HttpURLConnection) Url.openConnection();

                connection.setRequestMethod("POST");
                connection.setDoOutput(true);

                connection.setRequestProperty("User-Agent", CaseeAdView.SDK_UA);

                connection.setRequestProperty("Cookie", getCookie(context));
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);

            }else{
                URL Url = new URL(url);
                // route this connection only through the carrier's wap gateway
                Properties prop = System.getProperties();
                // The proxy host and port can be overridden through system properties. A
                // non-numeric port throws NumberFormatException, which the catch turns into a null
                // return.
                Proxy wap = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
                        prop.getProperty("com.evranex.adsdk.wapHost", "10.0.0.172"),
                        Integer.parseInt(prop.getProperty("com.evranex.adsdk.wapPort", "80"))));

                connection = (HttpURLConnection) Url.openConnection(wap);

                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);

                connection.setRequestProperty("User-Agent",
                            CaseeAdView.SDK_UA);
                connection.setRequestProperty("Cookie", getCookie(context));
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);

            }
        } catch (Exception e) {
             Log.e("CASEE-AD", e.getMessage(), e);
        }

        return connection;
    }

	/**
	 * Values are appended without URL encoding. ll stays empty when no location provider is set,
	 * and the view fields appear only when a view is passed, e.g.
	 * "...&pa=com.example.app&ver=true&h=50&w=320".
	 */
	static String getPostString(Context context, CaseeAdView adView) {
		StringBuilder sb = new StringBuilder();
		sb.append("did=");
		sb.append(AdFetcher.getDeviceId(context));
        sb.append("&ll=");
        if(CaseeAdView.locProvider !=null){
            sb.append(CaseeAdView.locProvider.getLocation());
        }
        sb.append("&v=");
        sb.append(CaseeAdView.CASEE_SDK_VERSION);
        sb.append("&osv=");
        sb.append(CaseeAdView.getSysVersion());
        sb.append("&ml=");
        sb.append(CaseeAdView.getModel());
        sb.append("&bid=");
        sb.append(CaseeAdView.getBuildID());
        sb.append("&nt=");
        sb.append(AdFetcher.getNetworkType(context));
        sb.append("&pa=");
        sb.append(context.getPackageName());
        if(adView != null) {
            sb.append("&ver=").append(adView.isVertical());
            sb.append("&h=").append(adView.getAdViewHeight());
            sb.append("&w=").append(adView.getAdViewWidth());
        }
        return sb.toString();
    }


    /**
     * Returns "" without the network-state permission, without a connectivity service or with no
     * active network; otherwise it returns the type name, such as "WIFI" or "MOBILE".
     */
    static String getNetworkType(Context context){
        if(context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                   != PackageManager.PERMISSION_GRANTED){
            return "";
         }

        ConnectivityManager connManager = (ConnectivityManager)
             context.getSystemService(Context.CONNECTIVITY_SERVICE);
         if(connManager == null){
             return "";
         }
         NetworkInfo netInfo = connManager.getActiveNetworkInfo();
         
        if (netInfo == null) {
            return "";
         }
         
        return netInfo.getTypeName();
    }

    /**
     * Synchronized, so concurrent first callers compute the value only once, and the result is
     * cached afterward. The sources are tried in order: the subscriber id if READ_PHONE_STATE is
     * granted, then ANDROID_ID, then a fixed literal. The chosen value plus a fixed suffix is
     * MD5-hashed into 32 lowercase hex characters.
     */
    public static synchronized String getDeviceId(Context context) {
        if(deviceId !=null && !"".equals(deviceId)){
            return deviceId;
        }
     
        if(context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
             == PackageManager.PERMISSION_GRANTED){   	 

	        TelephonyManager tm = (TelephonyManager) context
	                .getSystemService(Context.TELEPHONY_SERVICE);
	
	        deviceId = tm.getSubscriberId();
        }
        
        if(deviceId ==null || "".equals(deviceId)){
            deviceId = Settings.System.getString(
                context.getContentResolver(), Settings.System.ANDROID_ID);
        }
        if(deviceId ==null || "".equals(deviceId)){
            deviceId = "android_id";
        }
        if(deviceId ==null){
            deviceId ="";
        }

        if(deviceId ==null || "".equals(deviceId)){
            Log.i("CASEE-AD","cannot get device id.");
        }
        try {
            // If MD5 is unavailable, a fixed 32-character fallback keeps the id the same length.
            MessageDigest md = MessageDigest.getInstance("MD5");
            StringBuffer deviceIDString = new StringBuffer(deviceId);
            deviceIDString.append("CASEE2010");
			deviceId = convertToHex(md.digest(deviceIDString.toString().getBytes()));
		} catch (Exception e) {
			deviceId = "00000000000000000000000000000000";
		}
        Log.i("CASEE-AD","create device id="+deviceId);

        return deviceId;
    }

    /**
     * Emits two lowercase hex characters per byte, high nibble first, so the output is twice the
     * input length. The unsigned shift and the mask keep negative bytes in 0..15: byte -1 (0xFF)
     * gives "ff" and 0x0A gives "0a".
     */
    public static String convertToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do { // 两次循环,第一次高位,第二次低位
                if ((0 <= halfbyte) && (halfbyte <= 9)){
                    buf.append((char) ('0' + halfbyte));
                }else{                   
                    buf.append((char) ('a' + (halfbyte - 10)));
                }
                halfbyte = data[i] & 0x0F; // 低位
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

	/**
	 * The cookie is kept in memory once it is non-empty. At most 255 characters are read from the
	 * private file. A missing file throws, and an empty one makes read return -1 so the String
	 * constructor throws; both are swallowed and leave the cookie unset. In that case a new value,
	 * a name with the current time in milliseconds and "; Path=/", is created and written with
	 * MODE_PRIVATE, replacing the file.
	 */
	public static String getCookie(Context context) {
		if (cookie == null || "".equals(cookie)) {
			String cookie_file = "casee_cookie.txt";

			FileInputStream fis = null;
			InputStreamReader isr = null;
			char[] inputBuffer = new char[255];
			try {
				try {
					fis = context.openFileInput(cookie_file);
					isr = new InputStreamReader(fis);
					int length = isr.read(inputBuffer);
					cookie = new String(inputBuffer, 0, length);
				} catch (Exception e) {
				}
			} finally {
				try {
					if (fis != null)
						fis.close();
					if (isr != null)
						isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			FileOutputStream fos = null;
			OutputStreamWriter osw = null;
			try {
				try {
					if (cookie == null || "".equals(cookie)) {
						cookie = "caseeuid=" + System.currentTimeMillis()
								+ "; Path=/";
						fos = context.openFileOutput(cookie_file,
								Context.MODE_PRIVATE);
						osw = new OutputStreamWriter(fos);
						osw.write(cookie);
						osw.flush();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} finally {
				try {
					if (fos != null)
						fos.close();
					if (osw != null)
						osw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return cookie;
	}

}
