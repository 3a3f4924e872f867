/*
 * Plain bean of five string fields, each with a getter and setter that store and return values
 * unchanged.
 */
package com.ixmelix.hub2.bean;

public class Hub2ChannelInfo {
	
	/**
	 * this is camera is support 
	 */
	private String ad;
	
	/**
	 * Stored separately from ad; setting one never changes the other, and the same holds for cc
	 * and cc_r.
	 */
	private String ad_r;
	
	/**
	 * this is channel id
	 */
	private String ak;
	
	/**
	 * this is current camera status
	 */
	private String cc;

	private String cc_r;

	public String getAd() {
		return ad;
	}

	public void setAd(String ad) {
		this.ad = ad;
	}

	public String getCc() {
		return cc;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public String getAk() {
		return ak;
	}

	public void setAk(String ak) {
		this.ak = ak;
	}

	public String getCc_r() {
		return cc_r;
	}

	public void setCc_r(String cc_r) {
		this.cc_r = cc_r;
	}

	public String getAd_r() {
		return ad_r;
	}

	public void setAd_r(String ad_r) {
		this.ad_r = ad_r;
	}
	
}
