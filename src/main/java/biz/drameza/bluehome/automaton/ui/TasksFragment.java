/*
 * Shows the task list from the task content provider and routes clicks, context-menu choices and
 * dialog input to task storage and to a listener. onCreate builds a SimpleCursorAdapter with no
 * cursor and starts loader 0. The loader callbacks swap each loaded cursor into that adapter,
 * which onStart attaches to the list. Clicks and menu choices move the adapter's one shared cursor
 * to the row, then read column 0 as the id and column 1 as the label. They pass these to the
 * OnTaskInteractionListener when one is set. The nested activity hosts the list when the
 * three-pane layout is off and opens a task's actions screen, while the nested dialog creates or
 * renames a task.
 */
package biz.drameza.bluehome.automaton.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import biz.drameza.MyApplication;
import biz.drameza.bluehome.R;
import biz.drameza.bluehome.automaton.Task;
import biz.drameza.bluehome.control.ControlCollection;
import biz.drameza.bluehome.db.TaskContract;
import biz.drameza.log.Log;

public class TasksFragment extends Fragment implements AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Receives selections and deletions and may be null; a click then only marks the row, and a
	 * delete only removes the task.
	 */
	OnTaskInteractionListener mTaskInteractionListener;

	/**
	 * Holds the loader's current cursor; getCursorAtPosition moves this same cursor, so every read
	 * reflects the row it was last moved to.
	 */
	SimpleCursorAdapter mListAdapter;
	/**
	 * Set in onCreateView; onViewCreated and onStart use it, so they rely on the view having been
	 * inflated first.
	 */
	ListView listView;

	public TasksFragment() {
		// Required empty public constructor
	}
	
	// --------------------------------------------------------------------------------------
	// APPLICATION LIFE CYCLE
	// --------------------------------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Maps the label column onto the platform text1 view of each row; CursorAdapter also needs
		// an _id column, which the loader's projection supplies.
		String[] fromColumns = { "label" };
		int[] toViews = { android.R.id.text1 };
		// Created with a null cursor and flag 0, so no rows exist until onLoadFinished swaps data
		// in.
		mListAdapter = new SimpleCursorAdapter(getActivity(),
				R.layout.simple_list_item_1, null, fromColumns, toViews, 0);
		
		// Initialize Loader
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching, since the framework adds the returned view to the container
		// itself.
		View view = inflater.inflate(R.layout.fragment_tasks, container, false);
		listView = (ListView) view.findViewById(R.id.listview);
		listView.setOnItemClickListener(this);

		Button btn = (Button) view.findViewById(R.id.btn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getInstance() gives the dialog a Task with id -1 and a null label, so it opens
				// with an empty text box.
				AddTaskDialogFragment.getInstance().show(
						getFragmentManager(), "dialog");
			}
		});
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Lets long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Until the first load finishes the adapter has no cursor, so the list stays empty.
		listView.setAdapter(mListAdapter);
		listView.setOnItemClickListener(this);

	}

	// --------------------------------------------------------------------------------------
	// DB COMPATIBLE ADAPTERS AND ASYNC DB QUERY
	// --------------------------------------------------------------------------------------

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Callers read _id as column 0 and label as column 1, so the order of this projection must
		// not change.
		String[] projection = new String[] { "_id", "label" };

		// A CursorLoader runs the query off the main thread and loads again when its cursor
		// reports a content change.
		return new CursorLoader(getActivity(), TaskContract.CONTENT_URI,
				projection, "", null, "");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor leaves the old cursor open because the loader owns it and closes it itself.
		mListAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor, so the list never
		// reads a closed one.
		mListAdapter.swapCursor(null);
	}

	// --------------------------------------------------------------------------------------
	// MENUS
	// --------------------------------------------------------------------------------------

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Every row gets the same menu, task_list_item.
		getActivity().getMenuInflater().inflate(
				R.menu.task_list_item, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The cast holds because the menu was registered on the ListView, which supplies
		// AdapterContextMenuInfo with the long-pressed row's position.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Cursor cursor = getCursorAtPosition(info.position);
		int taskId = cursor.getInt(0);
		boolean modified;

		switch (item.getItemId()) {
			case R.id.rename_task:
				// Rename reuses the create dialog, prefilled with the label from column 1; nothing
				// is stored here, only in the dialog's Save handler.
				AddTaskDialogFragment.getInstance(taskId, cursor.getString(1)).show(
						getFragmentManager(), "dialog");
				modified = true;
				break;
	
			case R.id.delete_task:
				// The label is read from the same cursor after the delete. Without a listener only
				// the task is deleted.
				Task.delete(taskId);
				if (null != mTaskInteractionListener)
					mTaskInteractionListener.onTaskDeleted(taskId, cursor.getString(1));
				modified = true;
				break;
	
			default:
				return super.onOptionsItemSelected(item);
		}
		
		// True tells the framework that the choice was handled.
		return modified;
	}

	// --------------------------------------------------------------------------------------
	// CALLBACK HANDLER
	// --------------------------------------------------------------------------------------

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row is marked selected even when no listener is set.
		view.setSelected(true);
		
        if (null != mTaskInteractionListener) {
			// Moves the shared adapter cursor, so both getString(1) calls below read this row's
			// label.
			Cursor c = getCursorAtPosition(position);
			mTaskInteractionListener.onTaskSelected(c.getInt(0), c.getString(1));
			Log.i("User clicked on task: " + c.getString(1));
        } 

	}
	
	// --------------------------------------------------------------------------------------
	// OUR API
	// --------------------------------------------------------------------------------------

	public interface OnTaskInteractionListener {
		/**
		 * id and label come from columns 0 and 1 of the clicked row.
		 */
		public void onTaskSelected(int id, String label);
		/**
		 * Called after Task.delete has run for this id.
		 */
		public void onTaskDeleted(int id, String label);
    }

	/**
	 * Replaces any earlier listener; passing null turns off both callbacks.
	 */
	public void setOnTaskSelectedListener(OnTaskInteractionListener listener) {
		mTaskInteractionListener = listener;
	}

	// --------------------------------------------------------------------------------------
	// SUPPORT FUNCTIONS
	// --------------------------------------------------------------------------------------
	
	private Cursor getCursorAtPosition(int position) {
		// Returns the adapter's own cursor after moving it, so callers need a finished load,
		// because getCursor() is null before the first one; the result of moveToPosition is not
		// checked.
		Cursor c = mListAdapter.getCursor();
		c.moveToPosition(position);
		
		return c;
	}

	// --------------------------------------------------------------------------------------
	// SINGLE PANE ACTIVITY
	// --------------------------------------------------------------------------------------

	public static class TasksActivity extends
			Activity implements OnTaskInteractionListener {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// When has_three_panes is true for the current configuration, the activity finishes
			// and returns before building any UI.
			if (getResources().getBoolean(R.bool.has_three_panes)) {
				finish();
				return;
			}

			// On recreation the framework restores the fragment, so it is found instead of added
			// again. The listener is set before the fragment is added or shown, so the first click
			// already reaches this activity.
			TasksFragment firstFragment = (savedInstanceState != null) ? (TasksFragment) getFragmentManager()
					.findFragmentById(android.R.id.content) : new TasksFragment();
			firstFragment.setOnTaskSelectedListener(this);
			if (savedInstanceState == null)
				getFragmentManager().beginTransaction().add(android.R.id.content, firstFragment).commit();
		}

		@Override
		public void onTaskSelected(int id, String label) {
			// Opens the task's actions screen, passing the id and label under
			// TaskActionsFragment's extra keys.
			Intent actionGroupIntent = new Intent(this, TaskActionsFragment.TaskActionsActivity.class);
			actionGroupIntent.putExtra(TaskActionsFragment.ID, id);
			actionGroupIntent.putExtra(TaskActionsFragment.LABEL, label);
			startActivity(actionGroupIntent);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Clears the shared ControlCollection each time this activity is destroyed, including
			// when it is recreated after a configuration change.
			ControlCollection.clear();
		}

		/**
		 * Deletion needs no action in this activity.
		 */
		@Override
		public void onTaskDeleted(int id, String label) {
		}

	}

	// --------------------------------------------------------------------------------------
	// Add Task Dialog
	// --------------------------------------------------------------------------------------

	public static class AddTaskDialogFragment extends DialogFragment {

		/**
		 * Bound in onCreateDialog and read later by the Save handler.
		 */
		private EditText mLabelEditText;
		/**
		 * The task being created or renamed; set by getInstance, or rebuilt from saved state when
		 * the framework recreates the dialog.
		 */
		private Task task;

		public AddTaskDialogFragment() {
		}

		public static AddTaskDialogFragment getInstance() {
			AddTaskDialogFragment dialog = new AddTaskDialogFragment();
			// Id -1 and a null label; that id is what Task.hasDuplicate and store receive for a
			// new task.
			dialog.task = new Task(-1, null);

			return dialog;
		}

		public static AddTaskDialogFragment getInstance(int id, String label) {
			AddTaskDialogFragment dialog = new AddTaskDialogFragment();
			// Keeps the existing id and label; the label prefills the text box.
			dialog.task = new Task(id, label);

			return dialog;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Kept so the dialog the framework recreates still edits the same task.
			outState.putInt("id", task.getID());
			// A null label is saved and restored as null, so a recreated new-task dialog still
			// opens empty.
			outState.putString("label", task.getLabel());
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// A dialog the framework recreates was built with the empty constructor.
			if (task == null)
				task = new Task(savedInstanceState.getInt("id"), savedInstanceState.getString("label"));
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// Get the layout inflater
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View contentView = inflater.inflate(R.layout.dialog_create_task,
					null);

			// Inflate and set the layout for the dialog
			// Pass null as the parent view because its going in the dialog
			// layout
			builder.setView(contentView)
					.setMessage(R.string.create_edit_task)
					// Add action buttons
					.setPositiveButton(R.string.save,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									// Trimmed first, so a label of only spaces counts as empty,
									// and "  Kitchen " is checked and stored as "Kitchen".
									String label = mLabelEditText.getText()
											.toString().trim();

									// Each failed check only shows a toast; the AlertDialog button
									// still dismisses the dialog, so the typed text is lost.
									if (label.equalsIgnoreCase("")) {
										Toast.makeText(
												MyApplication.getAppContext(),
												R.string.label_should_not_be_empty,
												Toast.LENGTH_SHORT).show();
									} else if (Task.hasDuplicate(label,
											task.getID())) {
										Toast.makeText(
												MyApplication.getAppContext(),
												R.string.label_should_be_unique,
												Toast.LENGTH_SHORT).show();
									} else {
										// Only a non-empty label that passes the duplicate check
										// reaches store.
										task.setLabel(label);
										task.store();
									}

								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// no-op
								}
							});

			// grab the label text box
			mLabelEditText = (EditText) contentView.findViewById(R.id.label);

			// prefill the label when editing an existing task
			if (task.getLabel() != null) {
				mLabelEditText.setText(task.getLabel());
			}

			AlertDialog dialog = builder.create();
			// Asks for the soft keyboard as soon as the dialog window shows, so the label can be
			// typed at once.
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

			return dialog;
		}

	}

}
