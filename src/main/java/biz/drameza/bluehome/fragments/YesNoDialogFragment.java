/*
 * Shows a confirmation dialog and passes the caller's bundle back to a listener when the user taps
 * yes. getInstance fills the title and message from the bundle's "title" and "message" keys, or
 * from the confirm strings when they are absent. setYesNoDialogListener should be called before
 * the dialog is shown. onCreateDialog rebuilds the fields from the arguments and target fragment
 * when the framework recreated the instance.
 */
package biz.drameza.bluehome.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import biz.drameza.MyApplication;
import biz.drameza.bluehome.R;

public class YesNoDialogFragment extends DialogFragment {
	

	private YesNoDialogListener mListener;
	private String mTitle;
	private String mMsg;
	/**
	 * Null only on an instance the framework recreated, which is what triggers the restore in
	 * onCreateDialog.
	 */
	private Bundle mBundle;
	
	/**
	 * The bundle must not be null, since getString is called on it directly.
	 */
	public static YesNoDialogFragment getInstance(Bundle bundle) {
		YesNoDialogFragment f = new YesNoDialogFragment();
		f.mTitle = MyApplication.getAppContext().getString(R.string.confirm);
		f.mMsg = MyApplication.getAppContext().getString(R.string.are_you_sure);
		f.mBundle = bundle;
		// Kept as the arguments too, so a dialog the framework recreates has the bundle again.
		f.setArguments(bundle);
		if ( bundle.getString("title") != null)
			f.mTitle = bundle.getString("title");
		if ( bundle.getString("message") != null)
			f.mMsg = bundle.getString("message");
		return f;
	}
	
	public interface YesNoDialogListener {
		public void onPositiveClick(Bundle bundle);
	}
	
	public void setYesNoDialogListener( YesNoDialogListener listener) {
		mListener = listener;
		// A fragment listener is also the target, which the framework restores with the dialog.
		if ( listener instanceof Fragment )
			setTargetFragment((Fragment) listener, 0);
	}
		
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if ( mBundle == null ) {
			// Recreated by the framework: the fields come back from the arguments and the target.
			mBundle = getArguments();
			mTitle = mBundle.getString("title", getString(R.string.confirm));
			mMsg = mBundle.getString("message", getString(R.string.are_you_sure));
			// This is null when no fragment listener was set, so tapping yes then does nothing.
			mListener = (YesNoDialogListener) getTargetFragment();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(mTitle)
		.setMessage(mMsg)
		.setIcon(R.drawable.ic_dialog_alert)
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				YesNoDialogFragment.this.dismiss();
			}
		})
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
        		// The same bundle given to getInstance is returned, so callers can carry
        		// identifying data through it.
        		if ( mListener != null )
        			mListener.onPositiveClick(mBundle);
			}
		});
		
		return builder.create();
	}	
	
}
