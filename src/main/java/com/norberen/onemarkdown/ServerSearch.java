/*
 * Discovers peers over UDP. The first call of searchServer starts one shared listener thread on
 * port 18081. Every call starts a new thread that sends a discovery datagram to port 18080 and
 * waits two seconds for one reply. Any reply containing ':' is parsed as a peer record, added to
 * NoteManager.peers, saved to the hosts file, and fills AppConfig.computerName if that is still
 * empty.
 */
package com.norberen.onemarkdown;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class ServerSearch {
	public static boolean serverFound = false;
	public static MulticastListener listener = null;
	// where the search datagram goes: the broadcast address, or one host
	public static String searchAddress = "255.255.255.255";
	
	public void searchServer() {
	
		try {
			if (listener == null) {
				listener = new MulticastListener();
				listener.start();
			}
			new BroadcastSearch("SearchOneMarkdownServer").start();		
		} catch (Exception e) {
			
		}
	}
	
	
	private class BroadcastSearch extends Thread {
		MulticastSocket socket = null;
		DatagramPacket packet = null;
		InetAddress broadcastAddress = null;
		String message;		
		
		public BroadcastSearch(String argMessage) {
			message = argMessage;
			
		}
		
		@Override
		public void run() {
			byte[] message = new byte[1024];
			byte[] messagePart = this.message.getBytes();
			try {
				// Only messagePart.length bytes are sent, though the buffer holds 1024; a longer
				// message makes arraycopy throw.
				System.arraycopy(messagePart, 0, message, 0, messagePart.length);
				socket = new MulticastSocket();
				socket.setSoTimeout(2000);
				socket.setBroadcast(true);				
				broadcastAddress = InetAddress.getByName(searchAddress);				
				packet = new DatagramPacket(message, messagePart.length,broadcastAddress, 18080);
				socket.send(packet);
				
				// the reply is received into the same buffer
				try {
					packet.setLength(1024);
					socket.receive(packet);
				} catch (Exception e) {					
					 e.printStackTrace();
				}

				// On timeout the length stays 1024, so reply is the sent text followed by zero
				// bytes; it contains no ':' and is ignored.
				String reply = new String(message, 0, packet.getLength());
				if(!reply.equals("")) {					
					if(reply.contains(":")) {
						serverFound = true;
						PeerInfo peer = NoteManager.peers.addPeer(reply);
						NoteManager.peers.saveToFile(AppConfig.hostsFilePath);						
						if(AppConfig.computerName.isEmpty()) {							
							AppConfig.computerName = peer.deviceName;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (socket != null)
					socket.close();
			}
						
		}	
	}	
	
	private class MulticastListener extends Thread {
		MulticastSocket socket;
		DatagramPacket packet;
		
		@Override
		public void run() {
			byte[] message = new byte[1024];
			try {
				InetAddress group = InetAddress.getByName("255.255.255.255");						
				socket = new MulticastSocket(18081);
				socket.joinGroup(group);
			} catch (Exception e) {			
				e.printStackTrace();
			}
			while (true) {
				try {
					packet = new DatagramPacket(message, message.length);
					if (socket != null) {
						socket.receive(packet);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// busy is checked only after a receive returns or fails, so the thread stops on
				// the next datagram after exitApp sets it.
				if (AppConfig.busy){
					return;			
				}
				
				String reply = new String(message, 0, packet.getLength());
				if(!reply.equals("")) {
					if(reply.contains(":")) {
						serverFound = true;
						PeerInfo peer = NoteManager.peers.addPeer(reply);
						NoteManager.peers.saveToFile(AppConfig.hostsFilePath);
						if(AppConfig.computerName.isEmpty()) {
							AppConfig.computerName = peer.deviceName;
							// Unlike the search thread, this path also saves the settings.
							AppConfig.saveSettings();
						}
					}
				}
			}
		}
	}
}
