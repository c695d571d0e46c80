package biz.drameza.bluehome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import biz.drameza.bluehome.R;
import biz.drameza.bluehome.control.Control;
import biz.drameza.log.Log;

import java.util.Comparator;
import java.util.List;

/**
 * Listens for control edits and redraws the rows when a control changes.
 */
public class EditControlsListAdapter extends ArrayAdapter<Control> implements Control.OnControlEditedListener{

	private int mResource;
	Comparator<Control> mComparator;


	public EditControlsListAdapter(Context context, int resource, List<Control> objects) {
		super(context, resource, objects);
		mResource = resource;
	}

	/************************************************************************************************
	 * Custom EditControlsListAdapter that allows for high performance viewing of control list items
	 */

	// ViewHolder pattern for quick UI reference
	private static class MyViewHolder {
		Control mControl;
		TextView tvLabel;
		ImageView ivIcon;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyViewHolder holder;

		// Get Control item
		Control control=getItem(position);

		// Check if a view can be reused, otherwise inflate a new list item view
		if (convertView == null) {

			// Inflate the appropiate list item layout
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// Passing parent with attachToRoot false gives the row the list's layout params but
			// leaves attaching to the ListView.
			convertView = inflater.inflate(mResource, parent, false);

			// Create the ViewHolder for this item
			holder = new MyViewHolder();
			// Views are looked up once per inflated row and reached through the holder when the
			// row is recycled.
			holder.tvLabel=(TextView)convertView.findViewById(R.id.label);
			holder.ivIcon =(ImageView)convertView.findViewById(R.id.icon);

			// Tag the view with its ViewHolder
			convertView.setTag(holder);

		} else {

			// Get the view's ViewHolder
			holder = (MyViewHolder)convertView.getTag();
		}

		// Obtain label and icon and insert them into the views
		String label=control.getLabel();
		int icon=control.getIcon();
		control.getTimeCreatedString();
		// Text and icon are set on every call, since a recycled row still shows the previous
		// item's data.
		holder.tvLabel.setText(label);

		holder.ivIcon.setImageResource(icon);


		// The root view is the item itself
		return convertView;
	}

	@Override
	public void onControlEdited(Control control) {
		Log.i("onControlEdited");
		// Only redraws the rows; the order and contents of the list are not changed here.
		notifyDataSetChanged();

	}


}
