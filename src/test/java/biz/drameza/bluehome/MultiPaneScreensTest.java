/*
 * Runs with landscape tablet qualifiers so that the edit and tasks screens use their multi-pane
 * layouts. One device labelled Lamp and one task named Evening are stored before the main activity
 * starts, so each sits at row 0 of its list. The edit part checks that a tapped device's editor
 * fills config_pane with the device's label. The tasks part selects the task, adds an action
 * through the devices pane and its dialog, and checks that the task's action list grows from none
 * to one.
 */
package biz.drameza.bluehome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import biz.drameza.bluehome.automaton.Task;
import biz.drameza.bluehome.automaton.ui.MultiPaneTaskActivity;
import biz.drameza.bluehome.control.BasicControl;
import biz.drameza.bluehome.control.Switch;
import stubs.Host;

/**
 * On a tablet (three panes): the main menu opens MultiPaneEditActivity, where a tapped
 * device's editor opens in config_pane, and MultiPaneTaskActivity, where a selected task shows its
 * actions and a tapped device adds one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class MultiPaneScreensTest {

	@Test
	public void editAndTasksMenusOpenTheirPanes() {
		Switch device = new Switch();
		device.setLabel("Lamp");
		device.saveNode();
		new Task(-1, "Evening").store();
		BlueHomeActivity main = Host.launch(BlueHomeActivity.class);

		shadowOf(main).clickMenuItem(R.id.edit_controls);
		MultiPaneEditActivity edit = Host.launchNext();
		ListView list = (ListView) edit.findViewById(R.id.list);
		// Row 0 is Lamp, the only device; its editor is placed in config_pane instead of starting
		// an activity, so it is found there by id.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Host.settle(100);
		BasicControl.NewControlFragment editor = (BasicControl.NewControlFragment) edit.getSupportFragmentManager()
				.findFragmentById(R.id.config_pane);
		assertEquals("Lamp", ((EditText) editor.getView().findViewById(R.id.label)).getText().toString());

		shadowOf(main).clickMenuItem(R.id.tasks);
		MultiPaneTaskActivity tasks = Host.launchNext();
		// MultiPaneTaskActivity is read through the platform fragment manager, while the edit
		// screen uses the support one.
		ListView taskList = (ListView) tasks.getFragmentManager().findFragmentById(R.id.tasks).getView().findViewById(R.id.listview);
		taskList.performItemClick(taskList.getChildAt(0), 0, 0);
		Host.settle(100);
		View actions = tasks.getFragmentManager().findFragmentById(R.id.actions).getView();
		assertEquals("Evening", ((TextView) actions.findViewById(R.id.txtLabel)).getText().toString());
		ListView actionList = (ListView) actions.findViewById(R.id.listview);
		// A newly stored task has no actions.
		assertEquals(0, actionList.getAdapter().getCount());

		// The devices pane beside it (the task's own button is listed too) adds an action.
		ListView controls = (ListView) tasks.getFragmentManager().findFragmentById(R.id.controls_pane).getView()
				.findViewById(R.id.list);
		// Rows are matched by label because the task's own button is listed too, so Lamp's
		// position is not fixed.
		for (int i = 0; i < controls.getChildCount(); i++)
			if ("Lamp".equals(((TextView) controls.getChildAt(i).findViewById(R.id.label)).getText().toString()))
				controls.performItemClick(controls.getChildAt(i), i, 0);
		Host.settle(100);
		((DialogFragment) tasks.getFragmentManager().findFragmentByTag("actiondialog")).getDialog()
				.findViewById(R.id.btn_save).performClick();
		Host.settle(300);
		assertEquals(1, actionList.getAdapter().getCount());
		// The new action is named after the device label followed by " Action".
		assertEquals("Lamp Action", ((TextView) actionList.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
	}
}
