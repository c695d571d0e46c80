/*
 * Runs stored tasks end to end against a KNX/IP gateway listening on 127.0.0.2. The Execute button
 * of the task actions activity sends each action's value to the bus, reading first where an action
 * needs the current state, and posts a notification titled with the task. Then both broadcast
 * receivers are fired by explicit intent and must start TaskButlerService with the task label,
 * holding a wake lock until Host.settle has run the service. A last task shows that a heating step
 * with no known setpoint is skipped while its mode action is still written.
 */
package biz.drameza.bluehome;

import static biz.drameza.bluehome.ControlEditor.create;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.UUID;

import biz.drameza.bluehome.automaton.Task;
import biz.drameza.bluehome.automaton.TaskAction;
import biz.drameza.bluehome.automaton.ui.TaskActionsFragment;
import biz.drameza.bluehome.config.Config;
import biz.drameza.bluehome.control.Control;
import biz.drameza.bluehome.control.ControlCollection;
import biz.drameza.bluehome.control.DimmerAbsolute;
import biz.drameza.bluehome.control.HeatingControl;
import biz.drameza.bluehome.control.Switch;
import biz.drameza.bluehome.service.LocalService;
import biz.drameza.bluehome.service.OnAlarmReceiver;
import biz.drameza.bluehome.service.OnStartTaskReceiver;
import biz.drameza.bluehome.service.TaskButlerService;
import stubs.Host;
import stubs.KnxIpGateway;
import tuwien.auto.calimero.dptxlator.DPTXlatorBoolean;

/**
 * A task runs once from its Execute button; the start receiver (open to other apps) and the
 * alarm receiver hand its label on.
 */
@RunWith(RobolectricTestRunner.class)
public class RunTaskTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void executeReadsWhatTheActionsNeedAndSendsThemToTheBus() throws Exception {
		KnxIpGateway gateway = new KnxIpGateway("127.0.0.2", 3671);
		try {
			Config.setIPGatewayAddress("127.0.0.2");
			// the lamp is on: toggling it has to read that first
			DPTXlatorBoolean on = new DPTXlatorBoolean(DPTXlatorBoolean.DPT_SWITCH);
			on.setValue(true);
			// Puts true on 5/0/2, which the lamp is given below, so the toggle's read finds the
			// lamp on.
			gateway.sendGroupWrite("5/0/2", on);
			create(new Switch(), "Lamp", "5/0/1", "5/0/2");
			create(new DimmerAbsolute(), "Dimmer", "", "", "5/1/1", "");
			Task task = new Task(-1, "Evening");
			task.store();
			// an action whose device has since been deleted: the others still run
			TaskAction gone = new TaskAction(task.getID(), "Gone", UUID.randomUUID().toString());
			// Its UID matches no control, yet it asks for a read; the run must carry on past it.
			gone.setNeedsUpdate(1);
			gone.store();
			action(task, "Lamp", Switch.TOGGLE_ACTION, null, 1);
			action(task, "Dimmer", DimmerAbsolute.DIM_ACTION, "60", -1);

			TaskActionsFragment.TaskActionsActivity actions = Host.launch(new Intent(app,
					TaskActionsFragment.TaskActionsActivity.class).putExtra("id", task.getID()).putExtra("label", "Evening"));
			// the link is up already, as once the main screen has started it
			app.startService(new Intent(app, LocalService.class));
			// Waits up to 100 rounds of about 100 ms for LocalService to connect, so Execute finds
			// the link up.
			for (int i = 0; i < 100 && !gateway.isConnected(); i++)
				Host.settle(100);
			actions.findViewById(R.id.btnExecute).performClick();
			Host.settle(3000);
			// Toggling an on lamp writes 0.
			assertArrayEquals(new byte[] { 0 }, gateway.awaitWrite("5/0/1", 3000));
			// The 60 of the dim action scaled to a byte: 60 × 255 / 100 = 153, which is 0x99.
			assertArrayEquals(new byte[] { (byte) 0x99 }, gateway.awaitWrite("5/1/1", 3000));
			// No second write on either address: the first wait covers the time, so the second
			// needs none.
			assertNull(gateway.awaitWrite("5/0/1", 1000));
			assertNull(gateway.awaitWrite("5/1/1", 0));
			Notification note = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
					.getAllNotifications().get(0);
			assertEquals("Evening", shadowOf(note).getContentTitle());

			// The start receiver must be exported, or other apps could not broadcast to it.
			assertTrue(app.getPackageManager().getReceiverInfo(new ComponentName(app, OnStartTaskReceiver.class), 0).exported);
			for (Class<?> receiver : new Class<?>[] { OnStartTaskReceiver.class, OnAlarmReceiver.class }) {
				app.sendBroadcast(new Intent().setClassName(app.getPackageName(), receiver.getName())
						.putExtra(TaskButlerService.EXTRA_TASK_LABEL, "Evening"));
				ShadowLooper.idleMainLooper();
				// Peek leaves the intent queued, so the settle below is what starts the service.
				Intent started = shadowOf(app).peekNextStartedService();
				assertEquals(TaskButlerService.class.getName(), started.getComponent().getClassName());
				assertEquals("Evening", started.getStringExtra(TaskButlerService.EXTRA_TASK_LABEL));
				// the wake lock is held until the service has done its work
				assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
				Host.settle(1000);
				assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
			}

			// No setpoint reported yet: a step up has nothing to start from; the mode still goes out.
			create(new HeatingControl(), "Radiator", "5/2/1", "", "", "", "", "", "5/2/2", "5/2/3");
			Task warmer = new Task(-1, "Warmer");
			warmer.store();
			action(warmer, "Radiator", HeatingControl.SETPOINT_UP_ACTION, null, -1);
			action(warmer, "Radiator", HeatingControl.MODE_ACTION, "Comfort", -1);
			app.sendBroadcast(new Intent().setClassName(app.getPackageName(), OnStartTaskReceiver.class.getName())
					.putExtra(TaskButlerService.EXTRA_TASK_LABEL, "Warmer"));
			Host.settle(3000);
			// Comfort goes out as mode byte 1, the mapping HeatingTranslatorsTest checks.
			assertArrayEquals(new byte[] { 1 }, gateway.awaitWrite("5/2/1", 3000));
			assertNull(gateway.awaitWrite("5/2/2", 0));
		} finally {
			gateway.close();
		}
	}

	/**
	 * Finds the control by label among all controls (get throws if none has it) and stores an
	 * action pointing at its UID; needsUpdate 1 asks for a read before running, -1 does not.
	 */
	private static void action(Task task, String label, int action, String param, int needsUpdate) {
		Control control = ControlCollection.getControls(null).stream()
				.filter(c -> c.getLabel().equals(label)).findFirst().get();
		TaskAction taskAction = new TaskAction(task.getID(), label, control.getUID().toString());
		taskAction.setAction(action);
		taskAction.setParam(param);
		taskAction.setNeedsUpdate(needsUpdate);
		taskAction.store();
	}
}
