/*
 * Shows a cancelable alert dialog whose body is a WebView that renders a raw HTML resource.
 * showDialog reads the resource through readFile and puts it into the skeleton string in place of
 * the TEXT_TO_REPLACE marker. It then fills the format placeholders with the app name, version
 * name and version code before loading the page.
 */
package biz.drameza.bluehome.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.webkit.WebView;

import biz.drameza.bluehome.R;
import biz.drameza.bluehome.config.Config;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

public class HTMLDialog {
	/**
	 * titleRes is the title string resource, and res is a raw HTML resource that gets wrapped
	 * in the app's skeleton.
	 */
	public static void showDialog(Activity activity, int titleRes, int res) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(titleRes);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// nothing to do
			}
		});

		WebView wv = new WebView(activity.getApplicationContext());

		Resources r = activity.getResources();
		// The raw text is inserted before String.format runs, so any percent sign in the raw
		// resource is also read as part of the format string.
		String html = r.getString(R.string.webview_html_skeleton).replace("TEXT_TO_REPLACE", readFile(activity, res));

		html = String.format(html, activity.getString(R.string.app_name), Config.getVersionName(),
				Config.getVersionCode());
		wv.loadData(html, "text/html", "utf-8");
		builder.setView(wv);
		builder.create().show();
	}

	/**
	 * Reads the resource line by line and ends each line with a newline. An IOException while
	 * reading gives an empty string, so the dialog still shows the bare skeleton.
	 */
	private static CharSequence readFile(Activity activity, int resource) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(activity.getResources().openRawResource(resource)));
			String line;
			StringBuilder buffer = new StringBuilder();
			while ((line = in.readLine()) != null)
				buffer.append(line).append('\n');
			return buffer;
		} catch (IOException e) {
			return "";
		} finally {
			// Runs on both the success and failure paths, and closeStream skips a reader that is
			// still null.
			closeStream(in);
		}
	}

	private static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// ignore, as we cant do anything about it here
			}
		}
	}
}
