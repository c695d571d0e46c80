/*
 * Shows the logo layout and opens the about dialog, loaded from an HTML raw resource, when the
 * logo is tapped.
 */
package biz.drameza.bluehome.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import biz.drameza.bluehome.R;
import biz.drameza.bluehome.dialogs.HTMLDialog;

public class LogoFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container.
		View view = inflater.inflate(R.layout.fragment_logo, container, false);		
		ImageView logo = (ImageView) view.findViewById(R.id.logo);
		logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HTMLDialog.showDialog(getActivity(), R.string.about, R.raw.about);
			}
		});
		return view;
	}
}
