/*
 * Keeps a connection indicator in the action bar and ties the shared connector to the activity's
 * lifecycle. Each onResume registers the activity as a connector listener and, depending on the
 * auto_reconnect preference, either starts LocalService or stops it, cancels any pending
 * disconnect, attaches the status and bus-monitor listeners and opens the link itself. onPause
 * removes the listener and, without auto_reconnect, schedules a close 2000 ms later that the next
 * resumed subclass can still cancel. Connector messages arrive in handleMessage and are drawn by
 * setConnectionIndicators, which posts to a handler so callers on other threads can use it.
 */
package biz.drameza.bluehome;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import biz.drameza.MyApplication;
import biz.drameza.bluehome.config.Config;
import biz.drameza.bluehome.network.BusMonitorListener;
import biz.drameza.bluehome.network.ConnectionListener;
import biz.drameza.bluehome.network.ConnectorProvider;
import biz.drameza.bluehome.network.NetworkMessage;
import biz.drameza.bluehome.network.StatusListener;
import biz.drameza.bluehome.service.LocalService;
import biz.drameza.log.Log;

import java.util.UUID;

public class BasicConnectionActivity extends FragmentActivity implements
		ConnectionListener, ScreenReceiver.ScreenActionReceiver {

	/**
	 * Set only by the mConnection callbacks, so it stays null until a bind completes and again
	 * after the service disconnects.
	 */
	private LocalService mBoundService;
	/**
	 * Set by doBindService and cleared by doUnbindService, so unbindService runs at most once per
	 * bind.
	 */
	private boolean mIsBound;
	/**
	 * Created in onCreate, which runs on the main thread, so runnables posted here can touch
	 * views.
	 */
	private Handler mHandler;
	/**
	 * Stays null below ICE_CREAM_SANDWICH because setupActionBar skips the custom view;
	 * setConnectionIndicators then does nothing.
	 */
	private TextView tvConnection;
	private ImageView imgConnection;
	/**
	 * A new random id per activity instance; onPause and onDestroy pass it to removeListener to
	 * drop this activity's registration.
	 */
	private String myListenerId = UUID.randomUUID().toString();
	/**
	 * Static, so every instance shares it: a close scheduled by one activity's onPause can be
	 * cancelled by the next activity's onResume.
	 */
	private static Handler mDisconnectHandler = new Handler();

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is cast to LocalService.LocalBinder to reach the service object.
			mBoundService = ((LocalService.LocalBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}
	};

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		mHandler = new Handler();
		setupActionBar();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Config is initialised before the preferences decide how the connection is kept.
		Config.init();
		Log.d("onResume:" + this.toString());

		// Added on every resume and removed in onPause, so the activity gets connector messages
		// while it is resumed.
		ConnectorProvider.getConnector().addListener(this);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(MyApplication.getAppContext());
		// A missing auto_reconnect preference counts as true.
		if (prefs.getBoolean("auto_reconnect", true)) {
			doStartService();
		} else {
			// Cancelling first keeps a close scheduled by a previous activity's onPause from
			// dropping the link this activity is about to use.
			cancelDelayedDisconnect();
			doStopService();
			// Attaches the status and bus-monitor listeners, if absent, before the link is opened.
			ensureBasicConnectionListenerSet();
			if (!ConnectorProvider.getConnector().isConnected()) {
				ConnectorProvider.getConnector().open();
			}
		}
	}

	public String getListenerId() {
		return myListenerId;
	}

	@Override
	public void onPostResume() {
		super.onPostResume();
		// Asks the connector for its state after onResume has registered this activity as a
		// listener.
		ConnectorProvider.getConnector().pingState();
	}

	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(null);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The listener is removed before any disconnect is scheduled.
		ConnectorProvider.getConnector().removeListener(getListenerId());
		Log.d("onPause");
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(MyApplication.getAppContext());
		if (prefs.getBoolean("auto_reconnect", true)) {
			// don't disconnect
		} else {
			// Gives another activity 2000 ms to resume and cancel the close before the link is
			// dropped.
			disconnectDelayed(2000);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ConnectorProvider.getConnector().removeListener(getListenerId());
	}

	@SuppressLint("NewApi")
	public void setupActionBar() {
		// The custom indicator view exists only on API 14 and later; below that nothing in this
		// method runs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ActionBar ab = getActionBar();
			ab.setCustomView(R.layout.connection_indicator);
			ab.setLogo(R.drawable.logo2);
			ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_SHOW_CUSTOM);
			tvConnection = (TextView) ab.getCustomView().findViewById(
					R.id.conn_txt);
			imgConnection = (ImageView) ab.getCustomView().findViewById(
					R.id.conn_img);
			// Tapping the status text opens the link when it is closed and does nothing when
			// connected.
			tvConnection.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if (!ConnectorProvider.getConnector().isConnected()) {
						ConnectorProvider.getConnector().open();
					}

				}
			});
			ImageView iv = (ImageView) findViewById(android.R.id.home);
			iv.setImageResource(R.drawable.logo2);
		}
	}

	/**
	 * Posted to the handler made in onCreate, so network threads may call this. CONNECTED and
	 * STATUS_CONNECTED show connected, OFFLINE_MODE_SET offline, and CHECK_HOST_SETTINGS a
	 * host-settings error. Any other code, such as STATUS_DISCONNECTED, shows offline or
	 * disconnected depending on Config.
	 */
	public void setConnectionIndicators(final int connectionStatus) {
		if (tvConnection != null) {
			mHandler.post(new Runnable() {
				public void run() {
					if (connectionStatus == NetworkMessage.CONNECTED || connectionStatus == NetworkMessage.STATUS_CONNECTED) {
						tvConnection.setText(R.string.connected);
						tvConnection.setTextColor(getResources().getColor(R.color.holo_green_dark));
						imgConnection.setImageResource(R.drawable.connected40);
					} else if (connectionStatus == NetworkMessage.OFFLINE_MODE_SET) {
						tvConnection.setText(R.string.offline);
						tvConnection.setTextColor(getResources().getColor(R.color.darker_gray));
						imgConnection.setImageResource(R.drawable.disconnected40);
					} else if (connectionStatus == NetworkMessage.CHECK_HOST_SETTINGS) {
						tvConnection.setText(R.string.check_host_settings);
						tvConnection.setTextColor(getResources().getColor(R.color.holo_red_dark));
						imgConnection.setImageResource(R.drawable.disconnected40);
					} else if (Config.checkIPGatewayInOfflineMode()) {
						tvConnection.setText(R.string.offline);
						tvConnection.setTextColor(getResources()
								.getColor(R.color.darker_gray));
						imgConnection
								.setImageResource(R.drawable.disconnected40);
					} else {
						tvConnection.setText(R.string.disconnected);
						tvConnection.setTextColor(getResources().getColor(R.color.holo_red_dark));
						imgConnection.setImageResource(R.drawable.disconnected40);
					}
				}
			});
		}
	}

	/**
	 * Network status ids are checked first, then CONNECTED, LINK_CLOSED, CHECK_HOST_SETTINGS and
	 * OFFLINE_MODE_SET; any other id is only logged.
	 */
	public void handleMessage(NetworkMessage msg) {
		int id = msg.getId();
		Log.i("message received: " + id);
		// Every branch passes the same id on unchanged; the branches differ only in what they log.
		if (NetworkMessage.isNetworkStatus(msg.getId())) {
			setConnectionIndicators(msg.getId());
		}
		else if (id == NetworkMessage.CONNECTED) {
			Log.d("Established connection");
			setConnectionIndicators(msg.getId());
		}
		else if (msg.getId() == NetworkMessage.LINK_CLOSED) {
			Log.d("Link closed");
			setConnectionIndicators(msg.getId());
		}
		else if (msg.getId() == NetworkMessage.CHECK_HOST_SETTINGS) {
			Log.d("Problem with host settings");
			setConnectionIndicators(msg.getId());
		}
		else if (msg.getId() == NetworkMessage.OFFLINE_MODE_SET) {
			setConnectionIndicators(msg.getId());
		}
	}

	/**
	 * Both screen callbacks from ScreenReceiver only log.
	 */
	public void onScreenOff() {
		Log.d("onScreenOff");
	}

	public void onScreenOn() {
		Log.d("onScreenOn");
	}

	void doBindService() {
		bindService(new Intent(BasicConnectionActivity.this,
				LocalService.class), mConnection, Context.BIND_AUTO_CREATE);
		// Set as soon as the bind is requested, before onServiceConnected delivers mBoundService.
		mIsBound = true;
	}

	void doUnbindService() {
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	void doStartService() {
		Intent svcIntent = new Intent(BasicConnectionActivity.this,
				LocalService.class);
		svcIntent.putExtra("caller", "basic");
		// A started service keeps running after this activity pauses; each resume with
		// auto_reconnect on calls this again and hands the running service a new intent.
		startService(svcIntent);
	}

	protected void doStopService() {
		Intent svcIntent = new Intent(BasicConnectionActivity.this,
				LocalService.class);
		// One stopService ends the started state however many times doStartService ran.
		stopService(svcIntent);
	}

	private void ensureBasicConnectionListenerSet() {
		// Listeners are looked up by name, so repeated resumes do not attach duplicates.
		if (!ConnectorProvider.getConnector().listenerAttached(
				"StatusListener")) {
			ConnectorProvider.getConnector().addListener(new StatusListener());
		}
		if (!ConnectorProvider.getConnector().listenerAttached(
				"BusMonitorListener")) {
			ConnectorProvider.getConnector().addListener(
					new BusMonitorListener());
		}
	}

	private void disconnectDelayed(long delayMillis) {
		// Runs on the shared static handler, so cancelDelayedDisconnect in any instance can remove
		// it.
		mDisconnectHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Only when still connected; the indicator switches to STATUS_DISCONNECTED before the link closes.
				if (ConnectorProvider.getConnector().isConnected()) {
					setConnectionIndicators(NetworkMessage.STATUS_DISCONNECTED);
					ConnectorProvider.getConnector().close();
				}
			}
		}, delayMillis);
	}

	private void cancelDelayedDisconnect() {
		// A null token removes every pending runnable on the shared handler, including ones posted
		// by other instances.
		mDisconnectHandler.removeCallbacksAndMessages(null);
	}
}
