/*
 * Drives the main activity's room list as a user would: a room is created from the options menu,
 * edited through a row's context menu across an activity recreation, moved and deleted, and then
 * the config document is reloaded to prove the changes were saved. The save helper fills the room
 * dialog held under a given fragment tag, and labels and icon read back what the list rows show.
 */
package biz.drameza.bluehome;

import static org.junit.Assert.assertEquals;
import static biz.drameza.bluehome.ContextMenus.contextItem;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import biz.drameza.bluehome.config.Config;
import biz.drameza.bluehome.fragments.RoomListerFragment;
import biz.drameza.bluehome.model.Room;
import biz.drameza.bluehome.model.RoomCollection;
import stubs.Host;

/**
 * Create (with a chosen icon), edit, move and delete rooms (never the last one); all kept in
 * the config document.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void createEditMoveDeleteRooms() throws Exception {
		ActivityController<BlueHomeActivity> shown = Robolectric.buildActivity(BlueHomeActivity.class).setup();
		Host.settle(300);
		BlueHomeActivity main = shown.get();
		// Start-up leaves an alert dialog open; it is closed before the menu and the room list are
		// used.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		ListView list = ((RoomListerFragment) main.getSupportFragmentManager().findFragmentById(R.id.rooms)).getListView();
		// The favourites room never appears among the listed labels; its UID and its first page's
		// UID are kept to compare after the reload.
		Room favs = RoomCollection.getCollection().getFavsRoom();
		favs.loadPages();
		UUID favsPage = favs.getPage(0).getUID();

		shadowOf(main).clickMenuItem(R.id.create_room);
		// The create dialog lives under the tag "dialog"; icon position 2 is the one asserted as
		// bedroom60 below.
		save(main, "dialog", "Kitchen", 2);
		assertEquals("[Living room, Kitchen]", labels(list));
		assertEquals(R.drawable.bedroom60, icon(list, 1));

		// Turned while the edit dialog shows, the screen edits the same room.
		contextItem(list.getChildAt(1), R.id.edit_room);
		// Recreation replaces the activity and its views, so the list is looked up again on the
		// new instance.
		shown.recreate();
		main = shown.get();
		list = ((RoomListerFragment) main.getSupportFragmentManager().findFragmentById(R.id.rooms)).getListView();
		// The restored edit dialog has its own tag; -1 leaves the icon spinner untouched, so the
		// check below sees the icon the dialog opened with.
		save(main, "EDIT_ROOM_FRAGMENT", "Hall", -1);
		assertEquals("[Living room, Hall]", labels(list));
		// the edit dialog starts at the room's own icon
		assertEquals(R.drawable.bedroom60, icon(list, 1));
		contextItem(list.getChildAt(1), R.id.move_up);
		assertEquals("[Hall, Living room]", labels(list));

		// Row 0 is Hall after the move, so this removes it; the second delete hits the only room
		// left and is refused with a toast.
		contextItem(list.getChildAt(0), R.id.delete_room);
		assertEquals("[Living room]", labels(list));
		contextItem(list.getChildAt(0), R.id.delete_room);
		assertEquals(app.getString(R.string.you_cannot_remove_the_last_room), ShadowToast.getTextOfLatestToast());
		assertEquals("[Living room]", labels(list));

		// The saved document holds the rooms as shown, and still the favourites room with its page.
		Config.reloadConfigDocument();
		RoomCollection.getCollection().load();
		assertEquals("[Living room]", RoomCollection.getCollection().getRoomList().toString());
		Room reloaded = RoomCollection.getCollection().getFavsRoom();
		assertEquals(favs.getUID(), reloaded.getUID());
		reloaded.loadPages();
		assertEquals(favsPage, reloaded.getPage(0).getUID());
	}

	/** Saves the open room dialog with the label and, unless it is -1, the icon at that position. */
	private static void save(BlueHomeActivity main, String tag, String label, int icon) {
		// The wait lets the fragment transaction that shows the dialog run, or findFragmentByTag
		// would return null.
		Host.settle(100);
		AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
		((EditText) dialog.findViewById(R.id.room_label)).setText(label);
		if (icon >= 0) {
			((Spinner) dialog.findViewById(R.id.spinner_icon)).setSelection(icon);
			Host.settle(100);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle(100);
	}

	private static int icon(ListView list, int position) {
		// The shadow reports the resource the drawable was created from, so it can be compared
		// with an R.drawable id.
		return shadowOf(((ImageView) list.getChildAt(position).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
	}

	private static String labels(ListView list) {
		// Joins the visible rows' labels in the format of List.toString, so they compare with the
		// reloaded room list; rows Living room and Kitchen give "[Living room, Kitchen]".
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
			s.append(s.length() == 0 ? "" : ", ").append(((TextView) list.getChildAt(i).findViewById(R.id.label)).getText());
		return "[" + s + "]";
	}
}
