/*
 * Static helpers with no state of their own: a storage-permission check that asks for the
 * permission when it is missing, a one-button dialog, screen size and orientation tests on the
 * current configuration, an ASCII letter test and a network check.
 */
package com.belnovio.myjavalibrary;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class MyAndroidUtils {

	/**
	 * Passed to requestPermissions, so the activity's onRequestPermissionsResult can pick out this
	 * request by its code.
	 */
	public static final int FILE_PERMISSION_REQUEST_CODE = 4711;

	/**
	 * True when the storage permission is granted. Otherwise asks for it and returns false; the
	 * user repeats the action once it is granted.
	 */
	public static boolean doFilePermissionRequestTest(Activity activity) {
		// Before Android 6.0 (API 23), permissions are granted at install and there is nothing to
		// ask at run time.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
		if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) return true;

		// The request runs asynchronously and its answer comes later through the activity's
		// callback, so false tells the caller to stop for now.
		activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, FILE_PERMISSION_REQUEST_CODE);
		return false;
	}

	public static void showSimpleOKDialog(Context context, String title, String message) {
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton("OK", null)
			.show();
	}

	public static boolean isTablet(Context context) {
		// The mask keeps only the size bits; since the size constants rise from small through
		// xlarge, both large and xlarge count as a tablet.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean orientationIsPortrait(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public static boolean isAsciiAlpha(char c) {
		return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
	}

	public static boolean isConnectedToInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when no network is active, which gives false.
		return info != null && info.isConnected();
	}
}
