package biz.drameza.bluehome.automaton;

import android.content.ContentValues;
import android.database.Cursor;

import biz.drameza.JSONUtils;
import biz.drameza.MyApplication;
import biz.drameza.bluehome.config.Config;
import biz.drameza.bluehome.control.Control;
import biz.drameza.bluehome.db.TaskActionContract;
import biz.drameza.log.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/*
Class to encapsulate an action belonging to a task.
TaskActions can be exported and imported in JSON format.
 */
public class TaskAction {
    private transient Control mControl;                 // transient: don't save with json export

    private int _id = -1;
    private int task;
    private String label;
    private String controlUID;
    /**
     * -1 means no action has been chosen.
     */
    private int action = -1;
    private String param;
    private int needsupdate;
    private String description;
    /**
     * dateDue is neither stored nor part of the projection. Loading from the database always
     * leaves it at 0.
     */
    private long dateDue;

    public static String TAG = "actions";

    /*
    Constructor that must only be used for JSON import
     */
    public TaskAction() {
    }

    /*
    Constructor used by loader
     */
    private TaskAction(int _id, int task, String label, String controlUID, int action, String param, int needsupdate, String description, long dateDue) {
        this._id = _id;
        this.task = task;
        this.label = label;
        this.controlUID = controlUID;
        this.action = action;
        this.param = param;
        this.needsupdate = needsupdate;
        this.description = description;
        this.dateDue = dateDue;
    }

    /*
    Constructor used when creating a new object
     */
    public TaskAction(int task, String label, String controlUID) {
        this.task = task;
        this.label = label;
        this.controlUID = controlUID;
    }

    public static TaskAction load(int actionId) {
        TaskAction taskAction = null;
        // Query the action with this id
        Cursor c = MyApplication.getAppContext().getContentResolver().query(TaskActionContract.CONTENT_URI, TaskAction.getProjection(), "_id=?", new String[]{Integer.toString(actionId)}, null);
        if (c.moveToFirst()) {
            taskAction = TaskAction.load(c);
        }
        c.close();
        return taskAction;
    }

    public static TaskAction load(Cursor c) {
        TaskAction action = null;
        try {
            // Argument order must follow getProjection(): _id, task, label, controlUID, action,
            // param, needsupdate, description.
            action = new TaskAction(
                    c.getInt(0),
                    c.getInt(1),
                    c.getString(2),
                    c.getString(3),
                    c.getInt(4),
                    c.getString(5),
                    c.getInt(6),
                    c.getString(7),
                    0);
        }
        catch (Exception ex) {
        }
        // Null if any column read fails.
        return action;
    }

    public static String[] getProjection() {
        return new String[]{"_id", "task", "label", "controlUID", "action", "param", "needsupdate", "description"};
    }

    public void store() {
        ContentValues values = new ContentValues();
        values.put("task", task);
        values.put("label", label);
        values.put("controlUID", controlUID);
        values.put("action", action);
        // A null param is stored as "", so a reloaded action returns "" rather than null.
        values.put("param", (param==null) ? "" : param);    // set param to empty string if not set
        values.put("needsupdate", needsupdate);
        values.put("description", description);
        // Same upsert as Task.store(): insert when new, otherwise update, and if no row matched,
        // insert with the explicit id.
        if (_id==-1) MyApplication.getAppContext().getContentResolver().insert(TaskActionContract.CONTENT_URI, values);
        else if (MyApplication.getAppContext().getContentResolver().update(TaskActionContract.CONTENT_URI, values, "_id=?", new String[]{Integer.toString(_id)}) == 0) {
            values.put("_id", _id);
            MyApplication.getAppContext().getContentResolver().insert(TaskActionContract.CONTENT_URI, values);
        }
    }

    /*
    Execute the action through the attached control
     */
    public void execute() {
        // getControl() returns null when the control cannot be loaded, e.g. once it was deleted;
        // such an action sends nothing.
        if (getControl() == null) return;
        getControl().executeAction(action, param);
        Log.i("Executed task: " + description + " with param " + param);
    }

