/*
 * Writes setup text to a .bse file in the cache directory and opens it the way a file viewer
 * would. The view intent is resolved through the app's intent filters to the import activity. A
 * root other than bluehome is refused with a toast and leaves Replace disabled. A valid setup
 * shows counts of its rooms, pages, devices and datapoints, and Replace toasts that import is not
 * supported, finishes the screen and starts SplashActivity.
 */
package biz.drameza.bluehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

/**
 * A .bse file opens the import screen with its counts; a file that is not a bluehome setup
 * is refused; Replace (lite: not supported) restarts the app through Splash.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void importShowsCountsRefusesOtherFilesAndRestarts() throws Exception {
		// The file type is given as application/bse, so it is matched by its MIME type.
		ImportActivity other = open("<other><rooms><room/></rooms></other>", "application/bse");
		assertEquals(app.getString(R.string.not_a_valid_bluehome_configuration_file), ShadowToast.getTextOfLatestToast());
		assertFalse(other.findViewById(R.id.btn_replace).isEnabled());

		// The setup holds 3 controls, 2 datapoints, 2 rooms and 4 pages, and is opened with no
		// MIME type.
		ImportActivity screen = open("<bluehome><controls><control/><control/><control/></controls>"
				+ "<datapoints><datapoint/><datapoint/></datapoints><rooms><room/><room/></rooms>"
				+ "<pages><page/><page/><page/><page/></pages></bluehome>", null);
		// The shown order is rooms, pages, devices, datapoints, giving [2, 4, 3, 2].
		assertEquals("[2, 4, 3, 2]", "[" + text(screen, R.id.txtRooms) + ", " + text(screen, R.id.txtPages) + ", "
				+ text(screen, R.id.txtDevices) + ", " + text(screen, R.id.txtDatapoints) + "]");

		screen.findViewById(R.id.btn_replace).performClick();
		assertEquals(app.getString(R.string.import_not_supported), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		// getNextStartedActivity returns the Splash intent that Replace started.
		assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Started with no file, the screen has nothing to import (import.xml is an earlier file's).
		assertFalse(Host.launch(ImportActivity.class).findViewById(R.id.btn_replace).isEnabled());
	}

	/**
	 * Opens a .bse file holding the text as a file viewer would, through the app's intent filter:
	 * by its MIME type, or with none by its name in a folder whose name has a dot.
	 */
	private ImportActivity open(String text, String type) throws Exception {
		// The folder name contains a dot so the name-based intent filter matches when no MIME type
		// is set.
		File dir = new File(app.getCacheDir(), "my.setups");
		dir.mkdirs();
		// createTempFile gives each call its own name, so the two files opened by the test do not
		// collide.
		File file = File.createTempFile("setup", ".bse", dir);
		try (FileWriter out = new FileWriter(file)) {
			out.write(text);
		}
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type);
		// Resolving through the package manager checks that the manifest filter matches; with no
		// match handler is null and the next line throws.
		ResolveInfo handler = app.getPackageManager().resolveActivity(view, 0);
		view.setClassName(app, handler.activityInfo.name);
		return Host.launch(view);
	}

	private static String text(ImportActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
