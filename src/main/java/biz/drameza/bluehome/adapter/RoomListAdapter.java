package biz.drameza.bluehome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import biz.drameza.bluehome.R;
import biz.drameza.bluehome.model.Room;

import java.util.List;

/**
 * Rows show each room's label and icon.
 */
public class RoomListAdapter extends ArrayAdapter<Room>
{

	private int mResource;

	public RoomListAdapter(Context context, int resource, List<Room> objects)
	{
		super(context, resource, objects);
		mResource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Get Room item
		Room room = getItem(position);

		// Obtain view attributes from room
		String label = room.getLabel();
		int icon = room.getIcon();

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

		// Get label and icon UI references from layout
		TextView labelView = (TextView)mainLayout.findViewById(R.id.label);
		ImageView iconView = (ImageView)mainLayout.findViewById(R.id.icon);

		// Insert appropiate data into layout
		labelView.setText(label);
		// Label and icon are set on every call so a recycled row shows this room, not the previous
		// one.
		iconView.setImageResource(icon);

		return mainLayout;

	}

}
