/*
 * Runs the main screen: a room list and, when the layout has a visible pane2, a room pager beside
 * it and a right pane with favourites or a logo; otherwise picking a room starts RoomActivity.
 * onCreate loads config and tasks, fixes orientation and registers a screen receiver before the
 * base onCreate, then finds or creates the fragments. Menu items start activities or swap
 * fragments in config_pane depending on the has_three_panes resource. Network messages pass
 * through the base indicator logic and also refresh the room pages when the status changes.
 * onDestroy shuts down the timer service, unregisters the receiver and stops the local service.
 */
package biz.drameza.bluehome;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import biz.drameza.bluehome.adapter.LogListAdapter;
import biz.drameza.bluehome.automaton.TaskLoader;
import biz.drameza.bluehome.automaton.TimerService;
import biz.drameza.bluehome.automaton.ui.MultiPaneTaskActivity;
import biz.drameza.bluehome.automaton.ui.TasksFragment;
import biz.drameza.bluehome.config.Config;
import biz.drameza.bluehome.control.ControlCollection;
import biz.drameza.bluehome.db.LogDatabaseConnector;
import biz.drameza.bluehome.dialogs.HTMLDialog;
import biz.drameza.bluehome.fragments.BusMonitorFragment;
import biz.drameza.bluehome.fragments.CreateControlDialogFragment;
import biz.drameza.bluehome.fragments.EditControlsFragment;
import biz.drameza.bluehome.fragments.FavoritesRoomPagerFragment;
import biz.drameza.bluehome.fragments.LogoFragment;
import biz.drameza.bluehome.fragments.RoomListerFragment;
import biz.drameza.bluehome.fragments.RoomPagerFragment;
import biz.drameza.bluehome.model.RoomCollection;
import biz.drameza.bluehome.network.ConnectorProvider;
import biz.drameza.bluehome.network.NetworkMessage;
import biz.drameza.bluehome.preferences.SettingsActivity;
import biz.drameza.log.Log;

/**
 * The Class BlueHomeActivity. Well, this is the main class and is meant to
 * provide almost all features.
 */
