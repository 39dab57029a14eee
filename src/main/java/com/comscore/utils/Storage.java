/*
 * Wraps one private SharedPreferences file as a singleton string store. When enabled is false,
 * reads report nothing and writes and removals do nothing.
 */
package com.comscore.utils;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.comscore.analytics.DAx;

public class Storage {
	private static final String PrefsName = "cSPrefs";
	private static Storage instance = null;

	private SharedPreferences prefs = null;

	public Boolean enabled = true;

	private Storage() {
		// Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
		this.prefs = DAx.getInstance().getAppContext().getSharedPreferences(Storage.PrefsName, 0);
	}

	public static Storage getInstance() {
		if (Storage.instance == null) {
			Storage.instance = new Storage();
		}

		return Storage.instance;
	}

	public String get(String id) {
		// Returns an empty string when storage is disabled or the key is absent.
		return (this.enabled && has(id)) ? this.prefs.getString(id, "default") : "";
	}

	public Boolean has(String id) {
		return (this.enabled ? this.prefs.contains(id) : false);
	}

	public void remove(String id) {
		if (has(id)) {
			Editor editor = prefs.edit();
			editor.remove(id);
			// commit writes the change synchronously before returning.
			editor.commit();
		}
	}

	public void set(String id, String data) {
		if (this.enabled) {
			Editor editor = prefs.edit();
			editor.putString(id, data);
			editor.commit();
		}
	}
}
