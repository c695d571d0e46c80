/*
 * Start runner: does the Android host's part, and no more, to start the app under Robolectric.
 * It is not part of the app. It starts the KNX/IP gateway stand-in on loopback, points the app's
 * gateway setting at it, launches the launcher activity (SplashActivity) as the launcher would, and
 * then follows the first start: EULA, demo-mode notice, main screen. At each step it prints which
 * activity and which dialog are showing and saves a PNG of the screen under target/.
 *
 * Run: .ci/in-netns -q test -Dtest=StartApp
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import biz.drameza.bluehome.SplashActivity;
import biz.drameza.bluehome.config.Config;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	private int step = 0;

	@Test
	public void start() throws Exception {
		KnxIpGateway gateway = new KnxIpGateway("127.0.0.2", 3671);
		try {
			Config.setIPGatewayAddress("127.0.0.2");
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
			Activity activity = Host.launch(launch);
			report(activity);
			// EULA, then the demo-mode notice: each one's positive button starts the next screen.
			for (int i = 0; i < 2 && showing() != null; i++) {
				showing().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				activity = Host.launchNext();
				report(activity);
			}
			// "What's new" on the main screen's first start.
			if (showing() != null) {
				showing().dismiss();
				report(activity);
			}
		} finally {
			gateway.close();
		}
	}

	private static AlertDialog showing() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private void report(Activity activity) throws Exception {
		Host.settle(1500);
		AlertDialog dialog = showing();
		System.out.println("activity: " + activity.getClass().getName());
		System.out.println("dialog:   " + (dialog != null ? shadowOf(dialog).getTitle() : "none"));
		View root = (dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView().getRootView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target", "start-" + (++step) + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen:   " + png.getPath());
	}
}
