/*
 * Models a KNX datapoint on top of Calimero's StateDP. It keeps the latest and previous raw ASDU
 * payloads, an optional status group address and a list of Control objects that are told of each
 * new value. It is rebuilt from an XML config node by load or from JSON by the Gson adapter.
 * saveNode writes it back into the config document and records its addresses and DPT in the SQLite
 * address table. When no main address is given, dummy() supplies 31/7/63 as the main address and
 * the datapoint becomes a status receiver, which sendValue never writes from. Incoming values
 * enter through updateValue, and outgoing writes and reads are posted as NetworkMessages to the
 * connector.
 */
package biz.drameza.bluehome.datapoint;

import android.widget.Toast;

import biz.drameza.MyApplication;
import biz.drameza.Utils;
import biz.drameza.bluehome.R;
import biz.drameza.bluehome.config.Config;
import biz.drameza.bluehome.control.Control;
import biz.drameza.bluehome.db.DatapointDatabaseConnector;
import biz.drameza.bluehome.network.ConnectorProvider;
import biz.drameza.bluehome.network.NetworkMessage;
import biz.drameza.log.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import tuwien.auto.calimero.GroupAddress;
import tuwien.auto.calimero.datapoint.StateDP;
import tuwien.auto.calimero.dptxlator.DPT;
import tuwien.auto.calimero.dptxlator.DPTXlator;
import tuwien.auto.calimero.dptxlator.TranslatorTypes;
import tuwien.auto.calimero.exception.KNXFormatException;
import tuwien.auto.calimero.exception.KNXIllegalArgumentException;

public class JKnxDatapoint extends StateDP implements Comparable<JKnxDatapoint> {
	public static final String VAL_DUMMY = "dummy";
	public static final String ATTR_MAINADDR = "main";
	public static final String ATTR_UID = "uid";
	private static final String ATTR_DPTID = "dptid";
	private static final String ATTR_ADDRESS = "address";
	private static final String ATTR_STATUS = "status";
	public static final String TAG_GROUPADDR = "ga";
	public static final String TAG = "datapoint";
	/**
	 * The string form of this UUID is also passed to StateDP as the name, so equals, compareTo,
	 * the saved "uid" attribute and the XPath lookup in saveNode all rely on it.
	 */
	protected UUID UID = null;
	/**
	 * Raw payload of the newest value; set by updateValue or setValue and decoded by
	 * getCurrentValue.
	 */
	private byte[] currASDU = null;
	/**
	 * Copy of the payload that currASDU held before the last updateValue; stays null until a
	 * second update arrives.
	 */
	private byte[] prevASDU = null;
	private long timestamp = 0;
	/**
	 * Set by updateValue and cleared only by clearUpToDateFlag, so callers can tell whether a
	 * fresh value arrived since they last cleared it.
	 */
	private boolean isUpToDate = false;
	private boolean isValueReader = false;
	private final List<Control> controls;

	/**
	 * True when the main address is the dummy address; sendValue then posts nothing, and saveNode
	 * and serialize write "dummy" instead of the main address.
	 */
	private boolean isStatusReceiver = false;
	
	/**
	 * Also held in the StateDP address list through setStatusAddress; saveNode and serialize mark
	 * the matching address with status "1".
	 */
	private GroupAddress statusAddress = null;

	// used for datapoints loaded from the file
	public JKnxDatapoint(UUID uid, String dptId) {
		// DUMMY!!!
		super(JKnxDatapoint.dummy(), uid.toString(), 0, dptId);
		this.UID = uid;
		// The super call always passes dummy() as main address, with main number 0 and the given
		// DPT, so this path is always a status receiver.
		isStatusReceiver = true;
		controls = new ArrayList<Control>();
	}

	public JKnxDatapoint(GroupAddress mainAddr, UUID uid) {
		super(mainAddr == null ? JKnxDatapoint.dummy() : mainAddr,
				uid.toString());
		this.UID = uid;
		// Without a DPT id, StateDP gets only the address and the name.
		isStatusReceiver = (mainAddr == null);
		controls = new ArrayList<Control>();
	}
	
