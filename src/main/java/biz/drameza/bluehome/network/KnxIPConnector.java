/*
 * Opens a KNXnet/IP tunneling link to a configured gateway through Calimero, sends group reads and
 * writes over it, and reports every outcome as a NetworkMessage through queueInboud. doOpen checks
 * the host settings and resolves the host name. It then tries each local candidate address until a
 * link is built, and attaches listeners that forward incoming group traffic and react to the link
 * closing. sendMessage and testConnection act only while the link is open. Group reads all go
 * through the synchronized readFromGroup. setHostPort and setHostIP must be called before doOpen,
 * otherwise it only queues CHECK_HOST_SETTINGS.
 */
package biz.drameza.bluehome.network;

import android.preference.PreferenceManager;

import biz.drameza.MyApplication;
import biz.drameza.Utils;
import biz.drameza.bluehome.datapoint.JKnxDatapoint;
import biz.drameza.bluehome.db.IPProfileDatabaseConnector;
import biz.drameza.bluehome.db.DatabaseHelper;
import biz.drameza.bluehome.db.LogDatabaseConnector;
import biz.drameza.bluehome.preferences.SettingsFragment;
import biz.drameza.log.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import tuwien.auto.calimero.CloseEvent;
import tuwien.auto.calimero.DataUnitBuilder;
import tuwien.auto.calimero.DetachEvent;
import tuwien.auto.calimero.FrameEvent;
import tuwien.auto.calimero.GroupAddress;
import tuwien.auto.calimero.Priority;
import tuwien.auto.calimero.exception.KNXException;
import tuwien.auto.calimero.exception.KNXFormatException;
import tuwien.auto.calimero.exception.KNXInvalidResponseException;
import tuwien.auto.calimero.exception.KNXTimeoutException;
import tuwien.auto.calimero.link.KNXLinkClosedException;
import tuwien.auto.calimero.link.KNXNetworkLink;
import tuwien.auto.calimero.link.KNXNetworkLinkIP;
import tuwien.auto.calimero.link.NetworkLinkListener;
import tuwien.auto.calimero.link.medium.TPSettings;
import tuwien.auto.calimero.process.ProcessCommunicatorImpl;
import tuwien.auto.calimero.process.ProcessEvent;
import tuwien.auto.calimero.process.ProcessListenerEx;

public class KnxIPConnector extends BasicConnector {

	/**
	 * Service code handed to createCompactAPDU in readFromGroup to build a group read data unit
	 * with no payload.
	 */
	private static final short GROUP_READ = 0;
		
	/**
	 * Shared by both communicators; null until the first successful doOpen, and isConnected is
	 * derived from it alone.
	 */
	private KNXNetworkLink lnk;
	/**
	 * Carries the process listener, so all incoming group traffic arrives through this
	 * communicator.
	 */
	private ProcessCommunicatorImpl readComm;
	/**
	 * Used only for group writes in sendMessage; both communicators are detached in
	 * closeNetworkLink.
	 */
	private ProcessCommunicatorImpl writeComm;
	/**
	 * While set, dispatchConnectionStatus reports STATUS_CONNECTING ahead of any other state.
	 */
	private boolean connecting = false;
	
	/**
	 * -1 marks the port as unset; doOpen refuses to connect while it is negative.
	 */
	private int hostPort = -1;
	private String hostAddress = "";

	public void setHostPort(int hostPort) {
		this.hostPort = hostPort;
	}

	public void setHostIP(String hostIP) {
		this.hostAddress  = hostIP;
	}
	
