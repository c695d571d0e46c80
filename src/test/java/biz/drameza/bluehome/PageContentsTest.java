/*
 * Edits the first page of room 0 through its menus and context menus and reads the result with
 * rows, which lists the labels of the Control tags on the page layout's children. Two switches, B
 * and A, are saved first; the add-devices checklist puts A at position 0. Each openPage launches a
 * new RoomActivity, so later checks read the page as it was saved. The last part builds the room
 * through an ActivityController so that recreate can check that the label dialog survives.
 */
package biz.drameza.bluehome;

import static org.junit.Assert.assertEquals;
import static biz.drameza.bluehome.ContextMenus.contextItem;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import biz.drameza.bluehome.control.Control;
import biz.drameza.bluehome.control.Spacer;
import biz.drameza.bluehome.control.Switch;
import biz.drameza.bluehome.fragments.PageFragment;
import stubs.Host;

/** Add devices (checklist) and a spacer to a page, relabel the spacer, move and remove. */
@RunWith(RobolectricTestRunner.class)
public class PageContentsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void addMoveRelabelAndRemovePageContents() {
		// Saved in the order B then A; the page ends up as A, B, so its order follows the
		// checklist, not the order of saving.
		for (String label : new String[] { "B", "A" }) {
			Switch device = new Switch();
			device.setLabel(label);
			device.saveNode();
		}
		PageFragment page = openPage();
		// A new page holds only an untagged placeholder, so rows gives [].
		assertEquals("[]", rows(page));

		addDevices(page, 0, 1);
		assertEquals("[A, B]", rows(page));
		shadowOf(page.getActivity()).clickMenuItem(R.id.add_spacer);
		assertEquals("[A, B, Spacer]", rows(page));

		// The spacer is the third row, after A and B.
		View spacer = layout(page).getChildAt(2);
		contextItem(spacer, Spacer.MENU_ITEM_CHANGE_LABEL);
		// The label dialog is a support DialogFragment tagged "dialog" in the page's fragment
		// manager.
		AlertDialog dialog = (AlertDialog) ((DialogFragment) page.getFragmentManager().findFragmentByTag("dialog")).getDialog();
		((EditText) dialog.findViewById(R.id.label)).setText("Lights");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle(100);
		assertEquals("Lights", ((TextView) spacer.findViewById(R.id.label)).getText().toString());

		contextItem(spacer, R.id.move_up);
		// Moving up swaps the spacer with B.
		assertEquals("[A, Lights, B]", rows(page));
		// Row 0 is A; it is removed from the page only, so it can be added again below.
		contextItem(layout(page).getChildAt(0), R.id.delete_control);
		assertEquals("[Lights, B]", rows(page));
		addDevices(page, 0);
		// Devices that are added go to the end of the page.
		assertEquals("[Lights, B, A]", rows(page));
		contextItem(layout(page).getChildAt(0), R.id.move_down);
		assertEquals("[B, Lights, A]", rows(page));

		// The page as saved shows the same again.
		page.getActivity().finish();
		assertEquals("[B, Lights, A]", rows(openPage()));

		// The label dialog outlives a rotation of the screen.
		ActivityController<RoomActivity> room = Robolectric.buildActivity(RoomActivity.class,
				new Intent(app, RoomActivity.class).putExtra(RoomActivity.ROOMID, 0)).setup();
		// Child 1 is the spacer, now labelled Lights.
		contextItem(layout((PageFragment) pager(room).getFragments().get(0)).getChildAt(1), Spacer.MENU_ITEM_CHANGE_LABEL);
		// recreate destroys and rebuilds the activity; the dialog is found again under its tag in
		// the new pager's manager, and confirming it still relabels the saved spacer.
		room.recreate();
		Host.settle(100);
		dialog = (AlertDialog) ((DialogFragment) pager(room).findFragmentByTag("dialog")).getDialog();
		((EditText) dialog.findViewById(R.id.label)).setText("Hall");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("[B, Hall, A]", rows(openPage()));
	}

	/**
	 * The child fragment manager of the room's first fragment, which holds the page fragments; it
	 * is read through room.get() each time because recreate replaces the activity.
	 */
	private static FragmentManager pager(ActivityController<RoomActivity> room) {
		return room.get().getSupportFragmentManager().getFragments().get(0).getChildFragmentManager();
	}

	/**
	 * Launches RoomActivity for room 0 and returns the first page fragment from the nested
	 * manager.
	 */
	private PageFragment openPage() {
		RoomActivity room = Host.launch(new Intent(app, RoomActivity.class).putExtra(RoomActivity.ROOMID, 0));
		return (PageFragment) room.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager()
				.getFragments().get(0);
	}

	/** Picks the checklist rows at the given positions in the add-devices dialog and adds them. */
	private static void addDevices(PageFragment page, int... positions) {
		shadowOf(page.getActivity()).clickMenuItem(R.id.add_controls);
		Host.settle(100);
		DialogFragment dialog = (DialogFragment) page.getFragmentManager().findFragmentByTag("add_controls_dialog");
		ListView list = (ListView) dialog.getView().findViewById(R.id.list);
		for (int i : positions)
			list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
		dialog.getView().findViewById(R.id.btn_add).performClick();
		Host.settle(100);
	}

	private static LinearLayout layout(PageFragment page) {
		return (LinearLayout) page.getView().findViewById(R.id.layout);
	}

	/** The labels of the page's rows, top to bottom (the empty page's placeholder has none). */
	private static String rows(PageFragment page) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < layout(page).getChildCount(); i++)
			if (layout(page).getChildAt(i).getTag() != null)
				s.append(s.length() == 0 ? "" : ", ").append(((Control) layout(page).getChildAt(i).getTag()).getLabel());
		return "[" + s + "]";
	}
}
