package biz.drameza.bluehome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import biz.drameza.bluehome.R;
import biz.drameza.bluehome.control.Control;

import java.util.ArrayList;
import java.util.List;

public class ControlListAdapter extends ArrayAdapter<Control>
{

	private int mResource;
	/**
	 * Controls currently ticked. Each row's checkbox is set from membership on every call, so a
	 * recycled row never keeps the previous row's state.
	 */
	public ArrayList<Control> selectedItems = new ArrayList<Control>();
	List<Control> mControls;

	public ControlListAdapter(Context context, int resource, List<Control> objects)
	{
		super(context, resource, objects);
		mResource = resource;
		mControls = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Get Control item
		Control control = getItem(position);

		// Obtain view attributes from control
		String label = control.getLabel();
		int icon = control.getIcon();

		// Create and inflate the mainLayout if it does not exist
		LinearLayout mainLayout;
		if (convertView == null)
		{

			// Inflate the layout
			mainLayout = new LinearLayout(getContext());
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// The layout is inflated into a new LinearLayout wrapper, so a recycled convertView is
			// always that wrapper and the cast below holds.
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
		CheckBox checkbox = (CheckBox)mainLayout.findViewById(R.id.bcheck);
		checkbox.setChecked(selectedItems.contains(control));

		// Insert appropiate data into layout
		labelView.setText(label);
		iconView.setImageResource(icon);
		
		// Tag the view with its control
		mainLayout.setTag(control);

		return mainLayout;

	}

}
