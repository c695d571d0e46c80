/*
 * Drives the app through one Robolectric run in three stages, each checked before the next begins.
 * A boot broadcast must start TaskButlerService under a held wake lock and let it end without
 * work. A challenge broadcast must be answered by a response broadcast. Once a device and task
 * actions exist, the test screen must open on an action dialog.
 */
package biz.drameza.bluehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import biz.drameza.bluehome.automaton.TaskAction;
import biz.drameza.bluehome.automaton.ui.ActionDialogFragment;
import biz.drameza.bluehome.control.Switch;
import biz.drameza.bluehome.service.TaskButlerService;
import stubs.Host;

/** Boot starts the task service with no task, the challenge is answered, the test screen. */
@RunWith(RobolectricTestRunner.class)
public class BootChallengeTestScreenTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void bootChallengeAndTestScreen() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.settle(0);
		// ShadowPowerManager reports the most recently created wake lock, which must already be
		// held once the boot broadcast has been handled.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		Intent started = shadowOf(app).peekNextStartedService();
		assertEquals(TaskButlerService.class.getName(), started.getComponent().getClassName());
		assertFalse(started.hasExtra(TaskButlerService.EXTRA_TASK_LABEL));
		// With no label the service runs no task: no notification, and it ends and frees the lock.
		for (int i = 0; i < 50 && lock.isHeld(); i++)
			Host.settle(100);
		// Reached when the lock is released or after 50 rounds of settle(100); a lock still held
		// then fails the test.
		assertFalse(lock.isHeld());
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.size());

		// The text goes in the "challenge" extra; the answer is found by action among every
		// broadcast sent so far, and the last match is kept.
		app.sendBroadcast(new Intent("biz.drameza.bluehome.challenge").putExtra("challenge", "hello"));
		Host.settle(100);
		Intent response = null;
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			if ("biz.drameza.bluehome.response".equals(sent.getAction()))
				response = sent;
		assertNotNull(response.getStringExtra("response"));

		// The test screen edits action 5 of task 1: a Switch device and five task actions exist.
		Switch device = new Switch();
		// The device's own editing intent receives its JSON form, and the editor is filled in and
		// confirmed so the device exists before the task actions name it.
		Activity editor = Host.launch(device.newIntent(app).putExtra("controljson", device.serializeToJson()));
		((EditText) editor.findViewById(R.id.main_address)).setText("1/4/1");
		editor.findViewById(R.id.btn_create).performClick();
		// The labels run from Action 1 to Action 5, so the dialog's label shows which action the
		// screen opened.
		for (int i = 1; i <= 5; i++)
			new TaskAction(1, "Action " + i, device.getName()).store();
		TestActivity test = Host.launch(TestActivity.class);
		LinearLayout layout = (LinearLayout) test.findViewById(R.id.layout);
		assertEquals("off", ((Spinner) layout.getChildAt(0)).getSelectedItem());
		ActionDialogFragment dialog = (ActionDialogFragment) test.getFragmentManager().findFragmentByTag("dialog");
		assertTrue(dialog.getDialog().isShowing());
		assertEquals("Action 5", ((EditText) dialog.getView().findViewById(R.id.label)).getText().toString());
	}
}