    public Control getControl() {
        // The control is cached after the first successful load. A failed load is not cached, so
        // the next call retries.
        if (mControl==null) {
            try {
                mControl = Control.load(controlUID);
            } catch (Exception ex) {
                Log.e("Error loading control with UID "+controlUID);
                ex.printStackTrace();
                return null;
            }
        }
        return mControl;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public void setNeedsUpdate(int needsupdate) {
        this.needsupdate = needsupdate;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getDateDue() { return dateDue; }

    public int getID() {
        return _id;
    }

    public String getControlUID() {
        return controlUID;
    }

    public int getActionID() {
        return action;
    }

    public String getParam() {
        return param;
    }

    public boolean needsUpdate() {
        // Any positive value counts as true. ActionSet.Action supplies 1 or -1.
        return (needsupdate > 0);
    }

    public String getLabel() {
        return label;
    }

    /*
    Task actions can be exported to JSON
     */
    public static JsonArray exportJSON() {
        Cursor c = MyApplication.getAppContext().getContentResolver().query(TaskActionContract.CONTENT_URI, TaskAction.getProjection(), null, null, null);
        JsonArray array = JSONUtils.exportCursorToJSON(c);
        c.close();
        return array;
    }

    /*
    JSON exported task actions can be imported even with their ids
     */
    public static void importJSON(JsonArray array) {
        Gson gson = new GsonBuilder().create();
        for (JsonElement element : array) {
            // The no-arg constructor is used, so _id and action default to -1 when their keys are
            // absent. mControl is transient and skipped.
            TaskAction taskAction = gson.fromJson(element, TaskAction.class);
            taskAction.store();
        }
    }

    /*
    Task actions are saved to the configuration file under the path
    /bluehome/actions. The field will hold a CDATA section with the exported JSON array of task actions.
     */
    public static void saveNode() {
        // Buffer JSON representation of task actions
        JsonArray array = TaskAction.exportJSON();

        XPath xpath = XPathFactory.newInstance().newXPath();
        String xPathField = "/bluehome/"+TAG;

        try {
            // Replace by finding the CDATA child and replacing it with a new CDATA section
            Node n = (Node)xpath.evaluate(xPathField, Config.getConfigDocument(), XPathConstants.NODE);
            // Assumes the first child is the CDATA section. A missing node throws, and the catch
            // appends a new "actions" element.
            n.replaceChild(Config.getConfigDocument().createCDATASection(array.toString()), n.getFirstChild());
        }
        catch (Exception ex) {
            Element tasks = Config.getConfigDocument().createElement(TAG);
            tasks.appendChild(Config.getConfigDocument().createCDATASection(array.toString()));
            Config.getConfigDocument().getDocumentElement().appendChild(tasks);
        }
    }

    /*
    Task actions can be imported the same way from the configuration file for the same path
     */
    public static void importFromConfig() {
        // All task actions are deleted first. A missing section or a parse error leaves the table
        // empty.
        MyApplication.getAppContext().getContentResolver().delete(TaskActionContract.CONTENT_URI, "1=1", null);
        XPath xpath = XPathFactory.newInstance().newXPath();
        String xPathField = "/bluehome/"+TAG;
        try {
            // Using XPath, find the actions node
            Node tasks = (Node)xpath.evaluate(xPathField, Config.getConfigDocument(), XPathConstants.NODE);
            if (tasks == null) {
                // No actions section present. Maybe first install & out of the box. Just return
                return;
            }
            // Import JSON array from CDATA section inside /bluehome/actions
            CharacterData cdata = (CharacterData)tasks.getFirstChild();
            JsonParser parser = new JsonParser();
            // Parse errors land in the catch below.
            JsonElement element = parser.parse(cdata.getData());
            if (element != null && element.isJsonArray())
                importJSON(element.getAsJsonArray());
            else
                Log.e("Task field in configuration file is not valid!");
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.e("Error loading Tasks from config");
        }
    }
}
