/*
 * Defines the base type for every home-automation control: common identity (a UUID plus a label),
 * XML persistence into the shared config document, and JSON conversion through Gson. A registry
 * maps each control's type name to its class name, so that both XML loading and JSON
 * deserialization can build the right concrete subclass by reflection. Loading makes the subclass
 * instance, fills the uid, label and timestamp attributes, then hands the node to the subclass's
 * doLoad. Saving goes the other way: it writes those attributes, lets doSave add subclass content,
 * and then replaces or appends the element under /bluehome/controls.
 */
package biz.drameza.bluehome.control;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import biz.drameza.MyApplication;
import biz.drameza.bluehome.automaton.ActionSet;
import biz.drameza.bluehome.config.Config;
import biz.drameza.bluehome.datapoint.JKnxDatapoint;
import biz.drameza.bluehome.exception.JKnxXmlException;
import biz.drameza.log.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import tuwien.auto.calimero.dptxlator.DPTXlator;

public abstract class Control implements Comparable<Control> {

	protected static final String ATTR_LABEL = "label";
	protected static final String ATTR_TIMESTAMP = "timestamp";
	protected static final String ATTR_UID = "uid";
	protected static final String ATTR_TYPE = "type";

	public static final String TAG_ALL = "controls";
	public static final String TAG = "control";
	public static final String JSON = "controljson";

	@Expose
	@SerializedName("label")
	protected String label = "";

	@Expose
	@SerializedName("uid")
	protected UUID mUID = null;

	protected Date timeCreated;

	/**
	 * The view currently bound through setView; clearView drops the reference again.
	 */
	protected View activeView = null;

	/**
	 * One formatter is shared by saveNode and load, so timestamps round-trip through XML at
	 * whole-second precision and lose their milliseconds.
	 */
	public static final SimpleDateFormat sdf = new SimpleDateFormat(
			"dd-MM-yyyy HH:mm:ss");

	public abstract String getTypeName();

	public abstract int getIcon();

	public abstract int getPageLayout();

	public abstract int getFloorLayout();

	public abstract void onDeviceCreated();

	public abstract void addPreferences(PreferenceScreen root, Context ctx);

	public abstract void executeAction(int action, String valueIfAny);

	public abstract void detachDatapoints();

	public abstract ActionSet generateActionSet(Context ctx);

	public abstract BasicControl.NewControlFragment getNewControlFragment(String deviceJson,
			OnControlEditedListener onControlEditedListener);

	public abstract String getLogLabel();

	public abstract void prepareView(View v);

	public abstract void updateView();

	public abstract DPTXlator getMainDPTXlator();

	public abstract void datapointUpdated(JKnxDatapoint dp);

	public abstract void doLoad(Node node) throws XPathExpressionException;

	protected abstract void doSave(Element parent);

	public abstract Intent newIntent(Context ctx);

	/**
	 * Builds the registry lazily on first call and keeps it in registration order, because the map
	 * is a LinkedHashMap; the keys are each class's own getTypeName() and the values are class
	 * names.
	 */
	public static Map<String, String> getTypes() {
		if (types == null) {
			types = new LinkedHashMap<String, String>(15);
			registerControl("biz.drameza.bluehome.control.Switch");
			registerControl("biz.drameza.bluehome.control.DimmerAbsolute");
			registerControl("biz.drameza.bluehome.control.DimmerRelative");
			registerControl("biz.drameza.bluehome.control.Scene");
			registerControl("biz.drameza.bluehome.control.Blinds");
			registerControl("biz.drameza.bluehome.control.BlindsAbsolute");
			registerControl("biz.drameza.bluehome.control.Thermometer");
			registerControl("biz.drameza.bluehome.control.HeatingControl");
			registerControl("biz.drameza.bluehome.control.Spacer");
			registerControl("biz.drameza.bluehome.control.GenericSensor");
			registerControl("biz.drameza.bluehome.control.Clock");
			registerControl("biz.drameza.bluehome.control.TaskControl");
		}
		return types;
	}