	@Override
	protected void doOpen() {
		// An already open link is reported as connected and is not rebuilt.
		if(isConnected()) {
			queueInboud(new NetworkMessage(NetworkMessage.STATUS_CONNECTED));
			return;
		}
		
		if(hostPort < 0) {
			Log.e("Host port not set");
			queueInboud(new NetworkMessage(NetworkMessage.CHECK_HOST_SETTINGS));
			return;
		}

		String remoteAddress;
		// A blank or whitespace-only host is treated as missing settings, not as a lookup failure.
		if(hostAddress.trim().equals("")) {
			queueInboud(new NetworkMessage(NetworkMessage.CHECK_HOST_SETTINGS));
			return;
		}
		else {
			try {
				InetAddress intAddr = InetAddress.getByName(hostAddress);
				remoteAddress = intAddr.getHostAddress();
			} catch (UnknownHostException e) {
				Log.e("Could not translate host address [" + hostAddress + "] - " + e.getMessage());
				queueInboud(new NetworkMessage(NetworkMessage.CHECK_HOST_SETTINGS));
				return;
			}
		}
		
		if(lnk != null && lnk.isOpen())
			closeNetworkLink();
		
		if(remoteAddress.equals("")) 
			return;

		// Local addresses to bind the tunnel to; with none there is nothing to try.
		ArrayList<String> candidates = DeviceIPManager.getInstance().getCandidatesAsList();
		
		if(candidates.size() == 0) {
			queueInboud(new NetworkMessage(NetworkMessage.COULD_NOT_CONNECT));
			return;
		}
		
		connecting = true;
		
		boolean success = false;
		String localAddress = "";
		
		// Try each local candidate address until one connects
		for(String candidate : candidates) {
			localAddress = candidate;
			try {
				TPSettings tpSetttings = TPSettings.TP1;

				Log.d("Trying local IP: " + localAddress);
				// The local socket binds the candidate address with the same port number as the
				// gateway.
				InetSocketAddress localSocket = new InetSocketAddress(localAddress, hostPort);
				InetSocketAddress remoteSocket = new InetSocketAddress(remoteAddress, hostPort);
				// The NAT flag comes from the shared preferences and defaults to false when the
				// key is absent.
				boolean useNAT = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).getBoolean(SettingsFragment.USE_NAT_KEY, false);
				// Building the link opens the tunnel; a KNXException here sends the loop on to the
				// next candidate.
				lnk = new KNXNetworkLinkIP(KNXNetworkLinkIP.TUNNELING, localSocket, remoteSocket, useNAT, tpSetttings);
				// Lets a link closed from the other side run doClose.
				lnk.addLinkListener(new NLListener());
				readComm = new ProcessCommunicatorImpl(lnk);
				readComm.addProcessListener(new Listener());
				writeComm = new ProcessCommunicatorImpl(lnk);
				success = true;
				queueInboud(new NetworkMessage(NetworkMessage.CONNECTED));
				Log.i("Connected to " + remoteAddress + " using " + localAddress);
			} catch (KNXException e) {
				Log.e("Unable to establish KNX connection. " + e.getMessage());
				// Each failed candidate queues its own COULD_NOT_CONNECT, so with three candidates
				// where the third succeeds, two failures arrive before CONNECTED.
				queueInboud(new NetworkMessage(NetworkMessage.COULD_NOT_CONNECT));
			}
			catch (Exception e) {
				Log.e("No network connection available. " + e.getMessage());
				queueInboud(new NetworkMessage(NetworkMessage.COULD_NOT_CONNECT));
			}
			connecting = false;
			if(success)
				break;
		}
		
		if(!success)
			return;
		
