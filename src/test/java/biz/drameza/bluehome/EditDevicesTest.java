/*
 * Sets up two switches, A and B, on page 0 of room 0, and edits and deletes them through
 * EditControlsActivity. A tap opens B in its editor and renames it Porch. A long press on A,
 * followed by a rotation, still leads to a confirmation dialog whose Yes deletes A from the
 * collection and from the room's page. The second test saves two switches, serializes the
 * collection to JSON and reads it back, and checks that the list read back matches the stored list
 * in ControlNameComparator order. labels() joins the label texts of the list's visible rows.
 */
package biz.drameza.bluehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import biz.drameza.bluehome.control.BasicControl;
import biz.drameza.bluehome.control.Control;
import biz.drameza.bluehome.control.ControlCollection;
import biz.drameza.bluehome.control.Switch;
import biz.drameza.bluehome.fragments.EditControlsFragment;
import biz.drameza.bluehome.model.Page;
import biz.drameza.bluehome.model.Room;
import biz.drameza.bluehome.model.RoomCollection;
import stubs.Host;

/** A tap edits a device in its editor; a long press and Yes deletes it, from its page too. */
@RunWith(RobolectricTestRunner.class)
public class EditDevicesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void editAndDeleteDevices() {
		// Each device and the page are saved with saveNode, so the edit screen finds them in
		// storage.
		Control[] devices = { new Switch(), new Switch() };
		devices[0].setLabel("A");
		devices[1].setLabel("B");
		Room room = RoomCollection.getCollection().getRoom(0);
		room.loadPages();
		Page page = room.getPage(0);
		page.addControls(Arrays.asList(devices));
		for (Control device : devices)
			device.saveNode();
		page.saveNode();

		EditControlsFragment.EditControlsActivity edit = Host.launch(EditControlsFragment.EditControlsActivity.class);
		ListView list = (ListView) edit.findViewById(R.id.list);
		assertEquals("[A, B]", labels(list));

		// The adapter's item id is passed so the screen opens the device at row 1.
		list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
		BasicControl.NewControlActivity editor = Host.launchNext();
		View form = editor.getSupportFragmentManager().findFragmentByTag(BasicControl.NewControlFragment.TAG).getView();
		assertEquals("B", ((EditText) form.findViewById(R.id.label)).getText().toString());
		((EditText) form.findViewById(R.id.label)).setText("Porch");
		((EditText) form.findViewById(R.id.main_address)).setText("1/1/1");
		form.findViewById(R.id.btn_create).performClick();
		assertTrue(editor.isFinishing());
		// A newly built activity reloads the list and shows the stored rename.
		ActivityController<EditControlsFragment.EditControlsActivity> shownEdit = Robolectric
				.buildActivity(EditControlsFragment.EditControlsActivity.class).setup();
		Host.settle(300);
		list = (ListView) shownEdit.get().findViewById(R.id.list);
		assertEquals("[A, Porch]", labels(list));

		// The long press is consumed, so no tap follows it into the editor.
		assertTrue(list.getChildAt(0).performLongClick());
		Host.settle(100);
		// Turned while asking, the screen asks again and Yes still deletes.
		shownEdit.recreate();
		Host.settle(100);
		list = (ListView) shownEdit.get().findViewById(R.id.list);
		// After recreate, the dialog fragment tagged "dialog" comes back with its message intact.
		AlertDialog confirm = (AlertDialog) ((DialogFragment) shownEdit.get().getSupportFragmentManager()
				.findFragmentByTag("dialog")).getDialog();
		assertEquals(app.getString(R.string.delete) + " A?", shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle(100);
		// The list fetched after recreate must drop A without a reload.
		assertEquals("[Porch]", labels(list));
		assertEquals(1, ControlCollection.getControlCount());

		// The page no longer lists the deleted device and still loads.
		RoomActivity shown = Host.launch(new Intent(app, RoomActivity.class).putExtra(RoomActivity.ROOMID, 0));
		// The room's first fragment holds the page fragments as children; the first child is page
		// 0.
		Fragment pageFragment = shown.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager()
				.getFragments().get(0);
		LinearLayout rows = (LinearLayout) pageFragment.getView().findViewById(R.id.layout);
		assertEquals(1, rows.getChildCount());
		// Each row's tag holds the Control it shows.
		assertEquals("Porch", ((Control) rows.getChildAt(0).getTag()).getLabel());
	}

	@Test
	public void controlsReadBackFromJsonAreControlsInTheAskedOrder() {
		// Saved in the order B then A, so the comparator has to reorder them.
		for (String label : new String[] { "B", "A" }) {
			Switch device = new Switch();
			device.setLabel(label);
			device.saveNode();
		}
		ControlCollection.clear();
		StringBuilder json = new StringBuilder();
		ControlCollection.serializeToJson(json);
		// Both sides use the same comparator, so the toString comparison also checks their order.
		List<Control> read = ControlCollection.getControlsFromJSON(new StringReader(json.toString()),
				new ControlCollection.ControlNameComparator());
		assertEquals(ControlCollection.getControls(new ControlCollection.ControlNameComparator()).toString(), read.toString());
	}

	/**
	 * Only child views are read, so rows scrolled out of view would be missing.
	 */
	private static String labels(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
			s.append(s.length() == 0 ? "" : ", ").append(((TextView) list.getChildAt(i).findViewById(R.id.label)).getText());
		return "[" + s + "]";
	}
}