	public JKnxDatapoint(GroupAddress mainAddr, UUID uid, String dptId) {
		// A null address gives the same status-receiver setup as the (UUID, String) constructor,
		// but with a caller-supplied UUID.
		super(mainAddr==null?JKnxDatapoint.dummy():mainAddr, uid.toString(), 0, dptId);
		this.UID = uid;
		isStatusReceiver = (mainAddr==null);
		controls = new ArrayList<Control>();
	}

	public JKnxDatapoint(GroupAddress mainAddr) {
		this(mainAddr, UUID.randomUUID());
	}

	public JKnxDatapoint(String dptId) {
		// The delegate sees a non-null address and sets isStatusReceiver to false, so the next
		// line must override it to true.
		this(dummy(), dptId);
		isStatusReceiver = true;
	}

	public JKnxDatapoint(GroupAddress mainAddr, String dptId) {
		this(mainAddr, UUID.randomUUID(), dptId);
	}

	/**
	 * Reads the uid, main and dptid attributes, then each child ga element; getNamedItem returns
	 * null for a missing attribute, so any absent attribute ends in a NullPointerException. For
	 * example, main="dummy" with a child ga address="1/2/3" status="1" gives a status receiver
	 * whose status address is 1/2/3.
	 */
	public static JKnxDatapoint load(Node node) throws KNXFormatException,
			XPathExpressionException {

		// ----------------------
		// DATAPOINT ATTRIBUTES
		// ----------------------

		String uid = node.getAttributes().getNamedItem(ATTR_UID).getNodeValue();
		String mainAddrStr = node.getAttributes()
				.getNamedItem(ATTR_MAINADDR).getNodeValue();
		String dptid = node.getAttributes()
				.getNamedItem(ATTR_DPTID).getNodeValue();

		// a new datapoint will be created
		JKnxDatapoint dp;

		// does the datapoint have a main address?
		if (mainAddrStr.equalsIgnoreCase(VAL_DUMMY))
			dp = new JKnxDatapoint(UUID.fromString(uid), dptid);
		else
			dp = new JKnxDatapoint(new GroupAddress(mainAddrStr),
					UUID.fromString(uid), dptid);

		// ----------------
		// DATAPOINT ELEMENTS
		// ----------------

		XPath xpath = XPathFactory.newInstance().newXPath();
		// The relative path selects only direct ga children of this datapoint node.
		NodeList gas = (NodeList) xpath.evaluate(TAG_GROUPADDR, node,
				XPathConstants.NODESET);

		for (int i = 0; i < gas.getLength(); i++) {
			Node addrNode = gas.item(i);
			String addrStr = addrNode.getAttributes().getNamedItem(ATTR_ADDRESS)
					.getNodeValue();
			String addrStatus = addrNode.getAttributes().getNamedItem(ATTR_STATUS)
					.getNodeValue();
			GroupAddress addr = new GroupAddress(addrStr);
			dp.addGroupAddress(addr);
			// Only the exact string "1" marks the status address; the address was already added on
			// the line above, and setStatusAddress adds it once more.
			if (addrStatus.equals("1"))
				dp.setStatusAddress(addr);
		}

		return dp;
	}
	
	public boolean isStatusReceiver() {
		return isStatusReceiver;
	};

	/**
	 * Parses the fixed address 31/7/63; null is returned only if that parse throws.
	 */
	public static GroupAddress dummy() {
		try {
			return new GroupAddress("31/7/63");
		} catch (KNXFormatException e) {
		}
		return null;
	}
	
	public void addControl(Control control) {
		// Removing an equal control first keeps one entry per control and moves a re-added control
		// to the end of the notification order.
		if (controls.contains(control))
			controls.remove(control);
		controls.add(control);
	}
	
	public void removeControl(Control control) {
		if (controls.contains(control))
			controls.remove(control);
	}
	
	public List<Control> getControls() {
		return controls;
	}

