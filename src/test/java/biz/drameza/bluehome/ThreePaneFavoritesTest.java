/*
 * Runs the main activity with tablet landscape qualifiers, where it shows three panes: pane2 holds
 * the room pager, and config_pane holds the logo or the favourites. The favourites toggle, the
 * page add and remove items, the device checklist and the spacer item are all driven through the
 * options menu. Each result is read from the fragment now in a pane, its pager or its rows.
 * toggleTitle rebuilds the menu each time, so the title checks follow the activity's current
 * state.
 */
package biz.drameza.bluehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import biz.drameza.bluehome.control.Control;
import biz.drameza.bluehome.control.Switch;
import biz.drameza.bluehome.fragments.AddControlsDialogFragment;
import biz.drameza.bluehome.fragments.BusMonitorFragment;
import biz.drameza.bluehome.fragments.FavoritesRoomPagerFragment;
import biz.drameza.bluehome.fragments.LogoFragment;
import biz.drameza.bluehome.fragments.RoomPagerFragment;
import stubs.Host;

/**
 * On a tablet (three panes): show/hide favourites, add/remove favourites pages (never
 * the last), add devices (checklist in pane2) and a spacer to a favourites page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class ThreePaneFavoritesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void favouritesPaneShowsHidesAndTakesPagesDevicesAndSpacers() {
		// Saved before start-up, so the checklist offers it as its only row.
		Switch device = new Switch();
		device.setLabel("Lamp");
		device.saveNode();
		ActivityController<BlueHomeActivity> shown = Robolectric.buildActivity(BlueHomeActivity.class).setup();
		Host.settle(300);
		BlueHomeActivity main = shown.get();
		FragmentManager fm = main.getSupportFragmentManager();
		assertTrue(fm.findFragmentById(R.id.pane2) instanceof RoomPagerFragment);
		assertTrue(fm.findFragmentById(R.id.config_pane) instanceof LogoFragment);
		assertEquals(app.getString(R.string.show_favorites), toggleTitle(main));

		shadowOf(main).clickMenuItem(R.id.show_hide_favorites);
		Host.settle(100);
		assertEquals(app.getString(R.string.hide_favorites), toggleTitle(main));
		// Hiding puts the logo back; the third click shows the favourites again.
		shadowOf(main).clickMenuItem(R.id.show_hide_favorites);
		Host.settle(100);
		assertTrue(fm.findFragmentById(R.id.config_pane) instanceof LogoFragment);
		shadowOf(main).clickMenuItem(R.id.show_hide_favorites);
		Host.settle(100);
		FavoritesRoomPagerFragment favs = (FavoritesRoomPagerFragment) fm.findFragmentById(R.id.config_pane);
		ViewPager pager = (ViewPager) favs.getView().findViewById(R.id.pager);
		assertEquals(1, pager.getAdapter().getCount());

		shadowOf(main).clickMenuItem(R.id.add_favs_page);
		// Two adds before one wait give three pages.
		shadowOf(main).clickMenuItem(R.id.add_favs_page);
		Host.settle(100);
		assertEquals(3, pager.getAdapter().getCount());
		shadowOf(main).clickMenuItem(R.id.remove_favs_page);
		shadowOf(main).clickMenuItem(R.id.remove_favs_page);
		Host.settle(100);
		assertEquals(1, pager.getAdapter().getCount());
		// At one page the remove is refused with a toast and the count stays.
		shadowOf(main).clickMenuItem(R.id.remove_favs_page);
		Host.settle(100);
		assertEquals(app.getString(R.string.you_cannot_remove_the_last_page_of_a_room), ShadowToast.getTextOfLatestToast());
		assertEquals(1, pager.getAdapter().getCount());

		// The checklist takes the room pager's place; the favourites page gets the picked device.
		shadowOf(main).clickMenuItem(R.id.add_favs_controls);
		Host.settle(100);
		AddControlsDialogFragment dialog = (AddControlsDialogFragment) fm.findFragmentById(R.id.pane2);
		ListView list = (ListView) dialog.getView().findViewById(R.id.list);
		// Checks row 0, the Lamp, before the add button copies it to the favourites page.
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		dialog.getView().findViewById(R.id.btn_add).performClick();
		Host.settle(100);
		shadowOf(main).clickMenuItem(R.id.add_favs_spacer);
		Host.settle(100);
		// The next menu item gives pane2 back to the room pager, which shows the room again.
		assertEquals(1, ((ViewPager) fm.findFragmentById(R.id.pane2).getView().findViewById(R.id.pager)).getAdapter().getCount());
		// The favourites pager's first child fragment is its page; each row's tag is the Control
		// shown, in the order added.
		LinearLayout rows = (LinearLayout) ((Fragment) favs.getChildFragmentManager().getFragments().get(0)).getView()
				.findViewById(R.id.layout);
		assertEquals(2, rows.getChildCount());
		assertEquals("Lamp", ((Control) rows.getChildAt(0).getTag()).getLabel());
		assertEquals("Spacer", ((Control) rows.getChildAt(1).getTag()).getLabel());

		// The bus monitor takes the favourites' pane; they are shown again when the screen resumes.
		shadowOf(main).clickMenuItem(R.id.monitor);
		Host.settle(100);
		assertTrue(fm.findFragmentById(R.id.config_pane) instanceof BusMonitorFragment);
		shown.pause().resume();
		Host.settle(100);
		assertTrue(fm.findFragmentById(R.id.config_pane) instanceof FavoritesRoomPagerFragment);
	}

	/** The show/hide favourites item's title as the menu builds it now. */
	private static String toggleTitle(BlueHomeActivity main) {
		// A fresh RoboMenu and onCreateOptionsMenu give the title the menu would get now, not one
		// kept from an earlier menu.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		return menu.findItem(R.id.show_hide_favorites).getTitle().toString();
	}
}
