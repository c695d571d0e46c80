/*
 * Lists the rooms held in the shared RoomCollection and lets the user create, edit, reorder and
 * delete them. The adapter receives the collection's room list once in onCreate, and refresh only
 * calls notifyDataSetChanged after the collection changes. Taps go by position to an optional
 * OnRoomSelectedListener, and the long-press menu acts on the room at the adapter's item id.
 * Creating and editing both open AddRoomDialogFragment, whose save button writes the label and
 * icon to the room, adds it to the collection and refreshes the list fragment found at R.id.rooms.
 * IconAdapter draws the icon rows of that dialog's spinner.
 */
package biz.drameza.bluehome.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import biz.drameza.MyApplication;
import biz.drameza.bluehome.R;
import biz.drameza.bluehome.adapter.RoomListAdapter;
import biz.drameza.bluehome.model.Room;
import biz.drameza.bluehome.model.RoomCollection;
import biz.drameza.log.Log;

import java.util.UUID;

/* shows a list of rooms of the system */
public class RoomListerFragment extends ListFragment implements AdapterView.OnItemClickListener
{
	/**
	 * Created in onCreate and attached to the list in onStart.
	 */
	RoomListAdapter mListAdapter;
	
	/**
	 * While null, taps on rows do nothing.
	 */
	OnRoomSelectedListener mRoomSelectedListener = null;
	
	public interface OnRoomSelectedListener
	{
	    public void onRoomSelected(int position);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        Log.i("RoomListerActivity", "onCreate()");
        mListAdapter = new RoomListAdapter(getActivity(), R.layout.room_list_item, RoomCollection.getCollection().getRoomList());
        setHasOptionsMenu(true);
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Loads only when the collection is empty, so coming back to this fragment does not load
		// it again.
		if(RoomCollection.getCollection().size() == 0)
		{
			RoomCollection.getCollection().load();
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// Registering the ListView makes a long press on a row open the menu built in
		// onCreateContextMenu.
		registerForContextMenu(getListView());
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// The adapter and the click listener are set again on each start.
		setListAdapter(mListAdapter);
		
		getListView().setOnItemClickListener(this);
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.room, menu);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
        switch ( item.getItemId() )
        {
	        case R.id.create_room:
	        	// The new room is not in the collection yet; only the dialog's save button adds
	        	// it.
	        	Room room = new Room(getActivity().getString(R.string.new_room));
	        	AddRoomDialogFragment  dialog = AddRoomDialogFragment.getInstance(room);
	        	dialog.show(getFragmentManager(), "dialog");
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
        }
    }
	
