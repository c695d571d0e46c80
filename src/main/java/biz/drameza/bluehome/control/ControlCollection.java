/*
 * Keeps a lazily loaded, process-wide list of controls read from the config XML, with Spacer
 * entries excluded, and offers comparators to order it. Some queries, such as by type, datapoint
 * usage and count, read the XML afresh on every call instead of using the cached list.
 * updateControl merges edits into the cached list by uid equality, and clear forces the next read
 * to reload from XML. JSON import and export go through Control's shared Gson builder.
 */
package biz.drameza.bluehome.control;

import biz.drameza.bluehome.config.Config;
import biz.drameza.bluehome.datapoint.DatapointDescriptor;
import biz.drameza.bluehome.datapoint.JKnxDatapoint;
import biz.drameza.bluehome.exception.JKnxXmlException;
import biz.drameza.log.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ControlCollection {

	/**
	 * Orders controls by creation time, oldest first.
	 */
	public static class ControlTimeComparator implements Comparator<Control> {

		@Override
		public int compare(Control lhs, Control rhs) {
			return lhs.getTimeCreated().compareTo(rhs.getTimeCreated());
		}

	}

	/**
	 * Groups by type and then by label, ignoring case: Scene "Zoo" becomes "scenezoo" and Switch
	 * "Hall" becomes "switchhall", so the Scene comes first.
	 */
	public static class ControlNameComparator implements Comparator<Control> {

		@Override
		public int compare(Control lhs, Control rhs) {
			return (lhs.getTypeName() + lhs.getLabel()).toLowerCase()
					.compareTo((rhs.getTypeName() + rhs.getLabel()).toLowerCase());
		}

	}

	/**
	 * Null until the first read and again after clear.
	 */
	@Expose
	@SerializedName("controls")
	private static ArrayList<Control> controls;

	/**
	 * Sorts the shared cached list in place and returns that same list, so callers see each
	 * other's sort order and changes.
	 */
	public static List<Control> getControls(Comparator<Control> c) {
		if (controls == null)
			controls = readControls();
		if (c != null)
			Collections.sort(controls, c);
		return controls;
	}

	/**
	 * Builds a new list from XML on each call, outside the cache. Unlike the cached list, it
	 * includes Spacer when that type is asked for.
	 */
	public static List<Control> getControls(String type, Comparator<Control> c) {
		XPath xPath = XPathFactory.newInstance().newXPath();
		String expr = "/bluehome/controls/" + Control.TAG + "[@type='__type__']";
		expr = expr.replace("__type__", type);
		NodeList controlNodes;
        ArrayList<Control> result = new ArrayList<Control>();
		try {
			controlNodes = (NodeList) xPath.evaluate(expr,
					Config.getConfigDocument(), XPathConstants.NODESET);
	        for (int i = 0; i < controlNodes.getLength(); i++) {
	            Node node = controlNodes.item(i);
	            try {
	                result.add(Control.load(node));
	            } catch (XPathExpressionException e) {
	                e.printStackTrace();
	            } catch (JKnxXmlException e) {
	                Log.e(e.getMessage() + "[" + e.getBadItem() + "]");
	            }
	        }
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
        if (c != null) Collections.sort(result, c);
		return result;
	}

	/**
	 * Counts every control element, Spacers included; returns -1 if the query fails.
	 */
	public static int getControlCount() {
		XPath xPath = XPathFactory.newInstance().newXPath();
		try {
			return ((NodeList)xPath.evaluate("/bluehome/controls/" + Control.TAG, Config.getConfigDocument(), XPathConstants.NODESET)).getLength();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		return -1;
	}

	// Clears the control collection and rereads again on first get
	public static void clear() {
		controls = null;
	}

	/**
	 * Because equality is by UID, an edited copy replaces the older instance. Without a
	 * comparator, it ends up last in the list.
	 */
	public static void updateControl(Control c, Comparator<Control> cmp) {
		if (controls == null) controls = readControls();
		if (controls.contains(c)) controls.remove(c);
		controls.add(c);
		if (cmp != null) Collections.sort(controls, cmp);
		Log.i("Control " + c.getLabel() + " replaced in collection");
	}

	/**
	 * Loads every control from XML, skips Spacers and treats the rest as BasicControl. A control
	 * that cannot be cast, or fails in some other way, is logged and skipped. The same datapoint
	 * UID appears once for each control that uses it, since nothing removes duplicates.
	 */
	public static List<String> getUsedDatapointUIDs() {
		ArrayList<String> result = new ArrayList<String>();
		XPath xPath = XPathFactory.newInstance().newXPath();
		try {
		NodeList controlNodes = (NodeList) xPath.evaluate("/bluehome/controls/" + Control.TAG, Config.getConfigDocument(),
				XPathConstants.NODESET);
        for (int i = 0; i < controlNodes.getLength(); i++) {
            Node node = controlNodes.item(i);
            try {
    			Control d = Control.load(node);
    			if (d.getTypeName().equalsIgnoreCase("Spacer"))
    				continue;
    			for (DatapointDescriptor dpd : ((BasicControl)d).dpts.values()) {
    				JKnxDatapoint jkd = dpd.getDatapoint();
    				if (jkd != null) result.add(jkd.getUID().toString());
    			}
            } catch (XPathExpressionException e) {
                e.printStackTrace();
            } catch (JKnxXmlException e) {
            	Log.e(e.getMessage() + "[" + e.getBadItem() + "]");
    		} catch (Exception e2) {
    			Log.e("Unknown error getting used datapoints. Probably a Control that does extend BasicControl: " + e2.getMessage());
    		}
        }

		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Loads the cache first if needed, then writes the whole list to the given appendable.
	 */
	public static void serializeToJson(Appendable a) {
		Control.getGsonBuiler().create().toJson(getControls(null), ArrayList.class, a);
		Log.i("Wrote ControlCollection to provided stream");
	}

	/**
	 * The TypeToken makes each element go through ControlGsonAdapter. Gson returns null for empty
	 * input, and sorting is skipped in that case.
	 */
	public static ArrayList<Control> getControlsFromJSON(Reader reader,
			Comparator<Control> c) {
		ArrayList<Control> result = Control.getGsonBuiler().create().fromJson(reader,
				new TypeToken<ArrayList<Control>>() {}.getType());
		if (c != null && result != null) Collections.sort(result, c);
		return result;
	}

	/**
	 * A node that raises an XPath or config exception is logged and skipped, so one bad entry does
	 * not drop the rest.
	 */
	private static ArrayList<Control> readControls() {
		ArrayList<Control> result = new ArrayList<Control>();
		XPath xPath = XPathFactory.newInstance().newXPath();
		NodeList controlNodes;
		try {
			controlNodes = (NodeList) xPath.evaluate("/bluehome/controls/" + Control.TAG, Config.getConfigDocument(),
					XPathConstants.NODESET);
	        for (int i = 0; i < controlNodes.getLength(); i++) {
	            Node node = controlNodes.item(i);
	            try {
	                Control d;
	                d = Control.load(node);
	                if (!d.getTypeName().equalsIgnoreCase("Spacer"))
						result.add(d);
	            } catch (XPathExpressionException e) {
	                e.printStackTrace();
	            } catch (JKnxXmlException e) {
	                Log.e(e.getMessage() + "[" + e.getBadItem() + "]");
	            }
	        }
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
        return result;
	}

}
