package biz.drameza.bluehome.automaton;

import android.os.AsyncTask;

import biz.drameza.bluehome.control.Clock;
import biz.drameza.bluehome.control.Control;
import biz.drameza.bluehome.control.ControlCollection;

import java.util.Collection;

/**
 * Class to handle creation of alarms in the system to trigger task execution
 */
public class TaskLoader extends AsyncTask<Void, Void, Void> {

    /**
     * Runs off the UI thread. Every control returned for type "Clock" is cast to Clock and asked
     * to schedule its task.
     */
    @Override
    protected Void doInBackground(Void... params) {

        // Retrieve all clock controls
        Collection<Control> controls = ControlCollection.getControls("Clock", null);
        for (Control control : controls) {
            Clock clock = (Clock)control;
            clock.scheduleTask();
        }
        return null;
    }
}
