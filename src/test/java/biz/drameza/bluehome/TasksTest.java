/*
 * Exercises the task screens through their views. The tasks activity is opened from the main menu,
 * labels are checked for being blank or taken, and a renamed task carries its new label onto its
 * TaskControl. Its actions activity then gets a dim action and a heating mode action through the
 * control list dialog and the action dialog; one is edited and one deleted, and deleting the task
 * removes the actions stored for it. The second test opens the action of a deleted device and
 * renames a task across a recreation of the tasks activity. The helpers press dialogs and context
 * menus the way a user would, waiting with Host.settle after each step.
 */
package biz.drameza.bluehome;

import static biz.drameza.bluehome.ControlEditor.create;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;

import biz.drameza.bluehome.automaton.Task;
import biz.drameza.bluehome.automaton.TaskAction;
import biz.drameza.bluehome.automaton.ui.TaskActionsFragment;
import biz.drameza.bluehome.automaton.ui.TasksFragment;
import biz.drameza.bluehome.control.ControlCollection;
import biz.drameza.bluehome.control.DimmerAbsolute;
import biz.drameza.bluehome.control.HeatingControl;
import biz.drameza.bluehome.control.Switch;
import biz.drameza.bluehome.control.TaskControl;
import stubs.Host;

/** Tasks (label non-empty and unique), rename, delete; their actions added, edited, deleted. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void addRenameDeleteTasksAndTheirActions() {
		// devices whose actions take a seekbar and a spinner parameter
		create(new DimmerAbsolute(), "Dimmer", "", "", "6/0/1", "");
		create(new HeatingControl(), "Radiator", "6/1/1", "");

		BlueHomeActivity main = Host.launch(BlueHomeActivity.class);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		shadowOf(main).clickMenuItem(R.id.tasks);
		Activity tasks = Host.launchNext();
		ListView list = (ListView) tasks.findViewById(R.id.listview);

		// A label of spaces counts as empty.
		taskDialog(tasks.findViewById(R.id.btn), "  ");
		assertEquals(app.getString(R.string.label_should_not_be_empty), ShadowToast.getTextOfLatestToast());
		taskDialog(tasks.findViewById(R.id.btn), "Morning");
		taskDialog(tasks.findViewById(R.id.btn), "Morning");
		assertEquals(app.getString(R.string.label_should_be_unique), ShadowToast.getTextOfLatestToast());
		// The duplicate was refused, so only one task is listed.
		assertEquals(1, list.getCount());
		contextItem(tasks, list, 0, R.id.rename_task);
		// The rename dialog was opened by the context item, so there is no button to press.
		taskDialog(null, "Wake up");
		assertEquals("Wake up", text(list, 0, android.R.id.text1));
		// the task's button on pages starts it by this label
		assertEquals("Wake up", ControlCollection.getControls(TaskControl.TYPE, null).get(0).getLabel());
		// The task's id is used below to read its stored actions straight from storage.
		int id = Task.getId("Wake up");

		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Activity actions = Host.launchNext();
		assertEquals("Wake up", ((TextView) actions.findViewById(R.id.txtLabel)).getText().toString());
		ListView actionList = (ListView) actions.findViewById(R.id.listview);
		// a dim action: its level comes from a seekbar
		Dialog action = addAction(actions, "Dimmer");
		SeekBar seek = (SeekBar) action.findViewById(R.id.seeker);
		seek.setProgress(60);
		// The listener is also called by hand with fromUser true, as a drag reports it; the stored
		// param is then "60".
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 60, true);
		action.findViewById(R.id.btn_save).performClick();
		// a mode action: the mode comes from a spinner
		action = addAction(actions, "Radiator");
		((Spinner) action.findViewById(R.id.action)).setSelection(2);
		// Action position 2 is the mode action; the wait lets the parameter spinner be built for
		// it.
		Host.settle(100);
		((Spinner) ((ViewGroup) action.findViewById(R.id.param)).getChildAt(0)).setSelection(4);
		// Parameter position 4, chosen above, is stored as "Frost".
		Host.settle(100);
		action.findViewById(R.id.btn_save).performClick();
		Host.settle(300);
		List<TaskAction> stored = Task.getActions(id);
		assertEquals(2, actionList.getCount());
		// Stored actions come back in the order they were added.
		assertEquals(DimmerAbsolute.DIM_ACTION, stored.get(0).getActionID());
		assertEquals("60", stored.get(0).getParam());
		assertEquals(HeatingControl.MODE_ACTION, stored.get(1).getActionID());
		assertEquals("Frost", stored.get(1).getParam());

		// edit: the dim action becomes "turn on"
		actionList.performItemClick(actionList.getChildAt(0), 0, actionList.getItemIdAtPosition(0));
		action = dialog(actions, "actiondialog");
		((Spinner) action.findViewById(R.id.action)).setSelection(1);
		// Position 1, chosen above, stores Switch.ON_ACTION for the dimmer.
		Host.settle(100);
		action.findViewById(R.id.btn_save).performClick();
		Host.settle(300);
		assertEquals(Switch.ON_ACTION, Task.getActions(id).get(0).getActionID());
		contextItem(actions, actionList, 1, R.id.delete_action);
		Host.settle(300);
		assertEquals(1, actionList.getCount());

		// Deleting the task also empties its stored actions.
		contextItem(tasks, list, 0, R.id.delete_task);
		Host.settle(300);
		assertEquals(0, list.getCount());
		assertEquals(0, Task.getActions(id).size());
	}

	@Test
	public void actionOfADeletedDeviceAndRotatedTaskList() {
		Task task = new Task(-1, "Night");
		task.store();
		// its device is gone: the editor says so and closes
		new TaskAction(task.getID(), "Gone", UUID.randomUUID().toString()).store();
		Activity actions = Host.launch(new Intent(app, TaskActionsFragment.TaskActionsActivity.class)
				.putExtra("id", task.getID()).putExtra("label", "Night"));
		ListView actionList = (ListView) actions.findViewById(R.id.listview);
		actionList.performItemClick(actionList.getChildAt(0), 0, actionList.getItemIdAtPosition(0));
		Host.settle(300);
		assertEquals("Error retrieving device details. Quitting editor.", ShadowToast.getTextOfLatestToast());

		// the task list rotates while the rename dialog is open
		ActivityController<TasksFragment.TasksActivity> tasks = Robolectric.buildActivity(TasksFragment.TasksActivity.class).setup();
		Host.settle(300);
		contextItem(tasks.get(), (ListView) tasks.get().findViewById(R.id.listview), 0, R.id.rename_task);
		Host.settle(100);
		// Recreated while the rename dialog is open; the restored dialog is the latest one, so
		// taskDialog(null, ...) saves through it.
		tasks.recreate();
		Host.settle(300);
		taskDialog(null, "Night owl");
		assertEquals(task.getID(), Task.getId("Night owl"));
		// One child in the content view: the recreation does not add a second list.
		assertEquals(1, ((ViewGroup) tasks.get().findViewById(android.R.id.content)).getChildCount());
		ListView list = (ListView) tasks.get().findViewById(R.id.listview);
		contextItem(tasks.get(), list, 0, R.id.delete_task);
		Host.settle(300);
		assertEquals(0, list.getCount());
	}

	/** Opens the task dialog with a button (or takes the open one), types the label and saves. */
	private static void taskDialog(View button, String label) {
		// Without a button the dialog must already be open; getLatestAlertDialog picks the one
		// shown last.
		if (button != null)
			button.performClick();
		Host.settle(100);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.label)).setText(label);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle(300);
	}

	/** Adds an action: the controls list, then the action dialog for the chosen control. */
	private static Dialog addAction(Activity actions, String control) {
		actions.findViewById(R.id.btn).performClick();
		Host.settle(100);
		ListView controls = (ListView) dialog(actions, "controllistdialog").findViewById(R.id.list);
		// Clicks the row whose label matches, passing its position as the id; with no match
		// nothing is clicked and the "actiondialog" lookup finds no fragment.
		for (int i = 0; i < controls.getCount(); i++)
			if (text(controls, i, R.id.label).equals(control))
				controls.performItemClick(controls.getChildAt(i), i, i);
		Host.settle(100);
		return dialog(actions, "actiondialog");
	}

	private static Dialog dialog(Activity activity, String tag) {
		Host.settle(100);
		// These dialogs are platform DialogFragments, so the platform fragment manager holds them,
		// not the support one.
		return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/** Picks an item of a list row's context menu, as a long press does. */
	private static void contextItem(Activity activity, ListView list, int position, int item) {
		// The menu info carries the row view, position and id that a long press would report.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list.getChildAt(position),
				position, list.getItemIdAtPosition(position));
		// With FEATURE_CONTEXT_MENU the activity passes the item to onContextItemSelected and then
		// to its fragments, which read the position from getMenuInfo.
		activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(item) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	private static String text(ListView list, int position, int id) {
		// Only rows laid out as children can be read, so the position must be visible.
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}
}
