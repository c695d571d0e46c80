/*
 * Builds the landscape three-pane task screen: tasks, the actions of the selected task, and a list
 * of controls. Task selections come to this activity and are forwarded to the actions fragment,
 * while the controls list reports straight to the actions fragment so that picking a control opens
 * a new action for the current task. onDestroy clears the shared control collection.
 */
package biz.drameza.bluehome.automaton.ui;

import android.app.FragmentManager;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import biz.drameza.bluehome.BasicConnectionActivity;
import biz.drameza.bluehome.R;
import biz.drameza.bluehome.control.ControlCollection;

public class MultiPaneTaskActivity extends BasicConnectionActivity implements
		biz.drameza.bluehome.automaton.ui.TasksFragment.OnTaskInteractionListener {

	TasksFragment mTasksFragment;
	TaskActionsFragment mActionsFragment;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Passing null instead of the saved state keeps the framework from restoring earlier
		// fragments, so the panes are set up fresh each time.
		super.onCreate(null);
		setContentView(R.layout.threepanes_tasks);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		mTasksFragment = (TasksFragment) getFragmentManager().findFragmentById(R.id.tasks);
		mActionsFragment = (TaskActionsFragment) getFragmentManager().findFragmentById(R.id.actions);

		mTasksFragment.setOnTaskSelectedListener(this);

		ListControlsFragment fragControls = new ListControlsFragment();
		fragControls.setOnControlSelectedListener(mActionsFragment);
		// Clears every back stack entry before the controls pane is added, so only one controls
		// fragment is on the stack.
		getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

		getFragmentManager().beginTransaction()
				.replace(R.id.controls_pane, fragControls, "controls").addToBackStack(null)
				.commit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		ControlCollection.clear();
	}

	@Override
	public void onTaskSelected(int id, String label) {
			mActionsFragment.showActionsForTask(id, label);
	}

	@Override
	public void onTaskDeleted(int id, String label) {
		// An id of -1 makes the actions pane show "No task selected" and query no task.
		mActionsFragment.showActionsForTask(-1, "");
	}
}
