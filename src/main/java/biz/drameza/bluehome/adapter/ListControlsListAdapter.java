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
 * Read-only list of controls showing label and icon; redraws when a control is edited.
 */
public class ListControlsListAdapter extends ArrayAdapter<Control> implements Control.OnControlEditedListener{

	private int mResource;
	Comparator<Control> mComparator;


	public ListControlsListAdapter(Context context, int resource, List<Control> objects) {
		super(context, resource, objects);
		mResource = resource;
	}

	/************************************************************************************************
	 * Custom ListControlsListAdapter that allows for high performance viewing of control list items
	 */

	// ViewHolder pattern for quick UI reference
	private static class MyViewHolder {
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
		// Both fields are written on every call so a recycled row does not keep the previous
		// control's label or icon.
		holder.tvLabel.setText(label);

		holder.ivIcon.setImageResource(icon);

		// The root view is the item itself
		return convertView;
	}

	@Override
	public void onControlEdited(Control control) {
		Log.i("onControlEdited");
		notifyDataSetChanged();
	}


}
