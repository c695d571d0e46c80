/*
 * Wraps one received KNX group event for display. It records the arrival time and source, and
 * holds the payload in a JKnxDatapoint for the destination address. The constructor fills in a
 * stored DPT and sending flag from the SQLite address table. Static tables, built once from the
 * DatapointTypes string resource, map list positions to short DPT ids in both directions, with
 * position 0 meaning unknown. They also map payload lengths to groups of DPT main numbers.
 * setDatapointTypeIndex stores the user's choice back in the table.
 */
package biz.drameza.bluehome.datapoint;

import android.text.format.Time;
import android.util.SparseArray;

import biz.drameza.MyApplication;
import biz.drameza.TwoWayHashMap;
import biz.drameza.Utils;
import biz.drameza.bluehome.R;
import biz.drameza.bluehome.db.DatapointDatabaseConnector;

import java.util.ArrayList;

import tuwien.auto.calimero.GroupAddress;
import tuwien.auto.calimero.IndividualAddress;
import tuwien.auto.calimero.process.ProcessEvent;

public class KNXMessage {

	/**
	 * Maps a list position to a short DPT id; position 0 is "#.###", and position i+1 holds the id
	 * of resource entry i.
	 */
	public static TwoWayHashMap<Integer, String> datapointTypes = new TwoWayHashMap<Integer, String>();

	public static String[] datapointArray;

	/**
	 * The four groups hold main DPT numbers for 1-, 2-, 3- and 4-byte payloads and are looked up
	 * by length through DPTMap.
	 */
	public static ArrayList<Integer> DPTGroup1Byte = new ArrayList<Integer>() {
		{
			add(1);
			add(2);
			add(3);
			add(5);
			add(6);
		}
	};
	public static ArrayList<Integer> DPTGroup2Byte = new ArrayList<Integer>() {
		{
			add(9);
			add(8);
			add(7);
		}
	};
	public static ArrayList<Integer> DPTGroup3Byte = new ArrayList<Integer>() {
		{
			add(11);
			add(10);
		}
	};
	public static ArrayList<Integer> DPTGroup4Byte = new ArrayList<Integer>() {
		{
			add(14);
			add(13);
			add(12);
		}
	};

	private static SparseArray<ArrayList<Integer>> DPTMap;
	
	static {
		// Runs at class load, so the application context must already exist. Entries are shifted
		// by one; for example, resource entry "1.001 Switch" at 0 becomes key 1 with id "1.001",
		// and datapointArray[1] keeps the full label.
		final String[] arr = MyApplication.getAppContext()
				.getResources()
				.getStringArray(R.array.DatapointTypes);
		datapointArray = new String[arr.length+1];
		datapointTypes.put(0, "#.###");
		datapointArray[0] = "#.### Unknown";
		for (int i=0;i<arr.length;i++) {
			final String s = KNXMessage.shortenDatapointType(arr[i]);
			datapointTypes.put(i+1, s);
			datapointArray[i+1] = arr[i]; 
		}
		
		DPTMap = new SparseArray<ArrayList<Integer>>();
		DPTMap.put(1, DPTGroup1Byte);
		DPTMap.put(2, DPTGroup2Byte);
		DPTMap.put(3, DPTGroup3Byte);
		DPTMap.put(4, DPTGroup4Byte);
	}

	private Time mTimestamp = new Time();

	private IndividualAddress mSource;

	private int sending = -1;

	private Integer mDatapointTypeIndex = null;

	private JKnxDatapoint mDatapoint;

	public KNXMessage(ProcessEvent event) {
		mTimestamp.setToNow();
		mSource = event.getSourceAddr();
		final GroupAddress ga = event.getDestination();
		mDatapoint = new JKnxDatapoint(ga);
		// The timestamp passed is 0; the arrival time lives only in mTimestamp.
		mDatapoint.updateValue(event.getASDU(), 0);
		DatapointDatabaseConnector db = new DatapointDatabaseConnector();
		final DatapointDatabaseConnector.AddressInfo addrInfo = db
				.getAddressInfo(ga.toString());
		if (addrInfo != null) {
			mDatapoint.setDPT(0, addrInfo.getDptId());
			sending = addrInfo.getSending();
			mDatapointTypeIndex = datapointTypes.getKey(mDatapoint.getDPT());
		}
		// A null index, as when the address has no database row, becomes 0, so getDatapointType
		// and knownDatapointType treat the type as unknown.
		mDatapointTypeIndex = mDatapointTypeIndex == null ? 0
				: mDatapointTypeIndex;
	}

	public byte[] getASDU() {
		return mDatapoint.getCurrentASDU();
	}

	public GroupAddress getDestination() {
		return mDatapoint.getMainAddress();
	}

	public IndividualAddress getSourceAddr() {
		return mSource;
	}

	public String getDatapointType() {
		// Derived from the list label at the current index, not from the datapoint's DPT.
		return shortenDatapointType(datapointArray[mDatapointTypeIndex]);
	}

	public boolean knownDatapointType() {
		return mDatapointTypeIndex != 0;
	}

	public void setDatapointTypeIndex(Integer index) {
		// Passing the current index does nothing, not even a database write. Index 0 clears the
		// DPT and deletes the row. Any other index stores the matching id with the sending value
		// read in the constructor, which is -1 if no row existed.
		if (index.equals(mDatapointTypeIndex))
			return;

		mDatapointTypeIndex = index;

		DatapointDatabaseConnector db = new DatapointDatabaseConnector();

		if (index == 0) {
			mDatapoint.setDPT(0, null);
			db.removeItem(mDatapoint.getMainAddress().toString());
		} else {
			mDatapoint.setDPT(0, datapointTypes.get(index));
			db.replaceAddress(mDatapoint.getMainAddress().toString(), mDatapoint.getDPT(),
					sending);
		}
	}

	public ArrayList<Integer> getDPTGroup() {
		// Returns null for payload lengths other than 1 to 4.
		return DPTMap.get(mDatapoint.getCurrentASDU().length);
	}

	public String getTimestamp() {
		return mTimestamp.format("%H:%M:%S");
	}

	public int getNumberValue() {
		// Only single-byte payloads give a number, read unsigned, so 0xFF gives 255; any other
		// length gives -1.
		final byte[] asdu = mDatapoint.getCurrentASDU();
		if (asdu.length == 1)
			return asdu[0] & 0xff;
		return -1;
	}

	public String getStringValue() {
		// Without a DPT the raw payload is shown as colon-separated hex.
		if (mDatapoint.getDPT()!=null)
			return mDatapoint.getValue();
		else
			return Utils.ByteToHex(mDatapoint.getCurrentASDU(), ":");
	}

	public static String shortenDatapointType(String str) {
		// Keeps the text before the first space, so "1.001 Switch" gives "1.001"; a string with no
		// space is returned whole.
		return str.split(" ", 2)[0];
	}
}
