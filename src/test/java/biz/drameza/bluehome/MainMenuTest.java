/*
 * Drives the main activity's options menu under Robolectric and checks where each item leads.
 * Started activities are read from the application's shadow through opened, dialogs through
 * ShadowAlertDialog, and the create-control dialog through the fragment manager under the tag
 * "dialog". Every step runs in one test and shares its state. The three switches saved after the
 * first create-control click reach the lite-mode limit, so the second click is refused.
 * checkActivities(true), set near the end, changes how the last purchase click resolves.
 */
package biz.drameza.bluehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import biz.drameza.bluehome.automaton.ui.TasksFragment;
import biz.drameza.bluehome.config.Config;
import biz.drameza.bluehome.control.Switch;
import biz.drameza.bluehome.fragments.CreateControlDialogFragment;
import biz.drameza.bluehome.fragments.EditControlsFragment;
import biz.drameza.bluehome.preferences.SettingsActivity;
import stubs.Host;

/** Each item of the main menu opens what it should; lite mode's device limit and unlocker. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/**
	 * The application's shadow records the activities started by menu clicks, and its strings give
	 * the expected titles.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void eachMenuItemOpensItsScreen() {
		BlueHomeActivity main = Host.launch(BlueHomeActivity.class);
		// opened takes the next started activity off the shadow's queue, so each assertion sees
		// only the intent of the item just clicked.
		assertEquals(EditControlsFragment.EditControlsActivity.class.getName(), opened(main, R.id.edit_controls));
		assertEquals(TasksFragment.TasksActivity.class.getName(), opened(main, R.id.tasks));
		assertEquals(BusMonitorActivity.class.getName(), opened(main, R.id.monitor));
		assertEquals(SettingsActivity.class.getName(), opened(main, R.id.settings));

		shadowOf(main).clickMenuItem(R.id.about);
		assertEquals(app.getString(R.string.about), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The about dialog's view is a WebView, and the data loaded into it must contain the
		// version name from Config.
		WebView about = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertTrue(shadowOf(about).getLastLoadData().data.contains(Config.getVersionName()));
		shadowOf(main).clickMenuItem(R.id.debug_log);
		AlertDialog log = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.log_title), shadowOf(log).getTitle());
		log.dismiss();

		shadowOf(main).clickMenuItem(R.id.create_control);
		Host.settle(100);
		// The dialog is looked up by its tag after settling and then dismissed, which frees the
		// tag so the null check after the limit shows that no new dialog was added.
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof CreateControlDialogFragment);
		((CreateControlDialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).dismiss();
		Host.settle(100);

		// Lite mode: with 3 devices a fourth is refused with a toast.
		for (int i = 0; i < 3; i++)
			new Switch().saveNode();
		shadowOf(main).clickMenuItem(R.id.create_control);
		Host.settle(100);
		// With three saved switches the click adds no fragment and only shows the limit toast.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
		assertEquals("Device limit for Demo mode reached.", ShadowToast.getTextOfLatestToast());

		// Lite mode's extra item: the market page of the unlocker, or a toast without a market.
		RoboMenu menu = new RoboMenu(main);
		// A new RoboMenu receives exactly the items onCreateOptionsMenu adds: eight in lite mode,
		// with the purchase item under id 123456.
		main.onCreateOptionsMenu(menu);
		assertEquals(8, menu.size());
		assertEquals(app.getString(R.string.purchase), menu.findItem(123456).getTitle());
		shadowOf(main).clickMenuItem(123456);
		// Robolectric does not check intents yet, so the market intent is recorded as started, and
		// its data names the unlocker's details page.
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals("market://details?id=biz.drameza.bluehome.unlocker", market.getDataString());
		// From here Robolectric resolves each started intent; no activity handles the market link,
		// so the same click ends in the no_market toast instead.
		shadowOf(app).checkActivities(true);
		shadowOf(main).clickMenuItem(123456);
		assertEquals(app.getString(R.string.no_market), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Clicks the item and returns the class name of the activity it started; if nothing was
	 * started, getNextStartedActivity gives null and the call fails with a NullPointerException.
	 */
	private String opened(BlueHomeActivity main, int item) {
		shadowOf(main).clickMenuItem(item);
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}
}
