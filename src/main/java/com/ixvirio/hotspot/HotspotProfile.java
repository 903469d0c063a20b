/*
 * Plain data holder for one Wi-Fi network entry: SSID and BSSID, WEP key or PSK, priority, cpid, a
 * wildcard flag, blacklist, secure and hidden flags, and an op code that says what to do with the
 * entry. The fields are package-private, so code in the same package can read or set them without
 * the accessors.
 */
package com.ixvirio.hotspot;

public class HotspotProfile {
	String ssid;
	String bssid;
	String wepkey;
	String psk;
	int priority;
	int cpid;
	boolean wildcard;
	
	boolean ssidBlacklisted;
	boolean bssidBlacklisted;
	boolean secure;
	boolean hidden;
	
	// Profile operation types
	static final int PROFILE_ADD = 1;
	static final int PROFILE_DELETE = 2;
	static final int PROFILE_DELETEALL = 3;
	/**
	 * Meant to hold PROFILE_ADD, PROFILE_DELETE or PROFILE_DELETEALL, but nothing here checks the
	 * value, and a new profile starts at 0, which matches none of them.
	 */
	int op;
	
	public String getSsid() {
		return ssid;
	}
	public String getBssid() {
		return bssid;
	}
	public int getCpid() {
		return cpid;
	}
	public int getPriority() {
		return priority;
	}
	
	public String getWepkey() {
		return wepkey;
	}
	public boolean isSsidBlacklisted() {
		return ssidBlacklisted;
	}
	public boolean isBssidBlacklisted() {
		return bssidBlacklisted;
	}
	public boolean isSecure() {
		return secure;
	}
	public int getOp() {
		return op;
	}
	
	
	
	public boolean isHidden() {
		return hidden;
	}

	public boolean isWildcard() {
		return wildcard;
	}

	public String getPsk() {
		return this.psk;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}
	public void setBssid(String bssid) {
		this.bssid = bssid;
	}
	public void setCpid(int cpid) {
		this.cpid = cpid;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	public void setWildcard(boolean wildcard) {
		this.wildcard = wildcard;
	}
	
	public void setPsk(String psk){
		this.psk = psk;
	}
	
	public void setWepkey(String wepkey) {
		this.wepkey = wepkey;
	}
	public void setSsidBlacklisted(boolean ssidBlacklisted) {
		this.ssidBlacklisted = ssidBlacklisted;
	}
	public void setBssidBlacklisted(boolean bssidBlacklisted) {
		this.bssidBlacklisted = bssidBlacklisted;
	}
	public void setSecure(boolean secure) {
		this.secure = secure;
	}
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	public void setOp(int op) {
		this.op = op;
	}
	
	public HotspotProfile() {
		
	}
	
	/**
	 * Leaves bssid null, the blacklist, secure and hidden flags false, and op at 0, so callers
	 * must set those afterwards when they need them.
	 */
	public HotspotProfile(String ssid,String wepkey,String psk,int priority,int cpid,boolean wildcard){
		this.ssid = ssid;
		this.wepkey = wepkey;
		this.psk = psk;
		this.priority = priority;
		this.cpid = cpid;
		this.wildcard = wildcard;		
	}
		
}
