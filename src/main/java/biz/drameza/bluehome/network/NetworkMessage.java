/*
 * Carries one event between the connector and its listeners as an int id, plus an optional
 * payload. That payload is either a received Calimero ProcessEvent or an outgoing datapoint with a
 * value and source. The ids are grouped into numeric bands that the static predicates test.
 */
package biz.drameza.bluehome.network;

import biz.drameza.bluehome.datapoint.JKnxDatapoint;

import tuwien.auto.calimero.process.ProcessEvent;

public class NetworkMessage {

	// Network status
	public static final int CONNECTED = 0x00;
	public static final int LINK_CLOSED = 0x01;
	public static final int COULD_NOT_CONNECT = 0x02;
	public static final int CONNECTION_TIMED_OUT = 0x03;
	public static final int COULD_NOT_SEND_MESSAGE = 0x04;
	public static final int OFFLINE_MODE_SET = 0x05;
	public static final int ONLINE_MODE_SET = 0x06;
	public static final int MESSAGE_SENT = 0x07;
	public static final int IP_SETTINGS_CHANGED = 0x08;
	
	public static final int KNX_IP_GRP_WRT = 0x64;
	public static final int KNX_IP_GRP_RESP = 0x65;
	public static final int KNX_IP_GRP_REQ = 0x66;
	
	public static final int STATUS_CONNECTED = 0xC8;
	public static final int STATUS_DISCONNECTED = 0xC9;
	public static final int STATUS_CONNECTING = 0xCA;
	
	public static final int CHECK_HOST_SETTINGS = 0x012C;
	public static final int DISABLE_RECONNECT = 0x012D;
	public static final int ENABLE_RECONNECT = 0x012E;
	
	/**
	 * Decides which payload fields are set; the ones the chosen constructor does not set stay
	 * null.
	 */
	private int id;
	
	private JKnxDatapoint dpt;
	private String value;
	private String source;
	/**
	 * Set only by the ProcessEvent constructor; StatusListener reads the destination and data from
	 * it.
	 */
	private ProcessEvent processEvent;
	
	/*
	 * Network status constructor
	 */
	public NetworkMessage(int id) {
		this.id = id;
	}

	/*
	 * KNX message constructor
	 */
	public NetworkMessage(int id, ProcessEvent processEvent) {
		this.id = id;
		this.processEvent = processEvent;
	}

	/*
	 * Alternative KNX message constructor
	 */	
	public NetworkMessage(int id, JKnxDatapoint dpt, String value, String source) {
		this.id = id;
		this.dpt = dpt;
		this.value = value;
		this.source = source;
	}
	
	public int getId() {
		return id;
	}
	
	public JKnxDatapoint getDatapoint() {
		return dpt;
	}

	public ProcessEvent getProcessEvent() {
		return this.processEvent;
	}
	
	public String getValue() {
		return value;
	}
	
	public String getSource() {
		return source;
	}
	
	/**
	 * Band 0x64 to 0xC7 (100 to 199); for example KNX_IP_GRP_REQ is 0x66 = 102, so it returns
	 * true.
	 */
	public static boolean isKNXMessage(int id) {
		return (id >= KNX_IP_GRP_WRT && id < STATUS_CONNECTED);
	}
	
	/**
	 * Band 0x00 to 0x63, covering CONNECTED through IP_SETTINGS_CHANGED.
	 */
	public static boolean isNetworkEvent(int id) {
		return (id >= CONNECTED && id < KNX_IP_GRP_WRT);
	}
	
	/**
	 * Band 0xC8 to 0x12B; CHECK_HOST_SETTINGS and the two ids after it (300 and up) fall in none
	 * of the three bands.
	 */
	public static boolean isNetworkStatus(int id) {
		return (id >= STATUS_CONNECTED && id < CHECK_HOST_SETTINGS);
	}
}