	/**
	 * Requires types to be non-null already, which getTypes ensures before calling it. Each class
	 * is instantiated once just to ask for its type name. A class that fails to load or
	 * instantiate is printed and left out of the registry.
	 */
	public static void registerControl(String typeClassName) {
		try {
			Control c = (Control) Class.forName(typeClassName).newInstance();
			Control.types.put(c.getTypeName(), typeClassName);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static LinkedHashMap<String, String> types = null;

	public static interface OnControlEditedListener {
		public void onControlEdited(Control editedControl);
	}

	/**
	 * Returns one fresh instance of each registered type except Spacer and TaskControl. An
	 * exception stops the loop, and whatever was gathered up to that point is returned.
	 */
	public static List<Control> getTypeList() {
		List<Control> res = new ArrayList<Control>();
		try {
			for (String s : getTypes().values()) {
				if (!s.equalsIgnoreCase("biz.drameza.bluehome.control.Spacer")
						&& !s.equalsIgnoreCase("biz.drameza.bluehome.control.TaskControl"))
					res.add((Control) Class.forName(s).newInstance());
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * The uid must be a valid UUID string; the creation time is the moment of construction.
	 */
	public Control(String uid, String label) {
		this.label = label;
		mUID = UUID.fromString(uid);
		timeCreated = new Date();
	}

	/**
	 * Uses the label "control" and a random UUID.
	 */
	public Control() {
		this("control");
	}

	/**
	 * Resolves the label from a string resource through the application context.
	 */
	public Control(int nameres) {
		this(MyApplication.getAppContext().getString(nameres));
	}

	public Control(String label) {
		this(UUID.randomUUID().toString(), label);
	}

	public String getLabel() {
		return this.label;
	}

	public void addContextMenuItems(ContextMenu menu) {
		// NOOP
	}

	public UUID getUID() {
		return mUID;
	}

	/**
	 * This UUID string is what saveNode writes as the uid attribute, and what the XPath lookups
	 * match on.
	 */
	public String getName() {
		return mUID.toString();
	}

	public Date getTimeCreated() {
		return timeCreated;
	}

	public String getTimeCreatedString() {
		return sdf.format(timeCreated);
	}

	public void setView(View v) {
		this.activeView = v;
	}

	public View getView() {
		return this.activeView;
	}

	public void clearView() {
		this.activeView = null;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Selects the control element under /bluehome/controls whose uid attribute equals controlUID.
	 * If none is found, the node is null and the result is null.
	 */
	public static Control load(String controlUID) throws XPathExpressionException,
			JKnxXmlException {
		XPath xPath = XPathFactory.newInstance().newXPath();
		String query = "/bluehome/controls/" + Control.TAG + "[@"
				+ Control.ATTR_UID + "='" + controlUID + "']";
		Node controlNode = ((Node) xPath.evaluate(query, Config.getConfigDocument(),
				XPathConstants.NODE));
		return load(controlNode);
	}

	public static Control load(Node node) throws JKnxXmlException,
			XPathExpressionException {
		Control res = null;
		if (node == null) {
			return null;
		}
		// The type attribute picks the class through the registry; an unknown type raises
		// JKnxXmlException carrying the label.
		String devTypeName = node.getAttributes().getNamedItem(Control.ATTR_TYPE).getNodeValue();
		String label = node.getAttributes().getNamedItem(Control.ATTR_LABEL).getNodeValue();
		String devClassName = getTypes().get(devTypeName);
		if (devClassName == null) {
			throw new JKnxXmlException("Unknown Control of type: "
					+ devTypeName, label, -1);
		}

		try {
			res = (Control) Class.forName(devClassName).newInstance();
			res.mUID = UUID.fromString(node.getAttributes().getNamedItem(Control.ATTR_UID)
					.getNodeValue());
			res.label = node.getAttributes().getNamedItem(Control.ATTR_LABEL).getNodeValue();
			// If the timestamp fails to parse, the exception is printed and the instance is
			// returned with uid and label set, but without doLoad having run.
			res.timeCreated = sdf.parse(node.getAttributes().getNamedItem(Control.ATTR_TIMESTAMP)
					.getNodeValue());
			res.doLoad(node);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (DOMException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Returns null, and logs the error, when the type name is not registered or instantiation
	 * fails.
	 */
	public static Control getInstance(String typeName) {

		String className = getTypes().get(typeName);
		Control result = null;
		try {
			result = (Control) Class.forName(className).newInstance();
		} catch (Exception e) {
			Log.e(TAG,"Unknown control type: " + typeName);
		}
		return result;
	}

	/**
	 * Element creation happens on the config document itself, which lets it be inserted there.
	 */
	public void saveNode() {

		Element controlElement = Config.getConfigDocument().createElement(Control.TAG);

		controlElement.setAttribute(Control.ATTR_TYPE, this.getTypeName());
		controlElement.setAttribute(Control.ATTR_UID, this.getName());
		controlElement.setAttribute(Control.ATTR_LABEL, this.getLabel());
		controlElement.setAttribute(Control.ATTR_TIMESTAMP,
				sdf.format(this.getTimeCreated()));
		// The subclass adds its own attributes or children to the element before it is inserted.
		doSave(controlElement);

		try {
			Node deviceXMLNode = (Node) XPathFactory.newInstance().newXPath()
					.evaluate("/bluehome/controls", Config.getConfigDocument(),
							XPathConstants.NODE);

			Node oldControl = (Node) XPathFactory.newInstance().newXPath()
					.evaluate(Control.TAG + "[@" + Control.ATTR_UID + "='" + this.getName() + "']",
							deviceXMLNode, XPathConstants.NODE);

			// A control with the same uid is replaced in place, which keeps its position; a new
			// one is appended at the end.
			if (oldControl == null) {
				deviceXMLNode.appendChild(controlElement);
			} else {
				deviceXMLNode.replaceChild(controlElement, oldControl);
			}
			Config.saveConfig();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		} catch (DOMException e) {
			Log.i(TAG, "dom code: " + e.code);
		}

	}

	/**
	 * Also removes every page's control entry that refers to this uid, so pages keep
	 * no dangling entries. Pass false to batch several removals before one save.
	 */
	public void removeNode(boolean saveConfig) {
		try {
			XPathFactory xpf = XPathFactory.newInstance();
			XPath xpath = xpf.newXPath();
			Node devicesNode = (Node) xpath.evaluate("/bluehome/controls",
					Config.getConfigDocument(), XPathConstants.NODE);
			Node oldControl = (Node) xpath.evaluate(
					Control.TAG + "[@" + Control.ATTR_UID + "='" + mUID + "']",
					devicesNode, XPathConstants.NODE);
			// The control element goes first, then every page entry referring to the same uid.
			devicesNode.removeChild(oldControl);
			NodeList pageNodes = (NodeList) xpath.evaluate("/bluehome/pages/page/control[@uid='" + mUID + "']",
					Config.getConfigDocument(), XPathConstants.NODESET);
			for (int i = 0; i < pageNodes.getLength(); i++) {
				Node n = pageNodes.item(i);
				n.getParentNode().removeChild(n);
			}
			if (saveConfig)
				Config.saveConfig();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean equals(Object o) {
		// Identity is the UUID alone, so two instances with the same uid but different labels
		// compare equal; ControlCollection.updateControl relies on this to replace an entry.
		return (o == this) || (o instanceof Control && ((Control) o).getUID().equals(this.getUID()));
	}

	@Override
	public int hashCode() {
		return getUID().hashCode();
	}

	/**
	 * Sorts by label in descending order: for this label "a" and another's label "b",
	 * "b".compareTo("a") is positive, so "a" comes after "b".
	 */
	public int compareTo(Control another) {
		return another.getLabel().compareTo(getLabel());
	}

	@Override
	public String toString() {
		return getTypeName() + " [" + getLabel() + "#" + getUID() + "]";
	}

	// GSON

	private static GsonBuilder builder;

	/**
	 * Logs the produced JSON before returning it.
	 */
	public String serializeToJson() {
		Gson gson = Control.getGsonBuiler().create();
		String json = gson.toJson(this);
		Log.i(TAG,json);
		return json;
	}
	/**
	 * Asking for Control.class routes through ControlGsonAdapter, which picks the concrete
	 * subclass.
	 */
	public static Control deserializeFromJson(String json) {
		Gson gson = Control.getGsonBuiler().create();
		return gson.fromJson(json, Control.class);
	}

	public static GsonBuilder getGsonBuiler() {
		if (builder == null) {
			builder = new GsonBuilder()
					.excludeFieldsWithoutExposeAnnotation();
			builder.excludeFieldsWithModifiers(Modifier.TRANSIENT);
			builder.registerTypeAdapter(JKnxDatapoint.class,
					new JKnxDatapoint.JKnxDatapointGsonAdapter());
			builder.registerTypeAdapter(Control.class,
					new ControlGsonAdapter());
			builder.registerTypeAdapter(BasicControl.class,
					new BasicControl.BasicControlGsonAdapter());
			builder.registerTypeAdapter(Blinds.class,
					new Blinds.BlindsGsonAdapter());
			builder.registerTypeAdapter(BlindsAbsolute.class,
					new BlindsAbsolute.BlindsAbsoluteGsonAdapter());
			builder.registerTypeAdapter(DimmerAbsolute.class,
					new DimmerAbsolute.DimmerAbsoluteGsonAdapter());
			builder.registerTypeAdapter(DimmerRelative.class,
					new DimmerRelative.DimmerRelativeGsonAdapter());
			builder.registerTypeAdapter(GenericSensor.class,
					new GenericSensor.GenericSensorGsonAdapter());
			builder.registerTypeAdapter(HeatingControl.class,
					new HeatingControl.HeatingControlGsonAdapter());
			builder.registerTypeAdapter(Scene.class,
					new Scene.SceneGsonAdapter());
			builder.registerTypeAdapter(Switch.class,
					new Switch.SwitchGsonAdapter());
			builder.registerTypeAdapter(TaskControl.class,
					new TaskControl.TaskControlGsonAdapter());
			builder.registerTypeAdapter(Thermometer.class,
					new Thermometer.ThermometerGsonAdapter());
			builder.registerTypeAdapter(Clock.class,
					new Clock.ClockGsonAdapter());
		}
		return builder;
	}

	/**
	 * Dispatches on the JSON "type" field to the registered class and delegates to the adapter
	 * registered for that subclass. It then copies "uid" and "label" from the same object onto the
	 * result.
	 */
	public static class ControlGsonAdapter implements
			JsonDeserializer<Control> {

		@Override
		public Control deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			JsonObject job = json.getAsJsonObject();

			Control res = null;
			String devTypeName = job.get("type").getAsString();
			String devClassName;
			try {
				devClassName = getTypes().get(devTypeName);
				if (devClassName == null) {
					Log.e(TAG,"Unrecognized device type: " + devTypeName);
					// An unknown type yields null rather than an exception, so a list being
					// deserialized receives a null element for it.
					return null;
				}
				res = context.deserialize(json,
						Class.forName(devClassName));
				if (res != null) {
					res.mUID = UUID.fromString(job.get(Control.ATTR_UID).getAsString());
					res.label = job.get(Control.ATTR_LABEL).getAsString();
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			return res;
		}
	}

	public void handleContextMenuSelection(MenuItem item,
			FragmentManager fragmentManager) {
		// NOOP
	}

}
