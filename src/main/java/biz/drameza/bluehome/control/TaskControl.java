/*
 * TaskControl ties a page button to a task by its numeric id, which comes from the Task in the
 * constructor, from JSON through TaskControlGsonAdapter or from the "taskid" XML attribute.
 * Clicking the button starts TaskButlerService and passes the control's label, not the id.
 * saveNode looks for a control element with the same taskid under /bluehome/controls and only
 * rewrites its label there, using the base save when no such element exists.
 */
package biz.drameza.bluehome.control;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import biz.drameza.MyApplication;
import biz.drameza.bluehome.R;
import biz.drameza.bluehome.automaton.ActionSet;
import biz.drameza.bluehome.automaton.Task;
import biz.drameza.bluehome.config.Config;
import biz.drameza.bluehome.datapoint.JKnxDatapoint;
import biz.drameza.bluehome.service.TaskButlerService;
import biz.drameza.log.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import tuwien.auto.calimero.dptxlator.DPTXlator;

/**
 * Page button that starts a stored task through TaskButlerService. It has no datapoint or
 * actions.
 */
public class TaskControl extends Control {
	@Expose @SerializedName("type")
	public static final String TYPE = "TaskControl";

	public static final int icon = R.drawable.task_60;
	public static final String ATTR_TASK_ID = "taskid";
	
	public static class TaskControlGsonAdapter implements JsonDeserializer<TaskControl> {

		@Override
		public TaskControl deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			// Builds a fresh TaskControl and reads only taskid from the JSON; other fields such as
			// the label are not copied here.
			TaskControl control = new TaskControl();

			JsonObject j = json.getAsJsonObject();
			try {
				// On a missing or non-numeric id the field keeps its int default of 0.
				control.taskid = j.get("taskid").getAsInt();
			} catch(Exception e) {
				e.printStackTrace();
				Log.e("TaskControl", "Error getting Task ID type from json.");
			}
			return control;
		}

	}

	public TaskControl() {
		super(R.string.new_blinds);
	}

	@Expose
	public int taskid;

	public TaskControl(Task t) {
		super(t.getLabel());
		this.taskid = t.getID();
	}

	@Override
	public void prepareView(View pageView) {
		setView(pageView);
		
		setLabel(getLabel());

		// The whole sceneBtn layout from the scene page layout (see getPageLayout) acts as the
		// click target.
		LinearLayout mBtn = (LinearLayout)pageView.findViewById(R.id.sceneBtn);
		mBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TaskControl.this.taskAction();
			}
		});
		mBtn.setOnCreateContextMenuListener(null);
	}

	@Override
	public void updateView() {
		
	}

	@Override
	public void setLabel(String label) {
		super.setLabel(label);
		if(activeView != null) {
			TextView mLabelView = (TextView)activeView.findViewById(R.id.label);
			mLabelView.setText(this.label);
		}	
	}

	@Override
	public String getLogLabel() {
		return "TaskControl";
	}
	@Override
	public DPTXlator getMainDPTXlator() {
		return null;
	}

	@Override
	public void saveNode() {
		try {
			Node tnode = (Node)XPathFactory.newInstance().newXPath().evaluate("/bluehome/controls", Config.getConfigDocument(), XPathConstants.NODE);
			// Controls are matched by taskid alone. If an element with this id exists, only its
			// label attribute is updated in place; otherwise the base saveNode writes a new
			// element.
			Element nnode = (Element)XPathFactory.newInstance().newXPath().evaluate("control[@taskid='"+taskid+"']", tnode, XPathConstants.NODE);

			if(nnode == null) {
				super.saveNode();
			} else {
				//Update label attribute in XML
				nnode.setAttribute("label", this.getLabel());

				//Save the xml file
				Config.saveConfig();
			}
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		} catch (DOMException e) {
			// DOM errors are only logged with their code, and the config is not saved.
			Log.i("control", "dom code: "+e.code);
		}

	}

	@Override
	public void doLoad(Node node) throws XPathExpressionException {
		try {
			taskid = Integer.decode(node.getAttributes().getNamedItem(ATTR_TASK_ID).getNodeValue());
		} catch(Exception e) {
			// -1 marks an absent or unparsable attribute; only taskid is read here, and
			// super.doLoad is not called.
			taskid = -1;
		}
	}

	@Override
	protected void doSave(Element node) {
		// Written as decimal text so that doLoad can read it back with Integer.decode.
		node.setAttribute(ATTR_TASK_ID, ""+taskid);
	}

	private void taskAction() {
		Intent i = new Intent(MyApplication.getAppContext(), TaskButlerService.class);
		// The service gets the current label rather than taskid, so renaming the control changes
		// what is sent.
		i.putExtra("biz.drameza.bluehome.tasklabel", label);
		MyApplication.getAppContext().startService(i);
	}

	@Override
	public ActionSet generateActionSet(Context context) {
		return null;
	}
	@Override
	public void executeAction(int id, String argument) {
	}
	
	@Override
	public void datapointUpdated(JKnxDatapoint datapoint) {
		return;
	}
	@Override
	public void onDeviceCreated() {
		return;
	}
	@Override
	public void detachDatapoints() {
		return;
	}
	@Override
	public Intent newIntent(Context ctx) {
		return null;
	}
	@Override
	public void addPreferences(PreferenceScreen screen, Context context) {
		
	}
	@Override
	public int getPageLayout() {
		return R.layout.control_page_scene;
	}
	@Override
	public int getIcon() {
		return icon;
	}
	@Override
	public int getFloorLayout() {
		return 0;
	}
	@Override
	public String getTypeName() {
		return TYPE;
	}
	@Override
	public BasicControl.NewControlFragment getNewControlFragment(String deviceJson, final OnControlEditedListener listener) {
		return null;
	}
}
