/*
 * Holds one peer's ip, port and device name as strings.
 */
package com.norberen.onemarkdown;

public class PeerInfo {
	public String ip;
	public String port;
	public String deviceName;
}
