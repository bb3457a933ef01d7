/*
 * Process-wide wrapper around one private SharedPreferences file, reached through getInstatnce.
 * Every write method opens an editor and commits synchronously; loads return an empty string or -1
 * when a key is absent.
 */
package com.alnero.guninday.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class Preferences {
	/**
	 * Created lazily from the first context passed in and never reset, so contexts passed on later
	 * calls are ignored.
	 */
	private static Preferences instatnce = null;
	private SharedPreferences pref = null;

	private Preferences(Context context) {
		String workgroup = "group.com.alnero.guninday";
		pref = context.getSharedPreferences(workgroup, Activity.MODE_PRIVATE);
	}

	public static Preferences getInstatnce(Context context) {
		if (instatnce == null) {
			instatnce = new Preferences(context);
		}
		return instatnce;
	}

	public void saveAll(HashMap<String, Object> data) {
		SharedPreferences.Editor edit = pref.edit();
		for (String key : data.keySet()) {

			// Integer values are stored as ints and every other value is cast to String. A value
			// of any other type throws ClassCastException before commit is reached, so nothing
			// from the map is saved.
			if (data.get(key) instanceof Integer) {
				setValue(edit, key, (int) data.get(key));
			} else {
				setValue(edit, key, (String) data.get(key));
			}
		}
		edit.commit();
	}

	/**
	 * Deletes no keys. It overwrites each listed key with -1 or an empty string, chosen by the
	 * same type test, and these are the values loadInt and loadString return for absent keys.
	 */
	public void clearAll(HashMap<String, Object> data) {
		SharedPreferences.Editor edit = pref.edit();
		for (String key : data.keySet()) {

			if (data.get(key) instanceof Integer) {
				setValue(edit, key, -1);
			} else {
				setValue(edit, key, "");
			}
		}
		edit.commit();
	}

	private void setValue(SharedPreferences.Editor edit, String key, int value) {
		edit.putInt(key, value);
	}

	private void setValue(SharedPreferences.Editor edit, String key, String value) {
		edit.putString(key, value);
	}

	public void save(String key, String value) {
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(key, value);
		edit.commit();
	}

    public void save(String key, int value) {
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(key, value);
        edit.commit();
    }

	public String loadString(String key) {
		return pref.getString(key, "");
	}

    public int loadInt(String key) {
        // -1 is the default for an absent key, the same value clearAll writes.
        return pref.getInt(key, -1);
    }


	public void removeAll() {
		SharedPreferences.Editor edit = pref.edit();
		edit.clear();
		edit.commit();
	}

	public void remove(String key) {
		SharedPreferences.Editor edit = pref.edit();
		edit.remove(key);
		edit.commit();
	}
}