	public void addGroupAddress(GroupAddress addr) {
		// The true flag matches the getAddresses(true) calls in saveNode and serialize, which list
		// the addresses added here.
		this.add(addr, true);
	}

	public void setStatusAddress(GroupAddress addr) {
		statusAddress = addr;
		// setStatusAddress adds the address through StateDP, so any exception StateDP raises for
		// that address reaches the caller; checkAddresses and createDatapoint map
		// KNXIllegalArgumentException to the equal-to-main error.
		addGroupAddress(addr);
	}

	public GroupAddress getStatusAddress() {
		return statusAddress;
	}

	public UUID getUID() {
		return UID;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public boolean isUpToDate() {
		return isUpToDate;
	}

	public boolean isValueReader() {
		return isValueReader;
	}

	public void clearUpToDateFlag() {
		isUpToDate = false;
	}
	
	/**
	 * Encodes text through a Calimero translator chosen by main number and DPT and replaces
	 * currASDU. It leaves prevASDU, the timestamp and the up-to-date flag unchanged and notifies
	 * no controls. A translation error is only printed, and the old payload stays.
	 */
	public void setValue(String value) {
		try {
			final DPTXlator t = TranslatorTypes.createTranslator(getMainNumber(), getDPT());
			t.setValue(value);
			currASDU = t.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The old payload is copied to prevASDU before currASDU is replaced, so after updates A then B
	 * the previous value is A and the current value is B. Both buffers are cloned so later changes
	 * to the caller's array do not alter stored state, and a null data array throws. Controls are
	 * notified last so they read the new value.
	 */
	public void updateValue(byte[] data, long timestamp) {
		this.timestamp = timestamp;
		isUpToDate = true;
		if (currASDU != null)
			prevASDU = currASDU.clone();
		currASDU = data.clone();
		for (Control control:controls) {
			control.datapointUpdated(this);
			Log.i("Updated connected control");
		}
	}
	
	public void sendValue(String value) {
		sendValue(value, "");
	}
	public void sendValue(String value, String connName) {
		// Status receivers post nothing, and the call returns silently.
		if (!isStatusReceiver) {
			NetworkMessage msg = new NetworkMessage(
					NetworkMessage.KNX_IP_GRP_WRT, this, value, connName);
			ConnectorProvider.getConnector()
					.postMessage(msg);
		}
	}
	
	/**
	 * Unlike sendValue, reads are posted even for status receivers; this overload passes a null
	 * connection name, while sendValue(String) passes an empty one.
	 */
	public void readValue() {
		Log.d("DPT " + UID + " reading value");
		NetworkMessage msg = new NetworkMessage(
				NetworkMessage.KNX_IP_GRP_REQ, this, null, null);
		ConnectorProvider.getConnector()
				.postMessage(msg);
	}
	public void readValue(String connName) {
		Log.d("DPT " + UID + " reading value");
		NetworkMessage msg = new NetworkMessage(
				NetworkMessage.KNX_IP_GRP_REQ, this, null, connName);
		ConnectorProvider.getConnector()
				.postMessage(msg);
	}

	public byte[] getCurrentASDU() {
		return currASDU;
	}

	@SuppressWarnings("unchecked")
	public void saveNode() {

		// SQLite interface for address-dpt information
		DatapointDatabaseConnector db = new DatapointDatabaseConnector();

		// create datapoint element

		Element datapoint = Config.getConfigDocument().createElement(TAG);
           
		if (isStatusReceiver()) {
			datapoint.setAttribute(ATTR_MAINADDR, VAL_DUMMY);
		}
		else {
			datapoint.setAttribute(ATTR_MAINADDR, getMainAddress().toString());
		}
		datapoint.setAttribute(ATTR_UID, this.getName());
		datapoint.setAttribute(ATTR_DPTID, this.getDPT());
		if (!isStatusReceiver())
			db.replaceAddress(getMainAddress().toString(), getDPT(), 0);

		// each private address will also be added to the sqlite db
		Collection<GroupAddress> addrs = (Collection<GroupAddress>) getAddresses(true);
		// Iteration holds the collection's monitor for the whole loop.
		synchronized (addrs) {
			Iterator<GroupAddress> it = addrs.iterator();

			while (it.hasNext()) {
				GroupAddress groupaddr = it.next();
				Element gaElement = Config.getConfigDocument().createElement(
						TAG_GROUPADDR);
				gaElement.setAttribute(ATTR_ADDRESS, groupaddr.toString());
				if (groupaddr.equals(statusAddress))
					gaElement.setAttribute(ATTR_STATUS, "1");
				else
					gaElement.setAttribute(ATTR_STATUS, "0");
				datapoint.appendChild(gaElement);
				db.replaceAddress(groupaddr.toString(), getDPT(), 1);
			}
		}

		try {
			Node datapointsNode = (Node) XPathFactory.newInstance().newXPath()
					.evaluate("/bluehome/datapoints",
							Config.getConfigDocument(), XPathConstants.NODE);
			// Finds an existing entry by matching its uid attribute against getName(), which is
			// the UUID string.
			Node dpNode = (Node) XPathFactory
					.newInstance()
					.newXPath()
					.evaluate(
							TAG + "[@"+ATTR_UID+"='" + getName()
									+ "']", datapointsNode, XPathConstants.NODE);
			if (dpNode == null)
				datapointsNode.appendChild(datapoint);
			else {
				datapointsNode.replaceChild(datapoint, dpNode);
			}
			Config.saveConfig();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		} catch (DOMException e) {
			Log.e("DOMException, dom code: " + e.code);
		}
	}
	
	public String getValue(byte[] data) {
		// A null payload gives null, while a payload the translator rejects gives the text
		// "Invalid value" after logging it in hex.
		if (data==null)
			return null;
		try {
			final DPTXlator t = TranslatorTypes.createTranslator(getMainNumber(), getDPT());
			t.setData(data);
			return t.getValue();
		} catch (Exception e) {
			Log.e("Could not translate " + Utils.ByteToHex(data, ":") + " to " + getDPT());
			e.printStackTrace();
		}
		return "Invalid value";
	}
	
	public String getValue() {
		return getCurrentValue();
	}
	
	public String getCurrentValue() {
		return this.getValue(currASDU);
	}
	
	public String getPrevValue() {
		return this.getValue(prevASDU);
	}

	/**
	 * Returns false when both fields are empty. With status false the main address is required;
	 * with status true an empty main falls back to dummy(). With dpt false the status address is
	 * required; with dpt true an empty status returns true. For example, main "1/2/3", an empty
	 * status and dpt false shows the status-empty toast and returns false. Toasts appear only when
	 * showToast is set.
	 */
	public static boolean checkAddresses(String mainAddr, String statusAddr, boolean status, boolean dpt, boolean showToast) {
		mainAddr = mainAddr.trim();
		statusAddr = statusAddr.trim();
		if (mainAddr.equalsIgnoreCase("") && statusAddr.equalsIgnoreCase(""))
			return false;
		
		JKnxDatapoint testDP=null;

		try {
			if (!status) {
				if (mainAddr.equalsIgnoreCase("")) {
					if (showToast) {
						Toast.makeText(MyApplication.getAppContext(), R.string.main_should_not_be_empty, Toast.LENGTH_SHORT).show();
					}
					return false;
				}
				// A test datapoint is built so the addresses are parsed and checked by the same
				// code real datapoints use.
				testDP = new JKnxDatapoint(new GroupAddress(mainAddr));
			}
			else {
				if (mainAddr.equalsIgnoreCase(""))
					testDP = new JKnxDatapoint(dummy());
				else
					testDP = new JKnxDatapoint(new GroupAddress(mainAddr));
			}
		} catch (KNXFormatException e) {
			if (showToast) {
				Toast.makeText(MyApplication.getAppContext(), R.string.main_address_is_malformed, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		
		try {
			if (!dpt) {
				if (statusAddr.equalsIgnoreCase("")) {
					if (showToast) {
						Toast.makeText(MyApplication.getAppContext(), R.string.status_should_not_be_empty, Toast.LENGTH_SHORT).show();
					}
					return false;
				}
				// A KNXIllegalArgumentException thrown here is reported as the status address
				// needing to differ from the main address.
				testDP.setStatusAddress(new GroupAddress(statusAddr));
			}
			else {
				if (statusAddr.equalsIgnoreCase(""))
					return true;
				testDP.setStatusAddress(new GroupAddress(statusAddr));
			}

		} catch (KNXFormatException e) {
			if (showToast) {
				Toast.makeText(MyApplication.getAppContext(), R.string.status_address_is_malformed, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		catch (KNXIllegalArgumentException e) {
			if (showToast) {
				Toast.makeText(MyApplication.getAppContext(), R.string.status_address_should_be_different_from_main_address, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		return true;
	}

	/**
	 * Same rules as checkAddresses, but it reports failures as a typed exception and returns the
	 * datapoint. With dpt set and an empty status address, the datapoint is returned with no
	 * status address.
	 */
	public static JKnxDatapoint createDatapoint(String mainAddr, String statusAddr, DPT dataType, boolean status, boolean dpt) throws DatapointCreationException {
		mainAddr = mainAddr.trim();
		statusAddr = statusAddr.trim();
		String dptId = dataType.getID();
		JKnxDatapoint testDP;
		try {
			if (!status) {
				if (mainAddr.equalsIgnoreCase(""))
					throw new DatapointCreationException(
                            creationError.MAIN_EMPTY);
				testDP = new JKnxDatapoint(new GroupAddress(mainAddr), dptId);
			}
			else {
				// An empty main here yields a dummy-address status receiver carrying the DPT id.
				if (mainAddr.equalsIgnoreCase(""))
					testDP = new JKnxDatapoint(dptId);
				else
					testDP = new JKnxDatapoint(new GroupAddress(mainAddr), dptId);
			}
		} catch (KNXFormatException e) {
			throw new DatapointCreationException(
                    creationError.MAIN_MALFORMED);
		}

		try {
			if (!dpt) {
				if (statusAddr.equalsIgnoreCase("")) {
					throw new DatapointCreationException(
                            creationError.STATUS_EMPTY);
				}
				testDP.setStatusAddress(new GroupAddress(statusAddr));
			}
			else {
				if (statusAddr.equalsIgnoreCase(""))
					return testDP;
				testDP.setStatusAddress(new GroupAddress(statusAddr));
			}

		} catch (KNXFormatException e) {
			throw new DatapointCreationException(
                    creationError.STATUS_MALFORMED);
		}
		catch (KNXIllegalArgumentException e) {
			throw new DatapointCreationException(
                    creationError.EQUAL);
		}
		return testDP;
	}

	/**
	 * Carries one creationError value; getStringId maps each value to the same string resource
	 * that checkAddresses shows as a toast.
	 */
	public static class DatapointCreationException extends Exception {

		private static final long serialVersionUID = 1415031510476232467L;
		private creationError type;

		public DatapointCreationException(creationError type) {
			super();
			this.type = type;
		}

		public creationError getType() {
			return type;
		}

		/**
		 * All five enum values have a case, so -1 is returned only if a new value is added without
		 * a case.
		 */
		public int getStringId() {
			int strId = -1;
			switch (type) {
			case MAIN_MALFORMED:
				strId = R.string.main_address_is_malformed;
                break;
			case STATUS_MALFORMED:
				strId = R.string.status_address_is_malformed;
                break;
			case MAIN_EMPTY:
				strId = R.string.main_should_not_be_empty;
                break;
			case STATUS_EMPTY:
				strId = R.string.status_should_not_be_empty;
                break;
			case EQUAL:
				strId = R.string.status_address_should_be_different_from_main_address;
                break;
			}
			return strId;
		}
	}

	public enum creationError {
		MAIN_EMPTY, STATUS_EMPTY, MAIN_MALFORMED, STATUS_MALFORMED, EQUAL
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (o instanceof JKnxDatapoint) {
			JKnxDatapoint jKnxDatapoint = (JKnxDatapoint) o;
			if (jKnxDatapoint.getName().equals(this.getName()))
				return true;
		}
		return false;
	}

	/**
	 * Uses the same layout as the XML form: main, uid and dptid properties plus a ga array of
	 * objects holding address and status "0" or "1".
	 */
	public static class JKnxDatapointGsonAdapter implements  JsonSerializer<JKnxDatapoint>,  JsonDeserializer<JKnxDatapoint> {

		@Override
		@SuppressWarnings("unchecked")
		public JsonElement serialize(JKnxDatapoint jKnxDatapoint, Type type,
				JsonSerializationContext context) {

			JsonObject jsonObject = new JsonObject();
			if (jKnxDatapoint.isStatusReceiver()) {
				jsonObject.addProperty(ATTR_MAINADDR, VAL_DUMMY);
			}
			else {
				jsonObject.addProperty(ATTR_MAINADDR, jKnxDatapoint.getMainAddress().toString());
			}
			jsonObject.addProperty(ATTR_UID, jKnxDatapoint.getName());
			jsonObject.addProperty(ATTR_DPTID, jKnxDatapoint.getDPT());

			JsonArray addrArray = new JsonArray();
			Collection<GroupAddress> addrs = (Collection<GroupAddress>) jKnxDatapoint.getAddresses(true);
			synchronized (addrs) {
				Iterator<GroupAddress> it = addrs.iterator();
				while (it.hasNext()) {
					GroupAddress groupaddr = it.next();
					JsonObject addrObj = new JsonObject();
					addrObj.addProperty(ATTR_ADDRESS, groupaddr.toString());
					if (groupaddr.equals(jKnxDatapoint.statusAddress))
						addrObj.addProperty(ATTR_STATUS, "1");
					else
						addrObj.addProperty(ATTR_STATUS, "0");
					addrArray.add(addrObj);
					}
			}
			jsonObject.add(TAG_GROUPADDR, addrArray);
			return jsonObject;
		}

		@Override
		public JKnxDatapoint deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
			JsonObject jsonObject = jsonElement.getAsJsonObject();
			String uid = jsonObject.get(ATTR_UID).getAsString();
			String mainAddrStr = jsonObject.get(ATTR_MAINADDR).getAsString();
			String dptid = jsonObject.get(ATTR_DPTID).getAsString();
			JKnxDatapoint dp;

			// does the datapoint have a main address?
			if (mainAddrStr.equalsIgnoreCase(VAL_DUMMY))
				dp = new JKnxDatapoint(UUID.fromString(uid), dptid);
			else {
				try {
					dp = new JKnxDatapoint(new GroupAddress(mainAddrStr),
							UUID.fromString(uid), dptid);
				} catch (KNXFormatException e) {
					Log.e(JKnxDatapoint.TAG, "Error creating group address: " + mainAddrStr);
					return null;
				}
			}

			JsonArray addrArray = jsonObject.get(TAG_GROUPADDR).getAsJsonArray();
			for (JsonElement addrElement:addrArray) {
				JsonObject addrObject = addrElement.getAsJsonObject();
				String addrStr = addrObject.get(ATTR_ADDRESS).getAsString();
				String addrStatus = addrObject.get(ATTR_STATUS).getAsString();
				try {
					GroupAddress addr = new GroupAddress(addrStr);
					dp.addGroupAddress(addr);
					if (addrStatus.equals("1"))
						dp.setStatusAddress(addr);
				} catch (KNXFormatException e) {
					Log.e(JKnxDatapoint.TAG, "Error creating status address: " + addrStr);
				}
			}
			return dp;
		}
	}

	@Override
	public int compareTo(JKnxDatapoint another) {
		return another.getName().compareTo(this.getName());
	}
}
