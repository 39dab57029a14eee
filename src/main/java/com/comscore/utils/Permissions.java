/*
 * Reports whether the app's manifest requests a given permission by reading the package's
 * requested-permission list once and caching it in a static field.
 */
package com.comscore.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.comscore.analytics.DAx;

public class Permissions {
	private static String[] granted = null;

	public static Boolean check(String permission) {
		Boolean validated = false;

		if (Permissions.granted == null) {
			try {
				Context context = DAx.getInstance().getAppContext();
				PackageManager pm = context.getPackageManager();
				String packageName = context.getPackageName();
				Permissions.granted = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
			} catch (Exception e) {
				// After a failure the cache stays null, so the next call retries the lookup and
				// this call returns false.
				Permissions.granted = null;
			}
		}

		if (Permissions.granted != null) {
			for (int i = 0; i < Permissions.granted.length; i++) {
				validated = Permissions.granted[i].equals(permission);

				if (validated) break;
			}
		}

		return validated;
	}
}
