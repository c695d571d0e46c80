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
import biz.drameza.bluehome.control.Control;

import java.util.List;

/**
 * Rows show each control's type name rather than its label, with its icon.
 */
public class ControlTypeListAdapter extends ArrayAdapter<Control> {
	
	/**
	 * The row layout this adapter inflates.
	 */
	private int mResource;

	public ControlTypeListAdapter(Context context, int resource, List<Control> objects) {
		super(context, resource, objects);
		mResource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Get Control item
		Control control = getItem(position);

		// Obtain view attributes from control
		String label = control.getTypeName();
		int icon = control.getIcon();
		
		// Create and inflate the mainLayout if it does not exist
		LinearLayout mainLayout;
		if (convertView == null) {

			// Inflate the layout
			mainLayout = new LinearLayout(getContext());
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// Inflated into a LinearLayout wrapper, so a recycled convertView is always that
			// wrapper and the cast below holds.
			inflater.inflate(mResource, mainLayout, true);

		} else {
			
			// Use existing mainLayout
			mainLayout = (LinearLayout)convertView;
		}

		// Get label and icon UI references from layout
		TextView labelView = (TextView)mainLayout.findViewById(R.id.label);
		ImageView iconView = (ImageView)mainLayout.findViewById(R.id.icon);

		// Insert appropiate data into layout
		labelView.setText(label);
		iconView.setImageResource(icon);
		
		// Tag the view with its control
		mainLayout.setTag(control);

		return mainLayout;

	}

}
