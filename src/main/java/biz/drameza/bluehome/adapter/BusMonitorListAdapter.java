package biz.drameza.bluehome.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import biz.drameza.bluehome.R;
import biz.drameza.bluehome.datapoint.KNXMessage;
import biz.drameza.bluehome.network.BusMonitorListener;

import java.util.List;

/**
 * Adapter over the bus monitor messages; as a bus monitor listener it refreshes the list each time
 * a message arrives.
 */
public class BusMonitorListAdapter extends ArrayAdapter<KNXMessage> implements BusMonitorListener.BusMonitorInterface {

	private int colors[];
	private static int mResource;

	/************************************************************************************************
	 * Custom BusMonitorListAdapter that allows for high performance viewing of bus monitor message
	 * list items
	 */
	public BusMonitorListAdapter(Context context, int resource, List<KNXMessage> objects) {
		super(context, resource, objects);

		mResource=resource;

		// Obtain theme dependent background colors
		TypedValue tv = new TypedValue();
		int[] attr = new int[] {
				R.attr.monitorBackground1,
				R.attr.monitorBackground2
		};
		// Entries of the returned array follow the order of attr, so index 0 is monitorBackground1
		// and index 1 is monitorBackground2.
		TypedArray a = context.obtainStyledAttributes(tv.data, attr);

		// Both colors use the same fallback when the theme does not define the attribute.
		colors = new int[] {
				a.getColor(0, Color.parseColor("#ff323140")),
				a.getColor(1, Color.parseColor("#ff323140"))
		};

		// The TypedArray must be recycled once read; colors holds plain ints, so nothing refers to
		// it afterwards.
		a.recycle();

	}

	// ViewHolder pattern for quick UI reference
	private static class MyViewHolder {
		TextView tvValue;
		TextView tvTime;
		TextView tvSource;
		TextView tvDestination;
		TextView tvDptType;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyViewHolder holder;

		// Get KNXMessage item
		KNXMessage message = getItem(position);

		// Check if a view can be reused, otherwise inflate a new list item view
		if (convertView == null) {

			// Inflate the appropriate list item layout
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// Passing parent with attachToRoot false gives the row the list's layout params but
			// leaves attaching to the ListView.
			convertView = inflater.inflate(mResource, parent, false);

			// Create the ViewHolder for this item
			holder = new MyViewHolder();
			holder.tvTime = (TextView)convertView.findViewById(R.id.time);
			holder.tvSource = (TextView)convertView.findViewById(R.id.from);
			holder.tvDestination = (TextView)convertView.findViewById(R.id.to);
			holder.tvValue = (TextView)convertView.findViewById(R.id.payload);
			holder.tvDptType = (TextView)convertView.findViewById(R.id.dptid);

			// Tag the view with its ViewHolder
			convertView.setTag(holder);

		} else {

			// Get the view's ViewHolder
			holder = (MyViewHolder)convertView.getTag();
		}

		// Insert appropriate text into text fields
		holder.tvTime.setText(message.getTimestamp());
		// Source and destination are dereferenced directly, so a message must have both.
		holder.tvSource.setText(message.getSourceAddr().toString());
		holder.tvDestination.setText(message.getDestination().toString());
		holder.tvValue.setText(message.getStringValue());
		holder.tvDptType.setText(message.getDatapointType());

		int colorPos = position % colors.length;
		convertView.setBackgroundColor(colors[colorPos]);

		// The root view is of course the whole list item in this case
		return convertView;

	}


	@Override
	public void receiveMsg(KNXMessage message) {
		// The message is not added here; only the visible rows are redrawn from the current
		// backing list.
		notifyDataSetChanged();
	}

	

}