		// Add IP profile address if it doesn't exist yet
		if(!(IPProfileDatabaseConnector.getDeviceIPAddresses().contains(localAddress))) {
			IPProfileDatabaseConnector.insertIPProfile("preferred", localAddress, remoteAddress, hostPort);
		}

	}
	
	@Override
	protected void doClose() {
		closeNetworkLink();
		// In offline mode the link is closed silently, with no LINK_CLOSED queued.
		if(!inOfflineMode())
			queueInboud(new NetworkMessage(NetworkMessage.LINK_CLOSED));
	}
	
	private void closeNetworkLink() {
		// Communicators are detached before the link itself is closed.
		if(readComm != null)
			readComm.detach();
		if(writeComm != null)
			writeComm.detach();
		if(lnk != null && lnk.isOpen())
			lnk.close();
	}
	
	@Override
	public boolean isConnected() {
		return (lnk != null && lnk.isOpen());
	}
	
	@Override
	public void testConnection() {
		// Nothing is queued when the link is already down; the probe runs only on an open link.
		boolean connected = (lnk != null && lnk.isOpen());
		if(connected) {
			// Runs on the network handler, since readFromGroup blocks until the link confirms the
			// request.
			getNetworkHandler().post(new Runnable() {
				public void run() {		
					boolean connected = true;
					try {
						// Only the confirmation of this read matters; any of the three failures
						// closes the link and reports STATUS_DISCONNECTED.
						readFromGroup(new GroupAddress(31, 7, 63), new JKnxDatapoint("1.001").getPriority());
					} catch (KNXTimeoutException e) {
						connected = false;
					} catch (KNXInvalidResponseException e) {
						connected = false;
					} catch (KNXLinkClosedException e) {
						connected = false;
					}
					if(!connected) {
						closeNetworkLink();
						queueInboud(new NetworkMessage(NetworkMessage.STATUS_DISCONNECTED));
					}
					else
						queueInboud(new NetworkMessage(NetworkMessage.STATUS_CONNECTED));
				}
			});
		}

	}
	
	@Override
	public void pingState()
	{
		Log.d("state pinged: " + isConnected());
		dispatchConnectionStatus();
	}
	
	@Override
	protected boolean sendMessage(NetworkMessage msg) {
		
		// Returns false without queueing anything, so callers get no failure message while
		// disconnected.
		if(!isConnected())
			return false;
		
		try {
			switch(msg.getId()) {
			case NetworkMessage.KNX_IP_GRP_REQ:
				// A request without a status address is skipped, yet still reaches MESSAGE_SENT
				// below and returns true.
				if(writeComm != null && msg.getDatapoint().getStatusAddress() != null) {
					Log.d("Read value from " + msg.getDatapoint().getStatusAddress());
					readFromGroup(msg.getDatapoint().getStatusAddress(), msg.getDatapoint().getPriority());
					
					JKnxDatapoint dpt = msg.getDatapoint();
					// The log entry is written only after readFromGroup returned without throwing.
					LogDatabaseConnector.insertLogEntry(Utils.getTimeStamp(),
							dpt.getStatusAddress().toString(),
							dpt.getDPT(),
							"",
							"REQ " + msg.getSource(),
							DatabaseHelper.DB_TYPE_SENDING);
				}
				break;

			case NetworkMessage.KNX_IP_GRP_WRT:
				if(writeComm != null) {
					writeComm.write(msg.getDatapoint(), msg.getValue());
				}
				
				// Logged even when writeComm is null, in which case nothing was sent.
				JKnxDatapoint dpt = msg.getDatapoint();
				LogDatabaseConnector.insertLogEntry(Utils.getTimeStamp(),
						dpt.getMainAddress().toString(),
						dpt.getDPT(),
						msg.getValue(),
						"WRT " + msg.getSource(),
						DatabaseHelper.DB_TYPE_SENDING);
				Log.d("Wrote " + msg.getValue() + " to " + msg.getDatapoint().getMainAddress());
				break;
			}
			// Any id outside the two cases also ends here and counts as sent.
			queueInboud(new NetworkMessage(NetworkMessage.MESSAGE_SENT));
			return true;
		} catch (KNXTimeoutException e) {
			Log.e("KNX Time out: " + e.getMessage());
			queueInboud(new NetworkMessage(NetworkMessage.CONNECTION_TIMED_OUT));
		} catch (KNXFormatException e) {
			// Format errors queue no message; the method just returns false.
			Log.e("KNX Format error: " + e.getMessage());
		}
		catch (KNXLinkClosedException e) {
			Log.e("KNX link closed.");
			queueInboud(new NetworkMessage(NetworkMessage.LINK_CLOSED));
		}
		catch (KNXException e) {
			e.printStackTrace();
			Log.e("Could not send KNX message.");
			queueInboud(new NetworkMessage(NetworkMessage.LINK_CLOSED));
		}
		return false;
	}
	
	@Override
	public boolean postMessageNonQueued(NetworkMessage msg) {
		// Sends on the caller's thread, bypassing the outbound queue.
		return sendMessage(msg);
	}
	
	private void dispatchConnectionStatus() {
		if(connecting)
			queueInboud(new NetworkMessage(NetworkMessage.STATUS_CONNECTING));
		else if(isConnected())
			queueInboud(new NetworkMessage(NetworkMessage.STATUS_CONNECTED));
		else
			queueInboud(new NetworkMessage(NetworkMessage.STATUS_DISCONNECTED));
	}

	/**
	 * Wraps each Calimero process event in a NetworkMessage, keeping the event, so listeners such
	 * as StatusListener can read the address and data.
	 */
	public class Listener extends ProcessListenerEx {
		@Override
		public void groupWrite(final ProcessEvent e) {
			queueInboud(new NetworkMessage(NetworkMessage.KNX_IP_GRP_WRT, e));
		}

		public void detached(final DetachEvent e) {
		}

		@Override
		public void groupReadRequest(final ProcessEvent e) {
			queueInboud(new NetworkMessage(NetworkMessage.KNX_IP_GRP_REQ, e));
		}

		@Override
		public void groupReadResponse(final ProcessEvent e) {
			queueInboud(new NetworkMessage(NetworkMessage.KNX_IP_GRP_RESP, e));
		}
	}

	/**
	 * Frame events are ignored because group traffic already arrives through Listener; only link
	 * closure is acted on.
	 */
	private final class NLListener implements NetworkLinkListener {
		
		@Override
		public void confirmation(final FrameEvent e) { }
		
		@Override
		public void indication(final FrameEvent e) { }

		@Override
		public void linkClosed(final CloseEvent e) {
			Log.e("Link closed");
			doClose();
		}
	}

	/**
	 * Rebuilds the connection with the current settings by closing and reopening.
	 */
	@Override
	public void onSettingsChanged() {
		Log.e("onSettingsChanged()");
		close();
		open();
	}
	
	public void initialize() {
	
	}

	public KnxIPConnector() {
	}
	

	/**
	 * Synchronized so the testConnection probe and sendMessage reads never overlap on the link;
	 * lnk must be non-null, which both callers check first.
	 */
	private synchronized void readFromGroup(GroupAddress dest, Priority p)
		throws KNXTimeoutException, KNXInvalidResponseException,
		KNXLinkClosedException {
			lnk.sendRequestWait(dest, p, DataUnitBuilder.createCompactAPDU(GROUP_READ, null));
	}

}
