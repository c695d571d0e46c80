package biz.drameza.bluehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Host;

/** Launch, EULA, demo notice. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void eulaRefuseGoesHomeAcceptThenDemoNoticeOpensMainScreen() {
		// Starting Splash on a fresh install shows the EULA dialog first.
		SplashActivity splash = Host.launch(SplashActivity.class);
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.eula_title), shadowOf(eula).getTitle());

		// Refusing the EULA starts the home screen and leaves eula.accepted false in the "eula"
		// preferences.
		eula.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.settle(100);
		Intent home = shadowOf(app).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(app.getSharedPreferences("eula", 0).getBoolean("eula.accepted", false));

		// The EULA is offered again on the next start; Accept stores it and restarts Splash.
		splash = Host.launch(SplashActivity.class);
		eula = ShadowAlertDialog.getLatestAlertDialog();
		// Accepting stores eula.accepted as true, finishes this Splash and starts a new one.
		eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle(100);
		assertTrue(app.getSharedPreferences("eula", 0).getBoolean("eula.accepted", false));
		assertTrue(splash.isFinishing());
		assertTrue(Host.launchNext() instanceof SplashActivity);

		// The second Splash skips the EULA and shows the demo-mode notice, whose positive button
		// opens the main screen.
		AlertDialog demo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.bluehome_demo_mode), shadowOf(demo).getTitle());
		demo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.launchNext() instanceof BlueHomeActivity);
	}
}
