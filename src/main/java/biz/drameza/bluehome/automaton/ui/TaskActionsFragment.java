/*
 * Lists the actions stored for one task and lets the user add, edit, delete and run them. taskId
 * and taskLabel are the shared state: set from arguments, from saved state or by
 * showActionsForTask, and the cursor loader queries the action provider for rows whose task equals
 * taskId, restarting when the task changes. Clicking a row or choosing edit opens
 * ActionDialogFragment for that action, and choosing a control opens it for a new action. The
 * nested TaskActionsActivity hosts this fragment alone on layouts without three panes.
 */
package biz.drameza.bluehome.automaton.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import biz.drameza.MyApplication;
import biz.drameza.bluehome.R;
import biz.drameza.bluehome.control.Control;
import biz.drameza.bluehome.db.TaskActionContract;
import biz.drameza.bluehome.service.TaskButlerService;
import biz.drameza.log.Log;

public class TaskActionsFragment extends Fragment implements AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<Cursor>, ListControlsFragment.OnControlSelectedListener {
	public final static String ID = "id";
	public final static String LABEL = "label";

	/**
	 * -1 means no task; onControlSelected also treats 0 as no task.
	 */
	int taskId;

	ListView listView;
	TextView tvLabel;
	String taskLabel;

	SimpleCursorAdapter mListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments, for example when the fragment is declared in a layout, it starts with
		// no task.
		if (getArguments() == null) {
			taskLabel = "No task selected";
			taskId = -1;
		} else {
			taskId = getArguments().getInt(ID);
			taskLabel = getArguments().getString(LABEL);
			// Saved state wins over the arguments only when it holds an id above -1; getInt
			// returns 0 when the key is missing.
			if (savedInstanceState != null && savedInstanceState.getInt(ID) > -1) {
				taskId = savedInstanceState.getInt(ID, 0);
				taskLabel = savedInstanceState.getString(LABEL);
			}
			if (taskLabel == null)
				Log.e("Could not retrieve label of current task.");
			Log.i("Current task id: " + taskId);
		}

		// Maps the label and description columns onto the two text views of the two-line row
		// layout.
		String[] cols = new String[] { "label", "description" };
		int[] views = new int[] { android.R.id.text1, android.R.id.text2 };

