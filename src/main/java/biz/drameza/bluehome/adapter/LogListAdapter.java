package biz.drameza.bluehome.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import biz.drameza.MyApplication;
import biz.drameza.bluehome.R;
import biz.drameza.bluehome.db.DatabaseHelper;
import biz.drameza.bluehome.db.LogDatabaseConnector;

import java.util.List;

/**
 * Shows log entries colored by direction, and can show itself inside a dialog.
 */
public class LogListAdapter extends ArrayAdapter<LogDatabaseConnector.LogEntry>
{

	private int mResource;

	public LogListAdapter(Context context, int resource, List<LogDatabaseConnector.LogEntry> objects)
	{
		super(context, resource, objects);
		mResource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Get log entry item
		LogDatabaseConnector.LogEntry logentry = getItem(position);

		// Obtain view attributes from log entry
		String entry = logentry.getEntry();
		int direction = logentry.getDirection();

		// Create and inflate the mainLayout if it does not exist
		LinearLayout mainLayout;
		if (convertView == null)
		{

			// Inflate the layout
			mainLayout = new LinearLayout(getContext());
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// Inflated into a LinearLayout wrapper, so a recycled convertView is always that
			// wrapper and the cast below holds.
			inflater.inflate(mResource, mainLayout, true);

		}
		else
		{

			// Use existing mainLayout
			mainLayout = (LinearLayout)convertView;
		}

		// Get label UI reference from layout
		TextView labelView = (TextView)mainLayout.findViewById(R.id.label);
		labelView.setText(entry);
		
		// Color the entry according to its direction
		if (direction==DatabaseHelper.DB_TYPE_SENDING){
			// Colors come from the application context, not from the context the adapter was built
			// with.
			labelView.setTextColor(MyApplication.getAppContext().getResources().getColor(R.color.lighter_gray));
		}else{
			labelView.setTextColor(MyApplication.getAppContext().getResources().getColor(R.color.holo_blue_light));
		}

		return mainLayout;

	}

	/**
	 * The dialog's list uses this adapter, so it shows the same backing list and updates on
	 * notifyDataSetChanged.
	 */
	public void showInAlertDialog(final Context mc)
	{
		
		// Create list view for the alert dialog
		ListView listView = new ListView(mc);

		// Alert dialog showing the log list
		AlertDialog.Builder builder=new AlertDialog.Builder(mc);
		builder.setTitle(R.string.log_title);
		builder.setNegativeButton(R.string.done, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){

				// Cancelling dismisses the dialog and also fires any cancel listener.
				dialog.cancel();
			}
		});
		builder.setView(listView);

		// Use this adapter for the list
		listView.setAdapter(this);
		
		// Show log dialog
		AlertDialog log=builder.create();
		log.show();
	}

}
