package biz.drameza.bluehome.automaton;

import android.content.ContentValues;
import android.database.Cursor;

import biz.drameza.JSONUtils;
import biz.drameza.MyApplication;
import biz.drameza.bluehome.config.Config;
import biz.drameza.bluehome.control.TaskControl;
import biz.drameza.bluehome.db.TaskActionContract;
import biz.drameza.bluehome.db.TaskContract;
import biz.drameza.log.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/*
A Task is a sequence of 1 or more actions that are executed subsequently
 */
public class Task {

    /**
     * -1 marks a task that has not been stored yet.
     */
    private int _id = -1;
    private String label;

    public static final String TAG = "tasks";

    public Task(int id, String label) {
        this._id = id;
        this.label = label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getID() {
        return _id;
    }

    public String getLabel() {
        return label;
    }

    /*
    Save Task to contentprovider and config
     */
    public void store() {
        ContentValues values = new ContentValues();
        values.put("label", label);
        // A new task is inserted. A known id is updated, and if no row matched, it is inserted
        // with that explicit id so imported ids are kept.
        if (_id==-1) MyApplication.getAppContext().getContentResolver().insert(TaskContract.CONTENT_URI, values);
        else
            if (MyApplication.getAppContext().getContentResolver().update(TaskContract.CONTENT_URI, values, "_id=?", new String[]{Integer.toString(_id)}) == 0) {
                values.put("_id", _id);
                MyApplication.getAppContext().getContentResolver().insert(TaskContract.CONTENT_URI, values);
            }
        // If the task was new so far it has now a valid id
        if (_id == -1) _id = getId(label);
        // Update configuration file
        new TaskControl(this).saveNode();
    }

    /*
    Query for the ID of a task
     */
    public static int getId(String label) {
        // Stays -1 when no row has this label.
        int id = -1;
        Cursor c = MyApplication.getAppContext().getContentResolver().query(TaskContract.CONTENT_URI, new String[]{"_id"}, "label=?", new String[]{label}, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            id = c.getInt(0);
        }
        c.close();
        return id;
    }
    /*
    Checks if there exists already a task with a given label
     */
    public static boolean hasDuplicate(String label, int ownId) {
        boolean duplicate = false;
        Cursor c = MyApplication.getAppContext().getContentResolver().query(TaskContract.CONTENT_URI, new String[]{"_id"}, "label=?", new String[]{label}, null);
        if (c.getCount() > 0) {
            // If editing and label exists also in other entry it is a duplicate
            c.moveToFirst();
            int foundID = c.getInt(0);
            // Only the first matching row is compared. An ownId of -1 means a new task, so any
            // existing row with this label counts as a duplicate.
            if (ownId==-1 || ownId!=foundID) duplicate = true;
        }
        c.close();
        return duplicate;
    }

    /**
     * Removes the task row and then every action row whose task column equals this id.
     */
    public static void delete(int taskId) {
        // Delete task entry
        MyApplication.getAppContext().getContentResolver().delete(TaskContract.CONTENT_URI, "_id=?", new String[]{Integer.toString(taskId)});
        // Delete all actions associated to this task
        MyApplication.getAppContext().getContentResolver().delete(TaskActionContract.CONTENT_URI, "task=?", new String[]{Integer.toString(taskId)});
    }

    /**
     * Column order must match load(), which reads _id at index 0 and label at index 1.
     */
    public static String[] getProjection() {
        return new String[]{"_id", "label"};
    }

    /*
    Query cursor to hold all actions linked to this task
     */
    public static ArrayList<TaskAction>getActions(int taskId) {
        ArrayList<TaskAction>list = new ArrayList<>();

        // Query all actions for this task
        Cursor cursor = MyApplication.getAppContext().getContentResolver().query(TaskActionContract.CONTENT_URI, TaskAction.getProjection(), "task=?", new String[]{Integer.toString(taskId)}, null);
        while (cursor.moveToNext()) {
            TaskAction taskAction = TaskAction.load(cursor);
            if (taskAction == null) Log.e("ActionTask loader returned null for taskID=" + taskId);
            else list.add(taskAction);
        }
        cursor.close();

        return list;
    }

    /**
     * Returns null if any column read fails.
     */
    public static Task load(Cursor c) {
        Task task = null;
        try {
            int _id = c.getInt(0);
            String label = c.getString(1);

            task = new Task(_id, label);
        }
        catch (Exception ex) {
        }
        return task;
    }

    /*
    Tasks can be exported to JSON
     */
    public static JsonArray exportJSON() {
        Cursor c = MyApplication.getAppContext().getContentResolver().query(TaskContract.CONTENT_URI, Task.getProjection(), null, null, null);
        JsonArray array = JSONUtils.exportCursorToJSON(c);
        c.close();
        return array;
    }

    /*
    JSON exported tasks can be imported even with their ids
     */
    public static void importJSON(JsonArray array) {
        Gson gson = new GsonBuilder().create();
        for (JsonElement element : array) {
            // Fields are filled by name, so the exported "_id" and "label" keys map straight onto
            // the fields.
            Task task = gson.fromJson(element, Task.class);
            task.store();
        }
    }

    /*
    Tasks are saved to the configuration file under the path
    /bluehome/tasks. The field will hold a CDATA section with the exported JSON array of tasks.
     */
    public static void saveNode() {
        // Buffer JSON representation of Tasks
        JsonArray array = Task.exportJSON();

        XPath xpath = XPathFactory.newInstance().newXPath();
        try {
            // Replace by finding the CDATA child and replacing it with a new CDATA section
            Node n = (Node)xpath.evaluate("/bluehome/"+TAG, Config.getConfigDocument(), XPathConstants.NODE);
            // Assumes the existing node's first child is the CDATA section. A missing node throws,
            // and the catch then appends a fresh tasks element.
            n.replaceChild(Config.getConfigDocument().createCDATASection(array.toString()), n.getFirstChild());
        }
        catch (Exception ex) {
            Element tasks = Config.getConfigDocument().createElement(TAG);
            tasks.appendChild(Config.getConfigDocument().createCDATASection(array.toString()));
            Config.getConfigDocument().getDocumentElement().appendChild(tasks);
        }
    }

    /*
    Tasks can be imported the same way from the configuration file for the same path
     */
    public static void importFromConfig() {
        // All tasks are deleted before reading. If the config has no tasks section, or parsing
        // fails, the table stays empty.
        MyApplication.getAppContext().getContentResolver().delete(TaskContract.CONTENT_URI, "1=1", null);
        XPath xpath = XPathFactory.newInstance().newXPath();

        try {
            // Using XPath, find the tasks node
            Node tasks = (Node)xpath.evaluate("/bluehome/"+TAG, Config.getConfigDocument(), XPathConstants.NODE);
            if (tasks == null) {
                // No tasks section present. Maybe first install & out of the box. Just return
                return;
            }
            // Import JSON array from CDATA section inside /bluehome/tasks
            CharacterData cdata = (CharacterData)tasks.getFirstChild();
            JsonParser parser = new JsonParser();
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
