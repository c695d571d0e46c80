/*
 * Shows one page's controls as inflated views stacked in a LinearLayout, and offers options and
 * context menus to add, reorder and delete them. onCreate rebuilds the page from a UUID and a
 * favorite flag taken from the arguments or the saved state, then loads its controls before any
 * view exists. updateLayout and addControlsTolayout put each control's view at the index the page
 * reports for it, reusing a view the control already holds. A placeholder text is shown while the
 * page has no controls. New controls from the menus or the add-controls dialog arrive through
 * processControls, which lays out only the added ones and saves the page.
 */
package biz.drameza.bluehome.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import biz.drameza.bluehome.R;
import biz.drameza.bluehome.control.Control;
import biz.drameza.bluehome.control.Spacer;
import biz.drameza.bluehome.model.Page;
import biz.drameza.log.Log;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class PageFragment extends Fragment implements AddControlsDialogFragment.SelectControlsListener
{
	private String LOGTAG = "PageFragment";
	
	/**
	 * Built in onCreate and read by every menu and lifecycle method after it.
	 */
	private Page mPage;
	/**
	 * Set in onCreateView and set to null in onDestroyView, so the layout helpers only work while
	 * the view exists.
	 */
	private LinearLayout mLayout;
	
	/* the selected control when using contextmenu */
	private Control selectedControl;
	
	/**
	 * Both keys are used in the fragment arguments and in the saved instance state bundle.
	 */
	public static final String _UID_ = "pageuid";
	public static final String _FAVS_ = "isfavorite";
	
	/* the id of the placeholder textview */ 
	private static final int PLACEHOLDERID = 10;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		String pageUid = getArguments().getString(_UID_);
		boolean isFav = getArguments().getBoolean(_FAVS_);
		
		// Saved values only fill in keys the arguments lack, so the arguments always take
		// priority.
		if (savedInstanceState != null) 
		{
			// Restore value of members from saved state
			if(!getArguments().containsKey(_UID_))
			{
				pageUid = savedInstanceState.getString(_UID_);
			}
			
			if(!getArguments().containsKey(_FAVS_))
			{
				isFav = savedInstanceState.getBoolean(_FAVS_);
			}
		}
		
		// With no UUID from either bundle, the page is built from the favorite flag alone.
		if(pageUid != null)
		{
			mPage = new Page(UUID.fromString(pageUid), isFav);
			Log.e(LOGTAG, "Created new Page " + pageUid);
		}
		else
		{
			mPage = new Page(isFav);
			Log.e(LOGTAG, "Error recovering page");
		}
		// Controls are loaded here so onCreateView can lay them out straight away.
		mPage.loadControls();
		
		// Without this call onCreateOptionsMenu is never invoked for this fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.page_layout, container, false );
		mLayout = (LinearLayout)v.findViewById(R.id.layout);
		updateLayout();
		return v;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Each control refreshes its own view when the fragment comes back to the foreground.
		Iterator<Control> iterator = mPage.getIterator();
		while(iterator.hasNext())
		{
			iterator.next().updateView();
		}
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Favorite pages get a different menu, and onOptionsItemSelected branches on the same
		// flag, so each menu's ids are handled only in the matching branch.
		if(mPage.isFavorite())
		{
			inflater.inflate(R.menu.favs_page, menu);
		}
		else
		{
			inflater.inflate(R.menu.page, menu);
		}
        
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
	    super.onCreateContextMenu(menu, v, menuInfo);
	    // The control comes from the tag set in addControlsTolayout; it is kept for
	    // onContextItemSelected, which runs after the user picks an item.
	    selectedControl = (Control)v.getTag();
	    getActivity().getMenuInflater().inflate(R.menu.page_list_item, menu);
	    selectedControl.addContextMenuItems(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		if(mPage.isFavorite())
		{
			switch ( item.getItemId() )
			{
				case R.id.add_favs_controls:
					AddControlsDialogFragment dialog = new AddControlsDialogFragment();
					dialog.setSelectControlListener(this);
					// On three-pane screens the dialog is embedded in pane2 with a back-stack
					// entry; otherwise it floats. Both use the same tag, so setUserVisibleHint can
					// find it later.
					if(getResources().getBoolean(R.bool.has_three_panes))
					{
						FragmentTransaction ft =  getActivity().getSupportFragmentManager().beginTransaction();
						ft.replace(R.id.pane2, dialog, "add_controls_dialog");
						ft.addToBackStack(null);
						ft.commit();
					} 
					else
					{
						dialog.show(getFragmentManager(), "add_controls_dialog");
					}
					return true;
				case R.id.add_favs_spacer:
					// The spacer goes through processControls, is saved with saveNode, then goes
					// through processControls once more.
					Control s = new Spacer();
					s.setLabel("Spacer");
					processControls(Arrays.asList(s));
					s.saveNode();
					processControls(Arrays.asList(s));
					return true;
		    	default:
		    		return super.onOptionsItemSelected(item);
			}
		}
		else
		{
			switch ( item.getItemId() )
			{
		    	case R.id.add_controls:
		    		AddControlsDialogFragment dialog = new AddControlsDialogFragment();
		    		dialog.setSelectControlListener(this);
		    		if(getResources().getBoolean(R.bool.has_three_panes))
					{
						FragmentTransaction ft =  getActivity().getSupportFragmentManager().beginTransaction();
						// Non-favorite pages embed the dialog in config_pane instead of pane2.
						ft.replace(R.id.config_pane, dialog, "add_controls_dialog");
						ft.addToBackStack(null);
						ft.commit();
					}
		    		else
		    		{
		    			dialog.show(getFragmentManager(), "add_controls_dialog");
		    		}
			        return true;
		    	case R.id.add_spacer:
		    		Control s = new Spacer();
					s.setLabel("Spacer");
					processControls(Arrays.asList(s));
					s.saveNode();
					processControls(Arrays.asList(s));
					return true;
		    	default:
		    		return super.onOptionsItemSelected(item);
			}
		}
        
    }
	
	/* handles context menuitem */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Returning false lets items from other menu groups go on to other fragments.
		if (item.getGroupId() != R.id.page_list_item) return false;
		// selectedControl is null after a delete, so a later item is ignored.
		if(selectedControl == null) return false;
	    switch (item.getItemId())
	    {
	        case R.id.move_up:
	        	mPage.moveUp(selectedControl);
	        	updateLayout();
	            return true;
	        case R.id.move_down:
	        	mPage.moveDown(selectedControl);
	        	updateLayout();
	            return true;
	        case R.id.delete_control:
	        	mPage.removeControl(selectedControl);
	        	// Cleared so the removed control is never used by a later menu item.
	        	selectedControl = null;
	        	updateLayout();
	            return true;
	        default:
	            // Any other id belongs to an item the control added itself in addContextMenuItems.
	            selectedControl.handleContextMenuSelection(item, getFragmentManager());
	            return true;
	    }
	}
	
	@Override
	public void onDestroyView()
	{
	    super.onDestroyView();
	    Log.i(LOGTAG, "onDestroyView");
	    // Every control drops its view and detaches its datapoints; mPage stays for the next
	    // onCreateView.
	    Iterator<Control> iterator = mPage.getIterator();
	    Control control;
	    while(iterator.hasNext())
	    {
	    	control = iterator.next();
	    	control.clearView();
	    	control.detachDatapoints();
	    }
	    mLayout.removeAllViews();
	    mLayout = null;
	}
	
	@Override
	public void onDestroy()
	{
		Log.i(LOGTAG, "onDestroy");
		super.onDestroy();
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) 
	{
		// Saved so onCreate can rebuild the same page when the arguments lack these keys.
		outState.putString(_UID_, mPage.getUID().toString());
		outState.putBoolean(_FAVS_, mPage.isFavorite());
	    super.onSaveInstanceState(outState);
	}
	
	@Override
	public void processControls(List<Control> controls)
	{
		// Only the collection returned by mPage.addControls is laid out, so views already in the
		// layout stay in place.
		addControlsTolayout(mPage.addControls(controls).iterator());
		// The placeholder is removed once the page holds any control.
		if(mPage.getIterator().hasNext())
		{
			// remove place holder text
			hidePlaceHolder();
		}
		mPage.saveNode();
	}
	
	public void updateLayout()
	{
		Log.i(LOGTAG, "updateLayout " + mPage.getUID());
		// All views, including the placeholder, are removed before the controls are added again in
		// page order.
		mLayout.removeAllViews();
		addControlsTolayout(mPage.getIterator());
		// For an empty page the loop adds nothing and the placeholder ends up alone at index 0.
		if(!mPage.getIterator().hasNext())
		{
			showPlaceHolder();
		}
		else
		{
			hidePlaceHolder();
		}
	}
	
	private void addControlsTolayout(Iterator<Control> iterator)
	{
		Control control;
		while(iterator.hasNext())
		{
			control = iterator.next();
			// A control without a view gets one inflated, prepared, tagged and registered for the
			// context menu; one with a view is reattached and refreshed.
			if(control.getView() == null)
			{
				View controlView = getActivity().getLayoutInflater().inflate(control.getPageLayout(), mLayout, false);		
				control.prepareView(controlView);
				controlView.setTag(control);
				registerForContextMenu(controlView);
				mLayout.addView(controlView, mPage.getIndex(control));
			}
			else
			{
				mLayout.addView(control.getView(), mPage.getIndex(control));
				control.updateView();
			}
		}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
	    super.setUserVisibleHint(isVisibleToUser);
	    // This hint can arrive before the fragment is attached, when getResources would throw.
	    if (getHost() == null) return;
	    // when user sees this fragment we register it with the add controls fragment (if existing)
	    if(isVisibleToUser && getResources().getBoolean(R.bool.has_three_panes))
	    {
	    	// Points an embedded add-controls dialog at the page the user now sees, so chosen
	    	// controls land on that page.
	    	AddControlsDialogFragment controldialogfrag = 
	    			(AddControlsDialogFragment)
	    			getActivity().getSupportFragmentManager().findFragmentByTag("add_controls_dialog");
	    	if(controldialogfrag != null)
	    	{
	    		controldialogfrag.setSelectControlListener(this);
	    	}
	    }
	}

	private TextView createPlaceHolder()
	{
		TextView placeholder = new TextView(getActivity());
		// The fixed id lets showPlaceHolder and hidePlaceHolder find the view with findViewById.
		placeholder.setId(PLACEHOLDERID);
		placeholder.setText(R.string.this_page_does_not_contain_any_devices);
		placeholder.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		placeholder.setPadding(20, 60, 20, 20);
		return placeholder;
	}
	
	private void showPlaceHolder()
	{
		TextView placeholder = (TextView) mLayout.findViewById(PLACEHOLDERID);
		// Adding only when absent keeps repeated calls from stacking placeholders.
		if(placeholder == null)
		{
			mLayout.addView(createPlaceHolder(), 0);
		}
	}
	
	private void hidePlaceHolder()
	{
		TextView placeholder = (TextView) mLayout.findViewById(PLACEHOLDERID);
		if (placeholder != null)
		{
			mLayout.removeView(placeholder);
		}
	}
}
