/*
 * Robolectric helper that long-presses a row, takes the alert dialog that then appears as its
 * context menu, clicks the item with the given id and lets the result settle.
 */
package biz.drameza.bluehome;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;

import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Host;

class ContextMenus {

	/** Long-presses a row and picks an item of its context menu. */
	static void contextItem(View row, int itemId) {
		// showContextMenu() returns true only when a menu was shown, so the latest alert dialog is
		// that menu.
		assertTrue(row.showContextMenu());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Every item with a matching id is clicked; with no match nothing is picked and no error
		// is raised.
		for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++)
			if (((MenuItem) shadowOf(menu).getAdapter().getItem(i)).getItemId() == itemId)
				shadowOf(menu).clickOnItem(i);
		Host.settle(100);
	}
}
