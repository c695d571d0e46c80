package biz.drameza.bluehome.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import biz.drameza.bluehome.BlueHomeActivity;
import biz.drameza.bluehome.R;
import biz.drameza.bluehome.config.Config;
import biz.drameza.bluehome.network.BusMonitorListener;
import biz.drameza.bluehome.network.ConnectionListener;
import biz.drameza.bluehome.network.ConnectorProvider;
import biz.drameza.bluehome.network.NetworkMessage;
import biz.drameza.bluehome.network.StatusListener;
import biz.drameza.log.Log;

/**
 * Foreground service that owns the connection: it connects on each start command, reacts to
 * connector messages and keeps its notification in step with the connection state.
 */
public class LocalService extends Service implements ConnectionListener {
    private NotificationManager mNM;

    // Use this to identify listener with unified connector
    public static final String LISTENERID = "LocalService";

    // Unique Identification Number for the Notification.
    // We use it on Notification start, and to cancel it.
    private int NOTIFICATION = R.string.local_server_started;
    /**
     * Set when a Connect thread is started and cleared by it once it stops retrying; reconnect and
     * performConnection skip their work while it is true.
     */
    private volatile boolean connecting = false;
    /**
     * Checked by the Connect loop so retries stop once the service is destroyed.
     */
    private volatile boolean destroyed = false;

    public static final String NOTIFICATION_CHANNEL_ID = "biz.drameza.bluehome";
    private String firstCaller;

    /**
     * Class for clients to access.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with
     * IPC.
     */
    public class LocalBinder extends Binder {
        public LocalService getService() {
            return LocalService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i("onCreate");

        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Run in the foreground with a status bar notification.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            startMyOwnForeground();
        } else {
            startForeground(NOTIFICATION, createNotification());
        }

        ConnectorProvider.getConnector().addListener(this);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground(){

        // The channel id must match the one passed to the builder in createNotification.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "My Background Service",
                NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        startForeground(NOTIFICATION, createNotification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("Received start id " + startId + ": " + intent);

        // Config is initialised before connecting, since connect reads the gateway address from
        // it.
        Config.init();

        // Basic listeners (status can be received over listener)
        ensureBasicConnectionListenerSet();

        // Trying to open a connection
        connect();

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Set first so a running Connect loop exits on its next check.
        destroyed = true;
        Log.i("onDestroy");

        // Clears all Listeners from other classes/fragments
        ConnectorProvider.getConnector().clearListeners();

        // Close the connection
        ConnectorProvider.getConnector().close();

        // Cancel the persistent notification.
        mNM.cancel(NOTIFICATION);

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("onBind");
        return mBinder;
    }

    /**
     * Show a notification while this service is running.
     */
    private void updateNotification() {
        // Reuses the foreground id, so the existing notification is replaced, not duplicated.
        mNM.notify(NOTIFICATION, createNotification());
    }

    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new LocalBinder();


    private void ensureBasicConnectionListenerSet() {
        // Checked by listener id so repeated start commands do not attach extra status or bus
        // monitor listeners.
        if (!ConnectorProvider.getConnector().listenerAttached(StatusListener.LISTENERID))
            ConnectorProvider.getConnector().addListener(new StatusListener());
        if (!ConnectorProvider.getConnector().listenerAttached(BusMonitorListener.LISTENERID))
            ConnectorProvider.getConnector().addListener(new BusMonitorListener());
    }

    private void connect() {
        // Ping if already connected, otherwise start connecting when a gateway address is configured.

        ConnectorProvider.getConnector().addListener(this);

        // An empty gateway address means nothing is configured, so no attempt is made.
        if ( ConnectorProvider.getConnector().isConnected() )
            ConnectorProvider.getConnector().pingState();
        else if (!Config.getIPGatewayAddress().equals("") && !ConnectorProvider.getConnector().isConnected() )
            performConnection();

    }

    private void disconnect( ) {
        ConnectorProvider.getConnector().close();
    }

    private void reconnect() {
        // Skipped while a Connect thread is retrying, so its loop is not cut short by close.
        if (!connecting) {
            disconnect();
            connect();
        }
    }

    private synchronized void performConnection() {
        // only try to connect if we are not in offline mode
        // and we are not already trying to connect
        if ( ConnectorProvider.getConnector().inOfflineMode() == false && connecting == false ) {
            Connect conn = new Connect();
            connecting = true;
            conn.start();
        }
    }

    /**
     * Calls open, then waits 15 s before checking again, until connected, offline or destroyed.
     */
    private class Connect extends Thread {
        public void run() {
            while ( !ConnectorProvider.getConnector().isConnected() &&
                    !ConnectorProvider.getConnector().inOfflineMode() &&
                    !destroyed ) {
                try {
                    Log.i("Trying to connect");
                    ConnectorProvider.getConnector().open();
                    sleep(15000);
                } catch (InterruptedException e) {
                    // An interrupt only ends the current wait; the loop then tries again.
                    e.printStackTrace();
                }
            }

            connecting = false;
        }
    }

    @Override
    public void handleMessage(NetworkMessage msg) {
        int id = msg.getId();
        Log.d("Received message: " + id);

        // A lost, failed or timed-out link reconnects, offline mode disconnects, online mode
        // connects; CONNECTED and all other ids only refresh the notification.
        switch(id) {
            case NetworkMessage.CONNECTED:
                break;

            case NetworkMessage.LINK_CLOSED:
            case NetworkMessage.COULD_NOT_CONNECT:
            case NetworkMessage.CONNECTION_TIMED_OUT:
            case NetworkMessage.COULD_NOT_SEND_MESSAGE:
                reconnect();
                break;

            case NetworkMessage.OFFLINE_MODE_SET:
                disconnect();
                break;

            case NetworkMessage.ONLINE_MODE_SET:
                connect();
                break;

            default:
                break;
        }

        // Runs for every message so icon and text follow the current connection state.
        updateNotification();
    }

    private Notification createNotification() {
        int icon;
        int text;

        if (ConnectorProvider.getConnector().isConnected()) {
            icon = R.drawable.icon_small;
            text = R.string.connected;
        } else {
            icon = R.drawable.icon_orange_small;
            text = R.string.disconnected;
        }


        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
        .setSmallIcon(icon)
        .setContentTitle(getText(R.string.app_name))
        .setContentText(getText(text));

        // The PendingIntent to launch our activity if the user selects this notification
        Intent backToActivity = new Intent(this, BlueHomeActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing activity forward instead of stacking a new
        // one; NEW_TASK is required when starting an activity from a service.
        backToActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, backToActivity, 0);



        builder.setContentIntent(contentIntent);

        return builder.build();
    }


    @Override
    public String getListenerId() {
        return LISTENERID;
    }
}