	/* needed for popup context menu */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
	    super.onCreateContextMenu(menu, v, menuInfo);
	    getActivity().getMenuInflater().inflate(R.menu.room_list_item, menu);
	}
	
	/* handles context menuitem */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Returning false lets items from other menu groups go on to other fragments.
		if (item.getGroupId() != R.id.room_list_item) return false;
		
		AdapterView.AdapterContextMenuInfo info;
		// Menu info of another type means the item did not come from this list.
		try
		{
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e)
		{
			return false;
		}
		
		// The adapter's item id, not the row position, is used as the index into the collection.
		int position = (int) getListAdapter().getItemId(info.position);

	    switch (item.getItemId())
	    {
	        case R.id.edit_room:
	        	AddRoomDialogFragment  dialog = AddRoomDialogFragment.getInstance(RoomCollection.getCollection().getRoom(position));
	        	dialog.show(getFragmentManager(), "EDIT_ROOM_FRAGMENT");
	            return true;
	        case R.id.move_up:
	        	RoomCollection.getCollection().moveUp(position);
	        	refresh();
	            return true;
	        case R.id.move_down:
	        	RoomCollection.getCollection().moveDown(position);
	        	refresh();
	            return true;
	        case R.id.delete_room:
	        	// At least one room is kept: with one room left a toast is shown and nothing is
	        	// removed.
	        	if(RoomCollection.getCollection().size() > 1)
	        	{
	        		RoomCollection.getCollection().remove(position);
	        		refresh();
	        	}
	        	else
	        	{
	        		Toast.makeText(MyApplication.getAppContext(), R.string.you_cannot_remove_the_last_room, Toast.LENGTH_SHORT).show();
	        	}
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	public void setOnRoomSelectedListener(OnRoomSelectedListener listener)
	{
		this.mRoomSelectedListener = listener;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if(mRoomSelectedListener != null)
		{
			mRoomSelectedListener.onRoomSelected(position);
		}
	}
	
	public void refresh()
	{
		// The collection is changed in place, so the adapter is only told to redraw.
		mListAdapter.notifyDataSetChanged();
	}
	
	public void setSelectable(boolean selectable)
	{
		// Single choice with the selector drawable highlights the chosen room; otherwise choice is
		// turned off and the selector left as it was.
		if(selectable)
		{
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			getListView().setSelector(R.drawable.room_list_selector);
		}
		else
		{
			getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
		}
	}
	
	// DialogFragment used to edit several properties at once.
	public static class AddRoomDialogFragment extends DialogFragment
	{
		/**
		 * Create only through getInstance. The room is held in this field, and its id and label in
		 * the arguments.
		 */
		private Room mRoom;
		private EditText mLabelEditText;
		private Spinner mIconSpinner;
		/**
		 * -1 until the spinner's listener reports a position; the save button uses it as an index
		 * into icons.
		 */
		private int mIconIndex = -1;
		/**
		 * Resource ids from R.array.room_icons, in the same order as the spinner rows.
		 */
		private Integer [] icons;
		
		public static AddRoomDialogFragment getInstance(Room room)
		{
			AddRoomDialogFragment  dialog = new AddRoomDialogFragment();
			// The room object itself is kept, so saving edits that object.
			dialog.mRoom = room;
			// The room's id and label go into the arguments, so a dialog the framework recreates
			// finds the room again, or a new one.
			Bundle args = new Bundle();
			args.putSerializable("uid", room.getUID());
			args.putString("label", room.getLabel());
			dialog.setArguments(args);
			return dialog;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// After the framework recreates the dialog mRoom is null: the room is looked up by its
			// saved id in the collection, or else rebuilt from the saved id and label.
			if (mRoom == null)
			{
				UUID uid = (UUID) getArguments().getSerializable("uid");
				for (Room room : RoomCollection.getCollection().getRoomList())
					if (room.getUID().equals(uid))
						mRoom = room;
				if (mRoom == null)
					mRoom = new Room(uid, getArguments().getString("label"));
			}
			// get icon array
			TypedArray iconTypedArray = getResources().obtainTypedArray(R.array.room_icons);
			// The ids are copied into an array so the TypedArray can be recycled right after.
			icons = new Integer[(iconTypedArray.length())];
			for(int i = 0; i<iconTypedArray.length(); i++)
			{
				// An entry that is not a resource gives -1.
				icons[i] = iconTypedArray.getResourceId(i, -1);
			}
			iconTypedArray.recycle();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// get the layout inflater
			LayoutInflater inflater = getActivity().getLayoutInflater();
			// inflate the layout for the dialog
			View view = inflater.inflate(R.layout.dialog_create_room, null);
			// pass null as the parent view because it's going in the dialog layout
			builder.setView(view)
			// add action buttons
			.setMessage(R.string.create_edit_room)
			.setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					Editable label = mLabelEditText.getText();
					
					mRoom.setLabel(label.toString());
					// The icon is the one at the spinner position stored in mIconIndex.
					mRoom.setIcon(icons[mIconIndex]);
					
					// Both new and edited rooms are passed to add.
					RoomCollection.getCollection().add(mRoom);
					
					// The list fragment is looked up by its container id and told to redraw.
					RoomListerFragment rooms = (RoomListerFragment) getFragmentManager().findFragmentById(R.id.rooms);
					rooms.refresh();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
				}
			});
			
			mLabelEditText = (EditText)view.findViewById(R.id.room_label);
			mLabelEditText.setText(mRoom.getLabel());
			
			mIconSpinner = (Spinner) view.findViewById(R.id.spinner_icon);
			mIconSpinner.setAdapter(new IconAdapter(getActivity(), R.layout.spinner_room_icon, icons));
			mIconSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					mIconIndex = position;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
					
				}
			});
			
			boolean found = false;
			int i = -1;
			// Linear search for the room's icon. With three icons and the room's icon equal to
			// icons[1], i goes 0 (no match) then 1 (match) and the spinner selects 1. With no
			// match i stops at 2, found stays false and the spinner selects 0.
			while (!found && i < icons.length - 1)
			{
				i++;
				if(icons[i]==mRoom.getIcon())
				{
					found = true;
				}
				else
				{
					found = false;
				}
			}
			int iconSelectionId = 0;
			if(found)
			{
				iconSelectionId = i;
			}
			mIconSpinner.setSelection(iconSelectionId);
			
			AlertDialog a = builder.create();
			// The keyboard opens with the dialog for editing the label.
			a.getWindow().setSoftInputMode(
			         WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			
			return a;
		}
	}
	
	public static class IconAdapter extends ArrayAdapter<Integer>
	{
		/**
		 * The same array handed to the superclass, read by position in getCustomView.
		 */
		Integer [] icons;
		
		public IconAdapter(Context context, int textViewResourceId, Integer [] icons)
		{
			super(context, textViewResourceId, icons);
			this.icons = icons;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			return getCustomView(position, convertView, parent);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			return getCustomView(position, convertView, parent);
		}
		
		// builds the row showing the icon at the given position
		public View getCustomView(int position, View convertView, ViewGroup parent)
		{
			View row;
			// we want to reuse already constructed row views...
			if(null == convertView)
			{
				// A row is inflated only when there is no view to reuse.
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.spinner_room_icon, parent, false);
			}
			else
			{
				row = convertView;
			}
			// Get icon
			ImageView icon = (ImageView) row.findViewById(R.id.room_icon);
			icon.setImageResource(icons[position]);
			return row;
		}
	}
}
