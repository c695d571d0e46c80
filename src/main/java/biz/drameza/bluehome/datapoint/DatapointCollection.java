/*
 * Keeps KNX datapoints indexed by name and by status group address, so getListeners can find every
 * datapoint that listens on an address. getCollection lazily builds the shared instance from the
 * config XML, and reloadCollection always builds a new one. getTempCollection returns a separate
 * instance that starts empty and is never filled from config. add and remove keep both maps in
 * step, and serializeToJson writes all datapoints as a JSON array.
 */
package biz.drameza.bluehome.datapoint;

import biz.drameza.bluehome.config.Config;
import biz.drameza.bluehome.control.Control;
import biz.drameza.log.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;

import tuwien.auto.calimero.GroupAddress;
import tuwien.auto.calimero.exception.KNXFormatException;

public class DatapointCollection {
	
	/**
	 * Created on the first getCollection call and replaced on each reloadCollection call.
	 */
	private static DatapointCollection collection = null;
	private static DatapointCollection tempCollection = null;

	public static final String TAG_ALL = "datapoints";
	
	/**
	 * Lists keep datapoints in the order they were added; an address is removed once its list
	 * becomes empty.
	 */
	private Map<GroupAddress, ArrayList<JKnxDatapoint>> statusAddr2Datapoints = new HashMap<GroupAddress, ArrayList<JKnxDatapoint>>();

	private Map<String, JKnxDatapoint> name2Datapoint = new HashMap<String, JKnxDatapoint>();

	/**
	 * Both maps are replaced with synchronized maps with an initial capacity of 20.
	 */
	private DatapointCollection() {
		name2Datapoint = Collections.synchronizedMap(new HashMap<String, JKnxDatapoint>(20));
		statusAddr2Datapoints = Collections.synchronizedMap(new HashMap<GroupAddress, ArrayList<JKnxDatapoint>>(20));
	}

	public static DatapointCollection getCollection() {
		// Config is read only on the first call; later calls return the same instance.
		if (collection == null)
			DatapointCollection.loadCollection();
			
		return collection;
	}
	
	/** Reload the collection. */
	public static DatapointCollection reloadCollection() {
		// Builds a fresh instance; code holding the old reference keeps the old data.
		DatapointCollection.loadCollection();
		
		return collection;
	}
	

	public static DatapointCollection getTempCollection() {
		if ( tempCollection == null ) {
			tempCollection = new DatapointCollection();
		}
		
		return tempCollection;
	}

	/**
	 * Adds a new JKnxDatapoint to the collection.
	 * @param datapoint the datapoint to be added
	 */
	public void add(JKnxDatapoint datapoint) {
		if ( datapoint == null )
			return;
		
		// For a duplicate name the first datapoint wins, and the new one is not indexed under any
		// address.
		if (this.name2Datapoint.containsKey(datapoint.getName())) {
			Log.i("Datapoint " + datapoint.getName() + " already defined.");
			return;
		}

		this.name2Datapoint.put(datapoint.getName(), datapoint);

		// associate the datapoint with a group address
		for ( GroupAddress ga : (Collection<GroupAddress>) datapoint.getAddresses(true) ) {
		    
    		ArrayList<JKnxDatapoint> l = statusAddr2Datapoints.get(ga);
    		if (l == null)
    			l = new ArrayList<JKnxDatapoint>();
    
    		l.add(datapoint);
    		statusAddr2Datapoints.put(ga, l);
		}

	}
	
	public void remove(JKnxDatapoint datapoint) {

		// Lookup is by name; an unknown name is logged and ignored.
		if (!this.name2Datapoint.containsKey(datapoint.getName())) {
			Log.i("Datapoint " + datapoint.getName() + " not in collection.");
			return;
		}

		this.name2Datapoint.remove(datapoint.getName());

		// remove the datapoint from all GroupAddresses
		Iterator<GroupAddress> it = this.statusAddr2Datapoints.keySet().iterator();
		while ( it.hasNext() ) {
		    GroupAddress ga = it.next();
		    ArrayList<JKnxDatapoint> l = statusAddr2Datapoints.get(ga);
		    if ( l.contains(datapoint) )
		        l.remove(datapoint);
		    
		    if ( l.isEmpty() )
		        it.remove();
		}
		
		Log.i("Removed datapoint " + datapoint.getName());

	}


	public JKnxDatapoint getDatapoint(String name) {
		return this.name2Datapoint.get(name);
	}

	public boolean containsDatapoint(String name) {
		return this.name2Datapoint.containsKey(name);
	}


	/**
	 * Replaces both maps with new plain HashMaps instead of emptying the existing ones.
	 */
	public void clear() {
		this.statusAddr2Datapoints = new HashMap<GroupAddress, ArrayList<JKnxDatapoint>>();
		this.name2Datapoint = new HashMap<String, JKnxDatapoint>();
	}

	/**
	 * Clear all UpToDate flags of all datapoints.
	 */
	public void clearAllUpToDateFlags() {
		// Walks the name map, so each datapoint is visited once even if it is listed under several
		// addresses.
		Collection<JKnxDatapoint> dps = name2Datapoint.values();
		Iterator<JKnxDatapoint> i = dps.iterator();
		while(i.hasNext())
		{
			JKnxDatapoint dp = i.next();
			dp.clearUpToDateFlag();
		}
	}

	public ArrayList<JKnxDatapoint> getListeners(GroupAddress ga) {
		// Returns null when no datapoint listens on ga.
		return this.statusAddr2Datapoints.get(ga);
	}

	private static void loadCollection() {
		// The instance is assigned before parsing, so a failed parse leaves an empty collection.
		collection = new DatapointCollection();

		XPath xpath = XPathFactory.newInstance().newXPath(); 
		
		try {
			// Selects each datapoint element under /bluehome/datapoints in the config document.
			NodeList list = (NodeList) xpath.evaluate("/bluehome/datapoints/datapoint", Config.getConfigDocument(), XPathConstants.NODESET);
			// A KNXFormatException skips only the datapoint it comes from.
			for ( int i=0; i<list.getLength(); i++ ) {
				try {
					JKnxDatapoint entity = JKnxDatapoint.load(list.item(i));
					collection.add(entity);
				} catch (KNXFormatException e) {
					// A KNXFormatException drops only this datapoint, and loading continues with
					// the next.
					e.printStackTrace();
				}
			}
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
	
	}

    public void serializeToJson(Appendable output) {

        Gson gson = Control.getGsonBuiler().create();
        // The values are written as one ArrayList using the Gson builder shared with controls.
        gson.toJson(name2Datapoint.values(), ArrayList.class, output);

        Log.i("Wrote ControlCollection to provided stream");
    }

	

}
