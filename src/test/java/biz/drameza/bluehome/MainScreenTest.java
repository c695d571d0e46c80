/*
 * Launches the main activity twice to check the first-run flow. On the first start a "What's new"
 * dialog shows, the room list holds one room labelled Living room, and tapping that room starts
 * RoomActivity with a single page in its pager. The second launch comes after
 * ShadowAlertDialog.reset, so any dialog found then must have been created by that launch.
 */
package biz.drameza.bluehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import biz.drameza.bluehome.fragments.PageFragment;
import biz.drameza.bluehome.fragments.RoomListerFragment;
import stubs.Host;

/** Main screen, room list, a room's pages, "What's new" once per version. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void roomListOpensRoomWithItsPagesAndWhatsNewShowsOnce() {
		BlueHomeActivity main = Host.launch(BlueHomeActivity.class);
		AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.whatsnew), shadowOf(whatsNew).getTitle());
		whatsNew.dismiss();

		RoomListerFragment rooms = (RoomListerFragment) main.getSupportFragmentManager().findFragmentById(R.id.rooms);
		ListView list = rooms.getListView();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Living room", ((TextView) list.getChildAt(0).findViewById(R.id.label)).getText().toString());

		// performItemClick passes the row's view, position and adapter id as a real tap does;
		// Host.launchNext then gives the RoomActivity that the click started.
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		RoomActivity room = Host.launchNext();
		assertNotNull(room);
		ViewPager pager = (ViewPager) room.findViewById(R.id.pager);
		assertEquals(1, pager.getAdapter().getCount());
		// The page is nested: the room's first fragment keeps the pager's page fragments in its
		// child fragment manager.
		assertTrue(room.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager()
				.getFragments().get(0) instanceof PageFragment);

		// A second start of the same version shows no "What's new".
		ShadowAlertDialog.reset();
		Host.launch(BlueHomeActivity.class);
		// reset cleared the recorded dialog, so null here means the second launch created none.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}
}
