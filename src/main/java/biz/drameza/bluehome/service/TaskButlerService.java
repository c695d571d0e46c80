package biz.drameza.bluehome.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.widget.Toast;

import biz.drameza.MyApplication;
import biz.drameza.bluehome.R;
import biz.drameza.bluehome.automaton.TaskAction;
import biz.drameza.bluehome.control.BasicControl;
import biz.drameza.bluehome.db.TaskActionContract;
import biz.drameza.bluehome.db.TaskContract;
import biz.drameza.bluehome.network.ConnectionListener;
import biz.drameza.bluehome.network.ConnectorProvider;
import biz.drameza.bluehome.network.NetworkMessage;
import biz.drameza.log.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service that executes the actions of a labelled task once the connector
 * reports that it is ready.
 */
public class TaskButlerService extends WakefulIntentService implements ConnectionListener {
    // Intent extra holding the label of the task to execute
    public static final String EXTRA_TASK_LABEL = "biz.drameza.bluehome.tasklabel";

    private boolean mIsBound;
    private LocalService mBoundService;
    /**
     * -1 when no task has the given label; handleMessage then runs nothing and unregisters.
     */
    int taskId;

    public TaskButlerService() {
        super("TaskButlerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String taskLabel;
        try {
            // A missing extras bundle throws here and is treated the same as a missing label.
            taskLabel = intent.getExtras().getString(EXTRA_TASK_LABEL);
            taskId = getTaskId(taskLabel);
        } catch(Exception e) {
            Log.e("User did not provide a task label.");
            return;
        }

        // Send notification
        NotificationHelper notificationHelper = new NotificationHelper();
        // The notification goes out before any action has run.
        notificationHelper.sendBasicNotification(this, taskLabel);

        // register to connector class
        ConnectorProvider.getConnector().addListener(this);

        //start bound service
        doStartService();
        // Starting keeps LocalService running after this service unbinds; binding sets
        // mBoundService.
        doBindService();
    }

    @Override
    public void handleMessage(NetworkMessage msg) {
        Log.d("Received message: " + msg.getId());
        // Every STATUS_CONNECTED or CONNECTED message schedules the actions again for as long as this listener
        // stays registered.
        if ( msg.getId() == NetworkMessage.STATUS_CONNECTED ||
                msg.getId() == NetworkMessage.CONNECTED ) {
            if (taskId == -1) {
                onTasksTerminated();
                return;
            }

            ArrayList<TaskAction> actionList = getActions(taskId);

            // find out how long all actions will take to update
            int reqUpdates = 0;
            for(TaskAction action:actionList) {
                // Do not update task actions that do not need updating, nor those whose control
                // cannot be loaded
                if (action.needsUpdate() && action.getControl() != null) {
                    // readValues returns the number of state reads issued; the cast requires every
                    // action's control to be a BasicControl.
                    reqUpdates += ((BasicControl)action.getControl()).readValues();
                }
            }

            // allow 100 ms per required state update
            long delay = 100 * reqUpdates;

            // Example: 3 required reads give 3 * 100 + 200 = 500 ms before the actions run.
            delay += 200L; // Error margin
            Log.i("Total delay: " + delay);
            // finally execute actions, after delay dependent required state update
            Timer timer = new Timer(true);
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Actions run on the timer thread, not the main thread.
                    for (TaskAction action : actionList) {
                        action.execute();
                    }

                    // unregister after 100 ms per executed action + 200 ms
                    Timer timer = new Timer(true);
                    TimerTask task = new TimerTask()
                    {
                        public void run() {
                            onTasksTerminated();
                        }
                    };
                    // Example: 4 actions give 4 * 100 + 200 = 600 ms before unregistering.
                    timer.schedule( task, actionList.size()*100L + 200L );
                }
            };
            timer.schedule(task, delay);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        doUnbindService();
        Log.i("onDestroy");
    }

    public void onTasksTerminated() {
        // Removes the listener by id and unbinds; LocalService stays started.
        ConnectorProvider.getConnector().removeListener(getListenerId());
        doUnbindService();
    }

    @Override
    public String getListenerId() {
        return "TaskButlerService";
    }


    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            mBoundService = ((LocalService.LocalBinder)service).getService();

            // Tell the user about this.
            Toast.makeText( TaskButlerService.this, R.string.local_service_connected,
                    Toast.LENGTH_SHORT).show();
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            // Because it is running in our same process, we should never
            // see this happen.
            mBoundService = null;
            Toast.makeText(  TaskButlerService.this, R.string.local_service_disconnected,
                    Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Returns the _id of the first row whose label matches, or -1 if none does.
     */
    private int getTaskId(String label) {
        // Variable in SELECT clause
        String[] projection = {
                "_id"
        };
        // Show only selected
        String selection = "label=?";

        ArrayList<String> selectionArgs = new ArrayList<String>();
        // The label is passed as a selection argument, not inserted into the selection text.
        selectionArgs.add(label);

        // Look up the task by its label
        Cursor c = MyApplication.getAppContext().getContentResolver().query(
                TaskContract.CONTENT_URI,
                projection,
                selection,
                selectionArgs.toArray(new String[selectionArgs.size()]),
                null);

        if (c.moveToFirst()) {
            int id = c.getInt(0);
            c.close();
            return id;
        }

        c.close();
        // Signalize no such task
        return -1;
    }

    private ArrayList<TaskAction> getActions(int taskId) {
        ArrayList<TaskAction> actionList = new ArrayList<>();
        Cursor c = MyApplication.getAppContext().getContentResolver().query(
                TaskActionContract.CONTENT_URI,
                TaskAction.getProjection(),
                "task=?",
                new String[]{Integer.toString(taskId)},
                null
        );

        // Rows that TaskAction.load cannot turn into an action are logged and skipped, so the list
        // can be shorter than the rows.
        while( c.moveToNext() ) {
            TaskAction action = TaskAction.load(c);

            if (action != null) {
                actionList.add(action);
            } else {
                Log.e("ActionTask loader returned null for taskID=" + taskId);
            }
        }
        c.close();
        return actionList;
    }

    void doBindService() {
        // Establish a connection with the service.  We use an explicit
        // class name because we want a specific service implementation that
        // we know will be running in our own process (and thus won't be
        // supporting component replacement by other applications).
        bindService(new Intent( TaskButlerService.this,
                LocalService.class), mConnection, Context.BIND_AUTO_CREATE);
        // mIsBound lets doUnbindService unbind only once per bind, whether called from
        // onTasksTerminated or onDestroy.
        mIsBound = true;
    }

    void doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    void doStartService() {
        // If not already started start the service
        Intent i = new Intent( TaskButlerService.this, LocalService.class);
        i.putExtra("caller","butler");
        startService(i);
    }

    protected void doStopService() {
        Intent i = new Intent(this, LocalService.class);
        stopService(i);
    }

}
