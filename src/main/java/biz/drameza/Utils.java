/*
 * Stateless static helpers for stream copying that always closes both streams, resource and
 * package lookups that turn not-found into a default or false, hex and time-stamp formatting, and
 * listing local IP addresses. Failures are logged under LOGTAG and mapped to a return value
 * instead of being thrown.
 */
package biz.drameza;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import biz.drameza.log.Log;

/**
 * Small helpers shared by the app: streams, resources, packages, network addresses and formatting.
 */
public final class Utils {

	private static final String LOGTAG = "Utils";

	private Utils() {
	}

	/**
	 * Copies everything from in to out and closes both streams.
	 * @return true if the whole stream was copied
	 */
	public static boolean copyStream(InputStream in, OutputStream out) {
		// Copies in 8 KB chunks; read returns -1 only at the end of the stream and may fill less
		// than the buffer, so only n bytes are written each time.
		byte[] buffer = new byte[8192];
		try {
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.flush();
			return true;
		} catch (IOException e) {
			Log.e(LOGTAG, "Could not copy stream: " + e.getMessage());
			return false;
		} finally {
			// This runs on success and on failure alike, so the streams are always closed here and
			// callers must not use them afterwards.
			close(in);
			close(out);
		}
	}

	/**
	 * Close errors are swallowed, so a failing close on one stream cannot keep the other from
	 * being closed or change the result.
	 */
	private static void close(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// nothing left to do
		}
	}

	/**
	 * @return the id of the drawable with this name, or defaultId when there is none
	 */
	public static int getDrawableId(Context context, String name, int defaultId) {
		int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		// getIdentifier returns 0 when no drawable has that name, which is why 0 maps to
		// defaultId.
		return (id == 0) ? defaultId : id;
	}

	/**
	 * @return the resource name of the drawable with this id, or defaultName when there is none
	 */
	public static String getDrawableName(Context context, int id, String defaultName) {
		try {
			return context.getResources().getResourceEntryName(id);
		} catch (Resources.NotFoundException e) {
			return defaultName;
		}
	}

	/**
	 * Bytes as two-digit upper case hex, joined by separator, e.g. "0A:FF".
	 */
	public static String ByteToHex(byte[] data, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i > 0) sb.append(separator);
			// Masking with 0xff turns a negative byte into 0 to 255, so -1 prints as "FF"; an
			// empty array gives an empty string.
			sb.append(String.format("%02X", data[i] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * The current local time as "yyyy-MM-dd HH:mm:ss".
	 */
	public static String getTimeStamp() {
		// A new formatter is made per call because SimpleDateFormat is not thread-safe; Locale.US
		// keeps the digits ASCII.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/**
	 * Asks the package manager whether the package is installed.
	 */
	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			// Flags 0 asks for no extra package data, since only whether the lookup succeeds
			// matters.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The addresses of this device's network interfaces, loopback included.
	 * @param ipv4Only true to list only IPv4 addresses (dotted form)
	 * @return a new, modifiable list; empty when the interfaces cannot be read
	 */
	public static ArrayList<String> getLocalIpAddressesAsList(boolean ipv4Only) {
		ArrayList<String> addresses = new ArrayList<String>();
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					// Without the filter, IPv6 addresses are listed as well, in the textual form
					// that getHostAddress gives.
					if (!ipv4Only || addr instanceof Inet4Address) {
						addresses.add(addr.getHostAddress());
					}
				}
			}
		} catch (SocketException e) {
			Log.e(LOGTAG, "Could not read network interfaces: " + e.getMessage());
		}
		return addresses;
	}
}
