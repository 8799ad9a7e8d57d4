/*
 * Holds one ad parsed from the server's JSON reply. It keeps the display text, the icon, the click
 * target, a separate reporting address and the identifiers that are substituted into the click
 * target. The constructor is private, so getAd is the only way to build one: it copies each
 * non-empty JSON field through its setter and stamps the current site id. Getters fill gaps with
 * fixed defaults, and getIcon loads its drawable lazily, first from the image cache by URL and
 * then from a bundled resource, keeping the result for later calls.
 */
package com.evranex.adsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Ad {
	
	/**
	 * Values for type; getAd parses the reply's type field into it, so a reply without that field
	 * gets 0, which is TYPE_TXT.
	 */
	public static final int TYPE_TXT = 0;
	public static final int TYPE_IMG = 1;
	
	private String text;

	private Drawable icon;

	private String url;

	/**
	 * Reporting address read from the reply's url field; AdClickListener posts to it after a
	 * click, while url is what the click itself opens.
	 */
	private String caseeUrl;
	public String caseeText = "架势推荐";
	public String  testingText = "测试状态";
	

	private String  iconUrl;

	private String aid;

	private String sid;

	private String ssq;

	private String asq;
	
	private String extData;

    private boolean imgError=false ;

	private int type;
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Used only by getIcon, to look the icon up in the image cache.
	 */
	private Context context;

	private Ad(Context context) {
		this.context=context;		
	}

	public void setText(String text) {
		this.text = text;		
	}
	
	public String getExtData() {
		return extData;
	}

	public void setExtData(String data) {
		this.extData = data;		
	}

	public String getText() {
		if (text == null) {
			return "Ads by casee";
		}
		return text;
	}

	public void setCaseeText(String text) {
		this.caseeText = text;		
	}

	public String getCaseeText() {
		return caseeText;
	}

	public void setIconUrl(String url) {
		this.iconUrl = url;		
	}

	/**
	 * The drawable is cached in icon, so the cache and the bundled resource are consulted only
	 * until one succeeds; if both fail, icon stays null and the next call tries again.
	 */
	public Drawable getIcon() {
		if (icon != null) {
			return icon;
		}
		if(iconUrl!=null){
		    icon = ImageCache.getImage(context,iconUrl);
		}
		
		// fall back to the bundled logo
		if (icon == null) {
			try {
				// The resource name is resolved relative to this class's package; any failure
				// while loading or closing is logged and leaves icon null.
				InputStream is = Ad.class
						.getResourceAsStream("logo.png");
				icon = Drawable.createFromStream(is, null);
				is.close();
			} catch (Exception e) {
				Log.e("CASEE-AD", e.getMessage(), e);
			}
		}
		
		return icon;
	}

	/**
	 * Picks the larger bitmap when the scale is at least 1.5: a scale of 1.5 or 2.0 loads the 240
	 * variant, and 1.0 loads the 160 one. Any failure is logged and null is returned.
	 */
	public Bitmap getCaseeCommendIcon(float mScale) { 
		Bitmap bm = null;
		Log.i("CASEE-AD","mScale="+mScale);
		try {			
			if(mScale>=1.5){
				
				InputStream is = Ad.class.getResourceAsStream("recommend240.png");
				bm = BitmapFactory.decodeStream(is);
				is.close();
			    Log.i("CASEE-AD", "getCaseeCommendIcon recommend240.png");          
			}else{
				
				InputStream is = Ad.class.getResourceAsStream("recommend160.png");
				bm = BitmapFactory.decodeStream(is);
				is.close();
			    Log.i("CASEE-AD", "getCaseeCommendIcon recommend160.png");              	
			}			
		} catch (Exception e) {
			Log.e("CASEE-AD", e.getMessage(), e);
		}
		return bm;
	}

	public void setUrl(String url) {
		this.url = url;		
	}

	public String getUrl() {
		if (url == null) {
			return "http://www.casee.cn";
		}
		return url;
	}

	public void setCaseeUrl(String url) {
		this.caseeUrl = url;		
	}

	public String getCaseeUrl() {
		return caseeUrl;
	}

	/**
	 * Returns null for null, empty or brace-less input and for any JSONException. getString throws
	 * on a missing key, so ulogo, adtext1, adurl, url, adid, asq and ssq must all be present or
	 * the whole ad is dropped; an empty value is skipped and leaves that field at its default.
	 */
	public static Ad getAd(Context context, String json) {
		if(json ==null || "".equals(json) || json.indexOf("{") ==-1){
			Log.e("CASEE-AD","JSON = "+json);
			return null;
		}	

		try {
			Ad ad = new Ad(context);
			JSONObject jsonObj = new JSONObject(json);

			String s = jsonObj.getString("ulogo");	// 广告icon地址
			if (s != null && !"".equals(s)) {
				ad.setIconUrl(s);
			}
			s = jsonObj.getString("adtext1");		//广告text
			if (s != null && !"".equals(s)) {
				ad.setText(s);
			}
			s = jsonObj.getString("adurl");			//广告行为
			if (s != null && !"".equals(s)) {
				ad.setUrl(s);
			}
			s = jsonObj.getString("url");			//统计地址
			if (s != null && !"".equals(s)) {
				ad.setCaseeUrl(s);
			}
            s = jsonObj.getString("adid");
            if (s != null && !"".equals(s)) {
                ad.setAid(s);
            }
			s = jsonObj.getString("asq");
			if (s != null && !"".equals(s)) {
				ad.setAsq(s);
			}
			s = jsonObj.getString("ssq");
			if (s != null && !"".equals(s)) {
				ad.setSsq(s);
			}
            // type alone is optional, and a missing key yields "0". Non-numeric text makes
            // Integer.parseInt throw NumberFormatException, which is not a JSONException and so
            // propagates out of getAd.
            s = jsonObj.optString("type","0");	//广告类型
            if (s != null && !"".equals(s)) {
                ad.setType(Integer.parseInt(s));
            }
            
            // The site id comes from the view's static configuration, not from the reply;
            // AdClickListener substitutes it for $(sid) in the click target.
            ad.setSid(CaseeAdView.getSiteId());
			return ad;
		} catch (JSONException je) {
			Log.e("CASEE-AD", je.getMessage(), je);
			return null;
		}
	}

	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getSsq() {
		return ssq;
	}

	public void setSsq(String ssq) {
		this.ssq = ssq;
	}

	public String getAsq() {
		return asq;
	}

	public void setAsq(String asq) {
		this.asq = asq;
	}
}
