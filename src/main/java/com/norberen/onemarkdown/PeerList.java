/*
 * Maintains peers keyed by device name and stores them in the hosts file as the toString form of a
 * list of ip:port/deviceName records.
 */
package com.norberen.onemarkdown;

import java.util.ArrayList;
import java.util.List;

public class PeerList {
	public ArrayList<PeerInfo> peers = new ArrayList<PeerInfo>();	
	
	// record format: ip:port/deviceName
	public PeerInfo addPeer(String record) {
		// A record missing any of the three parts yields null and changes nothing; a known device
		// name has its ip and port updated in place rather than being added twice.
		String ip = FileUtils.substringBetween(record, "", ":");
		String port = FileUtils.substringBetween(record, ":", "/");
		String deviceName = FileUtils.substringBetween(record, "/", "");		
		PeerInfo info = null;
		if(ip.isEmpty() || port.isEmpty() || deviceName.isEmpty())			
			return info;
		info = findPeer(deviceName);
		if(info == null) {
			info = new PeerInfo();
			peers.add(info);
		}
		info.deviceName = deviceName;
		info.ip = ip;
		info.port = port;
		return info;
	}
	
	public void clear() {
		peers.clear();
	}
	
	public PeerInfo findPeer(String deviceName) {
		PeerInfo result = null;
		for(int i = 0; i < peers.size(); i++) {
			result = peers.get(i);			
			if (deviceName.equals(result.deviceName)) {				
				break;
			}
			result = null;
		}		
		return result;
	}
	
	/**
	 * Writes the list's toString, such as "[r1, r2]", with ", " between records.
	 */
	public void saveToFile(String file) {
		List<String> list = new ArrayList<String>();
		for(int i = 0; i < peers.size(); i++) {
			PeerInfo peerInfo = peers.get(i);
			list.add(peerInfo.ip + ":" + peerInfo.port + "/" + peerInfo.deviceName);
		}
		
		FileUtils.writeTextFile(file, list.toString());
	}
	
	public void loadFromFile(String file) {
		String content = FileUtils.readTextFile(file);
		String substring = FileUtils.substringBetween(content, "[","]");
		String[] records = substring.split(",");
		// The current list is cleared only after the file has been read and split.
		clear();
		for(int i = 0; i < records.length; i++) {
			// saveToFile separates the records with ", "
			addPeer(records[i].trim());
		}	
	}
}
