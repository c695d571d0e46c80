/*
 * A plain stand-in for a KNX/IP tunnelling gateway device, for the tests and the start runner;
 * it is not part of the app. It serves one KNXnet/IP tunnelling connection on a UDP control
 * endpoint (for example 127.0.0.2:3671), confirms the client's L_Data.req frames, keeps the last
 * value written to each group address and answers group reads with it, puts writes of other bus
 * devices on the tunnel, and answers KNXnet/IP search requests sent to 224.0.23.12:3671. Packets
 * are parsed and built with calimero-core's own classes.
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tuwien.auto.calimero.DataUnitBuilder;
import tuwien.auto.calimero.GroupAddress;
import tuwien.auto.calimero.IndividualAddress;
import tuwien.auto.calimero.Priority;
import tuwien.auto.calimero.cemi.CEMI;
import tuwien.auto.calimero.cemi.CEMIFactory;
import tuwien.auto.calimero.cemi.CEMILData;
import tuwien.auto.calimero.dptxlator.DPTXlator;
import tuwien.auto.calimero.exception.KNXException;
import tuwien.auto.calimero.exception.KNXFormatException;
import tuwien.auto.calimero.knxnetip.KNXnetIPTunnel;
import tuwien.auto.calimero.knxnetip.servicetype.ConnectRequest;
import tuwien.auto.calimero.knxnetip.servicetype.ConnectResponse;
import tuwien.auto.calimero.knxnetip.servicetype.ConnectionstateRequest;
import tuwien.auto.calimero.knxnetip.servicetype.ConnectionstateResponse;
import tuwien.auto.calimero.knxnetip.servicetype.DisconnectRequest;
import tuwien.auto.calimero.knxnetip.servicetype.DisconnectResponse;
import tuwien.auto.calimero.knxnetip.servicetype.ErrorCodes;
import tuwien.auto.calimero.knxnetip.servicetype.KNXnetIPHeader;
import tuwien.auto.calimero.knxnetip.servicetype.PacketHelper;
import tuwien.auto.calimero.knxnetip.servicetype.SearchRequest;
import tuwien.auto.calimero.knxnetip.servicetype.SearchResponse;
import tuwien.auto.calimero.knxnetip.servicetype.ServiceAck;
import tuwien.auto.calimero.knxnetip.servicetype.ServiceRequest;
import tuwien.auto.calimero.knxnetip.util.DeviceDIB;
import tuwien.auto.calimero.knxnetip.util.HPAI;
import tuwien.auto.calimero.knxnetip.util.ServiceFamiliesDIB;
import tuwien.auto.calimero.knxnetip.util.TunnelCRD;

public class KnxIpGateway {

	private static final String SEARCH_GROUP = "224.0.23.12";
	private static final int SEARCH_PORT = 3671;
	private static final int GROUP_READ = 0x00;
	private static final int GROUP_RESPONSE = 0x40;
	private static final int GROUP_WRITE = 0x80;
	/** The gateway's own address; bus traffic it puts on the tunnel comes from here. */
	private static final IndividualAddress DEVICE = new IndividualAddress(1, 1, 0);
	/** The address given to the tunnelling client. */
	private static final IndividualAddress TUNNEL = new IndividualAddress(1, 1, 255);

	private final DatagramSocket socket;
	private final MulticastSocket searchSocket;
	private final InetSocketAddress local;
	/** Frames to the client go out one at a time, each waiting for the client's ack. */
	private final ExecutorService outbox = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "KnxIpGateway outbox");
		t.setDaemon(true);
		return t;
	});

	/** Last group write per address, as its TPDU. */
	private final Map<GroupAddress, byte[]> values = new HashMap<>();
	/** Group writes from the client that awaitWrite has not taken yet, as TPDUs. */
	private final Map<GroupAddress, LinkedList<byte[]>> received = new HashMap<>();

	// the tunnelling connection: one at a time, a new CONNECT replaces it
	private InetSocketAddress clientCtrl;
	private InetSocketAddress clientData;
	private int channel;
	private int rcvSeq;
	private int sendSeq;
	private int ackedSeq;

	/** Starts listening on the control endpoint address:port and for searches on 224.0.23.12. */
	public KnxIpGateway(String address, int port) throws IOException {
		socket = new DatagramSocket(new InetSocketAddress(address, port));
		local = (InetSocketAddress) socket.getLocalSocketAddress();
		InetAddress group = InetAddress.getByName(SEARCH_GROUP);
		searchSocket = new MulticastSocket(new InetSocketAddress(group, SEARCH_PORT));
		NetworkInterface ni = NetworkInterface.getByInetAddress(local.getAddress());
		if (ni == null && local.getAddress().isLoopbackAddress())
			ni = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
		searchSocket.joinGroup(new InetSocketAddress(group, 0), ni);
		startReceiver(socket);
		startReceiver(searchSocket);
	}

	public synchronized boolean isConnected() {
		return clientData != null;
	}

	/**
	 * Takes the ASDU of the oldest group write from the client to the address that was not taken
	 * yet, waiting up to timeoutMs for one; null if none came.
	 */
	public synchronized byte[] awaitWrite(String groupAddress, long timeoutMs)
			throws KNXFormatException, InterruptedException {
		GroupAddress ga = new GroupAddress(groupAddress);
		long end = System.currentTimeMillis() + timeoutMs;
		LinkedList<byte[]> q;
		while ((q = received.get(ga)) == null || q.isEmpty()) {
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return null;
			wait(left);
		}
		return DataUnitBuilder.extractASDU(q.removeFirst());
	}

	/**
	 * Another bus device writes the translator's value to the address: the value is kept and an
	 * L_Data.ind GroupValue_Write goes to the connected client.
	 */
	public synchronized void sendGroupWrite(String groupAddress, DPTXlator value)
			throws KNXFormatException {
		GroupAddress ga = new GroupAddress(groupAddress);
		// values of up to 6 bits travel in the APCI byte, as calimero packs them
		byte[] tpdu = value.getTypeSize() == 0
				? DataUnitBuilder.createLengthOptimizedAPDU(GROUP_WRITE, value.getData())
				: DataUnitBuilder.createAPDU(GROUP_WRITE, value.getData());
		values.put(ga, tpdu);
		toClient(new CEMILData(CEMILData.MC_LDATA_IND, DEVICE, ga, tpdu, Priority.LOW));
	}

	/** Ends the connection with a DISCONNECT request and stops listening. */
	public void close() {
		synchronized (this) {
			if (clientCtrl != null)
				try {
					send(PacketHelper.toPacket(new DisconnectRequest(channel, new HPAI(HPAI.IPV4_UDP,
							local))), clientCtrl);
				} catch (IOException ignored) {
				}
			clientCtrl = clientData = null;
			notifyAll();
		}
		outbox.shutdownNow();
		socket.close();
		searchSocket.close();
	}

	private void startReceiver(final DatagramSocket s) {
		Thread t = new Thread(() -> {
			byte[] buf = new byte[512];
			while (!s.isClosed()) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					s.receive(p);
					handle(p);
				} catch (SocketException e) {
					return;
				} catch (IOException | KNXException | RuntimeException e) {
					System.err.println("KnxIpGateway: " + e);
				}
			}
		}, "KnxIpGateway " + s.getLocalSocketAddress());
		t.setDaemon(true);
		t.start();
	}

	private void handle(DatagramPacket p) throws IOException, KNXException {
		byte[] d = p.getData();
		KNXnetIPHeader h = new KNXnetIPHeader(d, 0);
		if (h.getTotalLength() > p.getLength())
			throw new KNXFormatException("packet shorter than its header says");
		int off = h.getStructLength();
		InetSocketAddress sender = (InetSocketAddress) p.getSocketAddress();
		switch (h.getServiceType()) {
		case KNXnetIPHeader.SEARCH_REQ:
			search(new SearchRequest(d, off), sender);
			break;
		case KNXnetIPHeader.CONNECT_REQ:
			connect(new ConnectRequest(d, off), sender);
			break;
		case KNXnetIPHeader.CONNECTIONSTATE_REQ:
			connectionState(new ConnectionstateRequest(d, off), sender);
			break;
		case KNXnetIPHeader.DISCONNECT_REQ:
			disconnect(new DisconnectRequest(d, off), sender);
			break;
		case KNXnetIPHeader.TUNNELING_REQ:
			tunnel(PacketHelper.getServiceRequest(h, d, off));
			break;
		case KNXnetIPHeader.TUNNELING_ACK:
			acked(new ServiceAck(KNXnetIPHeader.TUNNELING_ACK, d, off));
			break;
		default:
			// DISCONNECT_RES to our own request, and services a tunnelling gateway doesn't serve
		}
	}

	/** A client behind NAT sends 0.0.0.0:0 and is answered at the address it sent from. */
	private static InetSocketAddress endpoint(HPAI hpai, InetSocketAddress sender) {
		InetAddress a = hpai.getAddress();
		if (a == null || a.isAnyLocalAddress() || hpai.getPort() == 0)
			return sender;
		return new InetSocketAddress(a, hpai.getPort());
	}

	private void send(byte[] buf, InetSocketAddress to) throws IOException {
		socket.send(new DatagramPacket(buf, buf.length, to));
	}

	private void search(SearchRequest req, InetSocketAddress sender) throws IOException {
		DeviceDIB device = new DeviceDIB("KNX/IP gateway stand-in", 0, 0, DeviceDIB.MEDIUM_TP1,
				DEVICE, new byte[6], null, new byte[6]);
		ServiceFamiliesDIB families = new ServiceFamiliesDIB(
				new int[] { ServiceFamiliesDIB.CORE, ServiceFamiliesDIB.TUNNELING }, new int[] { 1, 1 });
		HPAI ctrl = new HPAI(HPAI.IPV4_UDP, local);
		send(PacketHelper.toPacket(new SearchResponse(ctrl, device, families)),
				endpoint(req.getEndpoint(), sender));
	}

	private synchronized void connect(ConnectRequest req, InetSocketAddress sender)
			throws IOException {
		InetSocketAddress ctrl = endpoint(req.getControlEndpoint(), sender);
		if (req.getCRI().getConnectionType() != KNXnetIPTunnel.TUNNEL_CONNECTION) {
			send(PacketHelper.toPacket(new ConnectResponse(ErrorCodes.CONNECTION_TYPE)), ctrl);
			return;
		}
		// Channel ids run from 1 to 255 and then wrap. A new CONNECT takes the next id and
		// replaces the current tunnel without telling its client, whereas a KNXnet/IP server whose
		// single tunnel is in use answers with the NO_MORE_CONNECTIONS error.
		channel = channel % 255 + 1;
		clientCtrl = ctrl;
		clientData = endpoint(req.getDataEndpoint(), sender);
		rcvSeq = sendSeq = 0;
		ackedSeq = -1;
		notifyAll();
		HPAI data = new HPAI(HPAI.IPV4_UDP, local);
		send(PacketHelper.toPacket(new ConnectResponse(channel, ErrorCodes.NO_ERROR, data,
				new TunnelCRD(TUNNEL))), ctrl);
	}

	private boolean isChannel(int id) {
		return clientData != null && id == channel;
	}

	private synchronized void connectionState(ConnectionstateRequest req, InetSocketAddress sender)
			throws IOException {
		// Only the channel id is checked. The stub never ends a tunnel for missing heartbeats,
		// while a KNXnet/IP server drops a connection after 120 seconds without a
		// CONNECTIONSTATE_REQ.
		int status = isChannel(req.getChannelID()) ? ErrorCodes.NO_ERROR : ErrorCodes.CONNECTION_ID;
		send(PacketHelper.toPacket(new ConnectionstateResponse(req.getChannelID(), status)),
				endpoint(req.getControlEndpoint(), sender));
	}

	private synchronized void disconnect(DisconnectRequest req, InetSocketAddress sender)
			throws IOException {
		int status = ErrorCodes.CONNECTION_ID;
		if (isChannel(req.getChannelID())) {
			clientCtrl = clientData = null;
			status = ErrorCodes.NO_ERROR;
			notifyAll();
		}
		send(PacketHelper.toPacket(new DisconnectResponse(req.getChannelID(), status)),
				endpoint(req.getEndpoint(), sender));
	}

	private synchronized void tunnel(ServiceRequest req) throws IOException, KNXFormatException {
		int seq = req.getSequenceNumber();
		if (!isChannel(req.getChannelID()) || (seq != rcvSeq && seq != ((rcvSeq - 1) & 0xFF)))
			return;
		send(PacketHelper.toPacket(new ServiceAck(KNXnetIPHeader.TUNNELING_ACK, channel, seq,
				ErrorCodes.NO_ERROR)), clientData);
		// a repeated request whose ack got lost is acked again but not handled again
		if (seq != rcvSeq)
			return;
		rcvSeq = (rcvSeq + 1) & 0xFF;
		CEMI cemi = req.getCEMI();
		if (!(cemi instanceof CEMILData) || cemi.getMessageCode() != CEMILData.MC_LDATA_REQ)
			return;
		CEMILData f = (CEMILData) cemi;
		// The confirmation copies the request and is always positive, since no bus lies behind the
		// stub. A real gateway marks the L_Data.con as failed when the frame could not be sent on
		// the bus.
		CEMILData con = (CEMILData) CEMIFactory.create(CEMILData.MC_LDATA_CON, f.getPayload(), f);
		if (f.getSource().getRawAddress() == 0)
			con = CEMIFactory.create(TUNNEL, null, con, false);
		toClient(con);
		if (f.getDestination() instanceof GroupAddress)
			group((GroupAddress) f.getDestination(), f.getPayload());
	}

	private void group(GroupAddress ga, byte[] tpdu) {
		int svc = DataUnitBuilder.getAPDUService(tpdu);
		if (svc == GROUP_WRITE) {
			values.put(ga, tpdu);
			received.computeIfAbsent(ga, k -> new LinkedList<>()).add(tpdu);
			notifyAll();
		} else if (svc == GROUP_READ && values.containsKey(ga)) {
			byte[] written = values.get(ga);
			byte[] asdu = DataUnitBuilder.extractASDU(written);
			// the response keeps the form of the write: compact (2 bytes) or the ASDU after the APCI
			byte[] res = written.length <= 2
					? DataUnitBuilder.createLengthOptimizedAPDU(GROUP_RESPONSE, asdu)
					: DataUnitBuilder.createAPDU(GROUP_RESPONSE, asdu);
			toClient(new CEMILData(CEMILData.MC_LDATA_IND, DEVICE, ga, res, Priority.LOW));
		}
	}

	private synchronized void acked(ServiceAck ack) {
		// The ack's status is not looked at, so an ack carrying an error code counts as success
		// here. Under KNXnet/IP tunnelling, an error status makes the sender repeat the request as
		// if no ack had come.
		if (isChannel(ack.getChannelID()) && ack.getSequenceNumber() == sendSeq) {
			ackedSeq = sendSeq;
			notifyAll();
		}
	}

	private void toClient(final CEMI frame) {
		if (clientData != null)
			outbox.execute(() -> deliver(frame));
	}

	/**
	 * Sends the frame with the next send sequence number, once more if no ack comes within a second;
	 * with still no ack the client is taken as gone and the connection is dropped.
	 */
	private synchronized void deliver(CEMI frame) {
		int ch = channel;
		if (clientData == null)
			return;
		try {
			for (int attempt = 0; attempt < 2; attempt++) {
				send(PacketHelper.toPacket(new ServiceRequest(KNXnetIPHeader.TUNNELING_REQ, ch,
						sendSeq, frame)), clientData);
				long end = System.currentTimeMillis() + 1000;
				while (ackedSeq != sendSeq && isChannel(ch) && System.currentTimeMillis() < end)
					wait(Math.max(1, end - System.currentTimeMillis()));
				if (!isChannel(ch))
					return;
				if (ackedSeq == sendSeq) {
					sendSeq = (sendSeq + 1) & 0xFF;
					return;
				}
			}
		} catch (IOException | InterruptedException e) {
			return;
		}
		// After both attempts fail, the connection is only forgotten and no DISCONNECT_REQ goes to
		// the client. KNXnet/IP tunnelling has the sender end the connection with a DISCONNECT_REQ
		// to the client's control endpoint.
		clientCtrl = clientData = null;
	}
}
