/*
 * Holds a numeric version code with its display text, both publicly writable.
 */
package com.evranex.apptrack;

public class AppInfo {
	public AppInfo(int versionCode, String versionText){
		this.versionCode = versionCode;
		this.versionText = versionText;
	}
	
	public int versionCode;
	
	public String versionText;
}