		// Created without a cursor; rows appear once onLoadFinished swaps one in.
		mListAdapter =
				new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
						cols, views, 0);
		// Loader 0 is the only loader here; onCreateLoader reads taskId at the time it runs.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_actions, container, false);
		listView = (ListView) v.findViewById(R.id.listview);

		listView.setOnItemClickListener(this);

		// On three-pane layouts the add button is hidden, since controls are picked from the
		// controls pane there.
		if (getResources().getBoolean(R.bool.has_three_panes)) {
			Button addActionBtn = (Button) v.findViewById(R.id.btn);
			addActionBtn.setVisibility(View.GONE);
		} else {
			((Button) v.findViewById(R.id.btn)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showListControlsDialog();
				}
			});
		}
		((Button) v.findViewById(R.id.btnExecute)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The service receives the task's label, not its id.
				if (taskLabel != null) {
					Intent i = new Intent(MyApplication.getAppContext(), TaskButlerService.class);
					i.putExtra("biz.drameza.bluehome.tasklabel", taskLabel);
					MyApplication.getAppContext().startService(i);
				}
			}
		});

		tvLabel = (TextView) v.findViewById(R.id.txtLabel);
		tvLabel.setText(taskLabel);
		return v;
	}

	/**
	 * Needs the view to exist, since tvLabel is set directly. With taskId -1 the given label is
	 * ignored and "No task selected" is shown; the restarted loader then queries with the new id.
	 */
	public void showActionsForTask(int taskId, String taskLabel) {
		this.taskId = taskId;
		if (taskId == -1)
			this.taskLabel = "No task selected";
		else
			this.taskLabel = taskLabel;
		tvLabel.setText(this.taskLabel);

		getLoaderManager().restartLoader(0, null, this);
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Long-pressing a row opens the context menu built in onCreateContextMenu.
		registerForContextMenu(listView);
	}

	@Override
	public void onStart() {
		super.onStart();
		listView.setAdapter(mListAdapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Restored in onCreate, where an id above -1 overrides the arguments.
		outState.putInt(ID, taskId);
		outState.putString(LABEL, taskLabel);
		super.onSaveInstanceState(outState);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		String[] queryProjection = new String[] { "_id", "label", "description" };
		// Only the actions whose task column equals the current taskId are returned, with no
		// explicit sort order.
		return new CursorLoader(getActivity(), TaskActionContract.CONTENT_URI, queryProjection,
						"task=?",
						new String[] { Integer.toString(taskId) }, "");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		// The loader owns the cursors, so the old one is swapped out rather than closed here.
		mListAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		mListAdapter.swapCursor(null);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.action_list_item, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Cursor selectedCursor = getCursorAtPosition(info.position);
		// Column 0 is _id, as set in the query projection.
		int actionId = selectedCursor.getInt(0);

		switch (item.getItemId()) {
			case R.id.edit_action:
				ActionDialogFragment.newInstance(taskId, actionId, null)
						.show(getFragmentManager(), "actiondialog");
				return true;
			case R.id.delete_action:
				getActivity().getContentResolver().delete(
						TaskActionContract.CONTENT_URI, "_id=?",
						new String[] { Integer.toString(actionId) });
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		Cursor c = getCursorAtPosition(i);
		ActionDialogFragment.newInstance(taskId, c.getInt(0), null)
				.show(getFragmentManager(), "actiondialog");
		Log.i("User clicked on task: " + c.getString(1));
	}

	/**
	 * Moves the adapter's shared cursor, so callers must read from it before anything else moves
	 * it.
	 */
	private Cursor getCursorAtPosition(int position) {
		Cursor c = mListAdapter.getCursor();
		c.moveToPosition(position);
		return c;
	}

	@Override
	public void onControlSelected(Control control) {
		Log.i("User selected: " + control.getLabel());
		// Example: taskId 0 or -1 shows the toast instead of opening the dialog.
		if (taskId > 0)
			ActionDialogFragment.newInstance(taskId, -1, control.getUID().toString()).show(
					getFragmentManager(), "actiondialog");
		else
			Toast.makeText(getActivity(), "Please select a Task first", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Opens the controls list as a dialog, which reports the chosen control back to
	 * onControlSelected.
	 */
	public void showListControlsDialog() {
		FragmentManager fm = getFragmentManager();
		ListControlsFragment dialog = new ListControlsFragment();
		dialog.setOnControlSelectedListener(TaskActionsFragment.this);
		dialog.show(fm, "controllistdialog");
	}

	/**
	 * Single-pane host that passes the task id and label from its intent to a new
	 * TaskActionsFragment.
	 */
	public static class TaskActionsActivity extends Activity {
		int taskId;
		String taskLabel;
		TaskActionsFragment actionsFragment;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// On three-pane layouts the multi-pane screen shows the actions itself, so this
			// activity closes at once.
			if (getResources().getBoolean(R.bool.has_three_panes)) {
				finish();
				return;
			}

			if (savedInstanceState != null) {
				// After re-creation the framework has already re-added the fragment, so it is only
				// looked up by its tag.
				actionsFragment = (TaskActionsFragment) getFragmentManager().findFragmentByTag("ActionsFragment");
			} else {
				// A missing id defaults to 0, which onControlSelected treats as no task.
				taskId = getIntent().getExtras().getInt(ID, 0);
				taskLabel = getIntent().getExtras().getString(LABEL);
				if (taskLabel == null) {
					Log.e("Could not retrieve label of current task.");
					finish();
				}

				actionsFragment = new TaskActionsFragment();

				Bundle arguments = new Bundle();
				arguments.putInt(ID, taskId);
				arguments.putString(LABEL, taskLabel);
				actionsFragment.setArguments(arguments);

				// Add the fragment to the activity's content view
				getFragmentManager().beginTransaction().add(android.R.id.content, actionsFragment, "ActionsFragment")
						.commit();
			}
		}
	}
}