public class BlueHomeActivity extends BasicConnectionActivity implements
		RoomListerFragment.OnRoomSelectedListener, RoomPagerFragment.OnViewCreatedListener {

	private static final String LOGTAG = "BlueHome Main";

	private BroadcastReceiver mReceiver;
	/**
	 * Null whenever the favourites pane is not showing; the monitor and logo panes clear it so
	 * showFavoritesPane builds a new one.
	 */
	FavoritesRoomPagerFragment mFavsPagerFragment;

	Handler mHandler;

	RoomListerFragment mRoomListerFragment;

	RoomPagerFragment mRoomPagerFragment;

	/**
	 * True only when pane2 exists and is visible; it decides between showing a room in the pager
	 * and starting RoomActivity.
	 */
	boolean mIsThreePane = false;
	/**
	 * Set to 0 in onCreate, updated by onRoomSelected and saved under "roomindex".
	 */
	int mRoomIndex = -1;

	/**
	 * Id of the purchase item added in code and matched in onOptionsItemSelected.
	 */
	private final static int MENU_ITEM_GET_UNLOCKER = 123456;
	private final static String UNLOCKER_APP_PACKAGE_NAME = "biz.drameza.bluehome.unlocker";

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle bundle) {
		Log.d("onCreate");
		// Clearing the flag makes this init reload the configuration even if it was loaded before.
		Config.setInitialized(false);
		Config.init();
		new TaskLoader().execute();
		// Large screens are locked to landscape and others to portrait, with the sensor choosing
		// which side is up.
		if (getResources().getBoolean(R.bool.large_screen)) {
			setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		ConnectorProvider.getConnector().resetNrWRTs();

		IntentFilter screenStateFilter = new IntentFilter(
				Intent.ACTION_SCREEN_ON);
		screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
		mReceiver = new ScreenReceiver(this);
		// Registered here and unregistered in onDestroy; the receiver reports screen on and off to
		// this activity.
		registerReceiver(mReceiver, screenStateFilter);

		// The base onCreate creates the handler and action bar indicator before the layout is set.
		super.onCreate(bundle);
		mIsThreePane = false;
		setContentView(R.layout.main_layout);

		// finding & settings Fragments
		mRoomListerFragment = (RoomListerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.rooms);
		// the layout is multipane if it shows a visible second pane
		View pane2 = findViewById(R.id.pane2);
		mIsThreePane = (pane2 != null && pane2.getVisibility() == View.VISIBLE);

		mRoomListerFragment.setOnRoomSelectedListener(this);
		// Rooms stay selected in the list only when the pager is shown beside it.
		mRoomListerFragment.setSelectable(mIsThreePane);
		mRoomIndex = 0;

		if (mIsThreePane) {
			mRoomPagerFragment = new RoomPagerFragment();
			mRoomPagerFragment.setOnViewCreatedListener(this);
			// The pager calls onViewCreated once its view exists, which then shows mRoomIndex.
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.pane2, mRoomPagerFragment).commit();
		}

	}

	@Override
	protected void onStart() {
		// test if we got any URI from opening
		super.onStart();
		// A URI in the launching intent is only logged.
		Uri uri = getIntent().getData();
		if (uri != null) {
			Log.e(LOGTAG, "Received onStart URI: " + uri.toString());
		}
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// Replacing the intent makes later getIntent calls, such as the one in onStart, see the
		// newest intent.
		setIntent(newIntent);
		Log.e(LOGTAG, "onNewIntent");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.i(LOGTAG, "onResume");

		if (mIsThreePane) {
			// With an empty room collection nothing is selected or shown.
			if (RoomCollection.getCollection().size() > 0) {
				mRoomListerFragment.getListView().setSelection(mRoomIndex);
				onRoomSelected(mRoomIndex);
				showRightPane();
			}
		}
	}

	private void restoreSelection(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if (mIsThreePane) {
				// A saved index is used only in multipane; a missing key gives room 0.
				onRoomSelected(savedInstanceState.getInt("roomindex", 0));
			}
		}
	}

	@Override
	public void onPostResume() {
		super.onPostResume();
		Log.i("onPostResume");
		// showWhatNewDialog updates the stored previous code, so the dialog appears once per
		// version increase.
		if (Config.getVersionCode() > Config.getPreviousVersionCode()) {
			showWhatNewDialog();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.e(LOGTAG, "restored previous room");
		restoreSelection(savedInstanceState);
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!mIsThreePane) {
			getMenuInflater().inflate(R.menu.main, menu);
		} else {
			getMenuInflater().inflate(R.menu.main_multipane, menu);
			// deal with toggle menu item
			MenuItem item = menu.findItem(R.id.show_hide_favorites);
			if (Config.getShowHideFavorites()) {
				item.setTitle(R.string.hide_favorites);
			} else {
				item.setTitle(R.string.show_favorites);
			}
		}
		// Lite mode adds the purchase item at order 20, shown as an action with text on API 11 and
		// later when there is room.
		if (Config.inLiteMode()) {
			MenuItem item = menu.add(Menu.NONE, MENU_ITEM_GET_UNLOCKER,
					20,
					R.string.purchase);
			item.setIcon(R.drawable.ic_lockscreen_unlock_normal);
			if (Build.VERSION.SDK_INT >= 11) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
		}
		return true;
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onOptionsItemSelected(MenuItem item) {
		FragmentManager fm = getSupportFragmentManager();
		// The whole back stack, such as an embedded create-control fragment, is popped before any
		// item is handled.
		fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		switch (item.getItemId()) {
		case R.id.edit_controls:
			
			// The has_three_panes resource, not mIsThreePane, decides which edit screen starts.
			if (getResources().getBoolean(R.bool.has_three_panes)) {
				Intent intent = new Intent(this, MultiPaneEditActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this,
						EditControlsFragment.EditControlsActivity.class);
				startActivity(intent);
			}
			return true;
		case R.id.tasks:
			if (getResources().getBoolean(R.bool.has_three_panes)) {
				Intent intent = new Intent(this, MultiPaneTaskActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, TasksFragment.TasksActivity.class);
				startActivity(intent);
			}
			return true;
		case R.id.monitor:
			if (getResources().getBoolean(R.bool.has_three_panes)) {
				BusMonitorFragment busFrag = new BusMonitorFragment();
				// The monitor takes the favourites' pane, so showFavoritesPane builds it again.
				mFavsPagerFragment = null;
				fm.beginTransaction().replace(R.id.config_pane, busFrag)
						.commit();
			} else {
				Intent busIntent = new Intent(this, BusMonitorActivity.class);
				startActivity(busIntent);
			}
			return true;
		case R.id.create_control:
			// In lite mode three controls is the cap: with three already present a toast shows and
			// no dialog opens.
			if (Config.inLiteMode()
					&& ControlCollection.getControlCount() >= 3) {
				Toast.makeText(this, "Device limit for Demo mode reached.",
						Toast.LENGTH_SHORT).show();
			} else {
				CreateControlDialogFragment dialogFragment = new CreateControlDialogFragment();
				// On three-pane layouts the dialog fragment is embedded in config_pane and put on
				// the back stack, so Back brings the earlier pane back.
				if (getResources().getBoolean(R.bool.has_three_panes)) {
					FragmentTransaction ft = fm.beginTransaction();
					ft.replace(R.id.config_pane, dialogFragment, "dialog");
					ft.addToBackStack(null);
					ft.commit();
				} else {
					dialogFragment.show(fm, "dialog");
				}
			}
			return true;
		case R.id.settings:
			Intent settingsIntent = new Intent(BlueHomeActivity.this,
					SettingsActivity.class);
			startActivity(settingsIntent);
			return true;
		case R.id.about:
			HTMLDialog.showDialog(this, R.string.about, R.raw.about);
			return true;
		case R.id.debug_log:
			new LogDatabaseConnector();
			LogListAdapter mLogListAdapter = new LogListAdapter(this,
					R.layout.log_list_item, LogDatabaseConnector.getLogs());
			mLogListAdapter.showInAlertDialog(this);
			return true;
		case R.id.show_hide_favorites:
			Config.toggleShowHideFavorites();
			showRightPane();
			return true;
		case MENU_ITEM_GET_UNLOCKER:
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + UNLOCKER_APP_PACKAGE_NAME));
			// The catch shows a toast when no installed app can open the market URI.
			try {
				startActivity(browserIntent);
			} catch (Exception e) {
				Toast.makeText(this, R.string.no_market, Toast.LENGTH_LONG).show();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRoomSelected(int index) {
		// Stored first so onViewCreated and onSaveInstanceState use the latest choice.
		mRoomIndex = index;
		if (mIsThreePane) {
			mRoomPagerFragment.displayRoom(index);
		} else {
			Intent roomIntent = new Intent(this, RoomActivity.class);
			roomIntent.putExtra(RoomActivity.ROOMID, index);
			startActivity(roomIntent);
		}
	}

	@Override
	public void onViewCreated() {
		// The pager's view is made again when a pane given to a checklist comes back.
		mRoomPagerFragment.displayRoom(mRoomIndex);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The index is put before the base saves its state and read back by restoreSelection.
		outState.putInt("roomindex", mRoomIndex);
		super.onSaveInstanceState(outState);
	}

	public void onPause() {
		super.onPause();
		Log.d("onPause");
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		Log.i(LOGTAG, "onDestroy");
		// The service is stopped here even when auto_reconnect is on.
		super.onDestroy();
		ConnectorProvider.getConnector();
		Config.cleanDatapoints();
		// The timer service singleton is shut down along with the activity.
		TimerService.getInstance().shutdown();
		unregisterReceiver(mReceiver);
		doStopService();
	}

	/**
	 * Show favorites pane.
	 */
	private void showFavoritesPane() {
		// An existing favourites fragment is kept, so repeated showRightPane calls do not rebuild
		// it.
		if (mFavsPagerFragment == null) {
			mFavsPagerFragment = new FavoritesRoomPagerFragment();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.config_pane, mFavsPagerFragment, "favorites")
					.commit();
		}
	}

	private void showLogoPane() {
		// Clearing the field makes the next showFavoritesPane create a fresh fragment.
		mFavsPagerFragment = null;
		LogoFragment logoFrag = new LogoFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.config_pane, logoFrag).commit();
	}

	private void showRightPane() {
		// The toggle in Config picks between favourites and the logo.
		if (Config.getShowHideFavorites()) {
			showFavoritesPane();
		} else {
			showLogoPane();
		}
	}

	/**
	 * This is used to warn the user about the limitations of the demo version.
	 * 
	 * @param msgResId
	 *            the id of the warning message string.
	 */
	public void showDemoWarning(int msgResId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msgResId)
				.setTitle("Demo Mode")
				.setIcon(R.drawable.ic_dialog_alert)
				.setPositiveButton(R.string.got_it,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// user pressed ok
							}
						});
		builder.show();
	}
	/**
	 * -1 matches no status, so the first status always refreshes; a repeated STATUS_CONNECTED
	 * after that is skipped.
	 */
	private int lastConnectorState = -1;

	public void handleMessage(NetworkMessage msg) {
		// The base class updates the indicator before the room pages are refreshed.
		super.handleMessage(msg);
		int id = msg.getId();
		// A status refreshes only when it differs from the last one; CONNECTED and LINK_CLOSED always refresh.
		if (NetworkMessage.isNetworkStatus(id)  && lastConnectorState != id ) {
			lastConnectorState = id;
			refreshRoomPanes();
		}
		else if (id == NetworkMessage.CONNECTED) {
			refreshRoomPanes();
		}
		else if (msg.getId() == NetworkMessage.LINK_CLOSED) {
			refreshRoomPanes();
		}
	}
	
	private void refreshRoomPanes() {
		// mRoomPagerFragment is created in onCreate whenever mIsThreePane is true, so it is set
		// when this branch runs.
		if (mIsThreePane) {
			mRoomPagerFragment.refreshPages();
			if (mFavsPagerFragment != null) mFavsPagerFragment.refreshPages();
			Log.e("Refreshed pages");
		}
	}

	/**
	 * Method to display the What's new screen. Used when version code
	 * is bumped in order to provide info about new features, changes,
	 * or bug fixes.
	 */
	public void showWhatNewDialog() {
		HTMLDialog.showDialog(this, R.string.whatsnew, R.raw.whatsnew);
		// mark new version code as used
		Config.updatePreviousVersionCode();
	}
}
