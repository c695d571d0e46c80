/*
 * Opens a new control's editor from the intent the control builds, carrying the control as JSON.
 * The helper then fills in the label and addresses, and saves by pressing Create. open() and
 * save() can be split so a test can change the editor in between.
 */
package biz.drameza.bluehome;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import biz.drameza.bluehome.control.Control;
import stubs.Host;

/** Creates controls in their editors, as the create-control dialog starts them. */
class ControlEditor {

	/** Opens the editor of a new control and fills in its label and addresses (main, status per field). */
	static Activity open(Control control, String label, String... addresses) {
		// The editor reads the control from the Control.JSON extra, so the intent carries the
		// serialized control.
		Activity editor = Host.launch(control.newIntent(RuntimeEnvironment.getApplication())
				.putExtra(Control.JSON, control.serializeToJson()));
		((EditText) editor.findViewById(R.id.label)).setText(label);
		ViewGroup fields = (ViewGroup) editor.findViewById(R.id.addresses);
		// Addresses go in pairs per row: an even index is the main address and an odd index is the
		// status address of row i / 2; for example ("1/1/1", "1/1/2", "1/2/1") fills row 0 main,
		// row 0 status and row 1 main.
		for (int i = 0; i < addresses.length; i++)
			((EditText) fields.getChildAt(i / 2).findViewById(i % 2 == 0 ? R.id.main_address
					: R.id.status_address)).setText(addresses[i]);
		return editor;
	}

	/** Saves the control (Create) and leaves the editor. */
	static void save(Activity editor) {
		// Settling first lets the editor finish its own start-up work before Create is pressed.
		Host.settle(100);
		editor.findViewById(R.id.btn_create).performClick();
		// A refused input, such as a malformed address, keeps the editor open and fails here.
		assertTrue(editor.isFinishing());
	}

	static void create(Control control, String label, String... addresses) {
		save(open(control, label, addresses));
	}
}
