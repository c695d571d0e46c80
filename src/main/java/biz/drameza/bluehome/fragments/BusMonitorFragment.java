/*
 * Shows a live list of bus messages collected by a BusMonitorListener registered with the
 * connector. It reuses the connector's existing listener when there is one, so that listener's log
 * is kept. The list adapter wraps the listener's log and is set as the listener's interface, which
 * onDestroy clears. A button toggles pause and resume, and its Boolean tag tracks the paused
 * state; opening a context menu also pauses. The context menu sets a row's datapoint type, and a
 * plain click copies the row's destination address to the clipboard.
 */
package biz.drameza.bluehome.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.Toast;

import biz.drameza.MyApplication;
import biz.drameza.bluehome.R;
import biz.drameza.bluehome.adapter.BusMonitorListAdapter;
import biz.drameza.bluehome.datapoint.KNXMessage;
import biz.drameza.bluehome.network.BusMonitorListener;
import biz.drameza.bluehome.network.ConnectorProvider;
import biz.drameza.log.Log;

public class BusMonitorFragment extends ListFragment implements OnItemClickListener {

	private BusMonitorListener busMonitorListener;
	private BusMonitorListAdapter mListAdapter;
	private Button btnResume;
	/**
	 * Marks this fragment's context menu items, so onContextItemSelected ignores items from any
	 * other group.
	 */
	static private final int MY_MENU_GROUP_ID = 658715;

	public BusMonitorFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// reuse an existing listener from the ConnectorProvider if there is one
		try {
			// Looked up by the name BusMonitorListener. Any exception, such as a failed cast,
			// leaves the field null, and a new listener is then made and registered.
			busMonitorListener = (BusMonitorListener) ConnectorProvider.getConnector().getListener("BusMonitorListener");
		} catch (Exception e) {
			Log.e("Could not obtain ref to an existing BusMonitorListener");
		}
		if (busMonitorListener == null) {
			busMonitorListener = new BusMonitorListener();
			ConnectorProvider.getConnector().addListener(busMonitorListener);
		}

		// The adapter gets the listener's log list, and the listener reports to the adapter
		// through the interface set next.
		mListAdapter = new BusMonitorListAdapter(getActivity(), R.layout.monitor_list_item, busMonitorListener.getLog());
		busMonitorListener.setBusMonitorInterface(mListAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_busmonitor, container, false);
		btnResume = (Button) v.findViewById(R.id.btn_resume);
		// The tag is the paused flag, with true meaning paused. Each new view starts unpaused and
		// resumes the listener, even if it had been paused before.
		btnResume.setTag(false);// button initially false (not paused)

		busMonitorListener.resume();
		btnResume.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((Boolean) btnResume.getTag() == true) {
					busMonitorListener.resume();
					btnResume.setText(R.string.freeze);
					btnResume.setBackgroundResource(R.drawable.btn_default_normal_green);
					btnResume.setTag(false);
				} else {
					busMonitorListener.pause();
					btnResume.setText(R.string.resume);
					btnResume.setBackgroundResource(R.drawable.btn_default_normal_red);
					btnResume.setTag(true);
				}
			}
		});


		return v;
	}


	@Override
	public void onStart() {
		super.onStart();

		setListAdapter(mListAdapter);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		registerForContextMenu(getListView());
		getListView().setOnItemClickListener(this);
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Each item's order is its index in KNXMessage.datapointArray, which onContextItemSelected
		// reads back through getOrder; every item id is 0.
		for (int i = 0; i < KNXMessage.datapointArray.length; i++) {
			menu.add(MY_MENU_GROUP_ID, 0, i, KNXMessage.datapointArray[i]);
		}
		// pause here
		busMonitorListener.pause();
		btnResume.setText(R.string.resume);
		btnResume.setBackgroundResource(R.drawable.btn_default_normal_red);
		btnResume.setTag(true);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() == MY_MENU_GROUP_ID) {
			final AdapterContextMenuInfo info;
			try {
				// A menu info that is not an AdapterContextMenuInfo leaves the selection
				// unhandled.
				info = (AdapterContextMenuInfo) item.getMenuInfo();
			} catch (ClassCastException e) {
				return false;
			}
			// For example, choosing the third entry sets that row's datapoint type index to 2, and
			// then the list redraws.
			mListAdapter.getItem(info.position).setDatapointTypeIndex(item.getOrder());
			mListAdapter.notifyDataSetChanged();

			return true;
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
		// The row index is used directly on the listener's log, which is the same list the adapter
		// shows.
		String address = busMonitorListener.getLog().get(i).getDestination().toString();
		ClipboardManager clipboard = (ClipboardManager) MyApplication.getAppContext().getSystemService(
				Context.CLIPBOARD_SERVICE);
		// Nothing is copied or shown when the clipboard service is missing or the address is null.
		if (clipboard != null && address != null) {
			clipboard.setText(address);
			Toast.makeText(MyApplication.getAppContext(),
					address + " " + getActivity().getResources().getString(R.string.copied_to_clipboard),
					Toast.LENGTH_SHORT).show();
		}
	}

	public void refresh() {
		mListAdapter.notifyDataSetChanged();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		busMonitorListener.clearBusMonitorInterface();
	}
}
