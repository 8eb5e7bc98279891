package com.norberen.onemarkdown;

public class PeerInfo {
	public String deviceId;
	public String address;
	public String deviceName;
}
