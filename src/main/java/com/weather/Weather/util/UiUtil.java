package com.weather.Weather.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.RadioGroup;

/**
 * Fills the debug settings form from preferences and reads it back.
 */
public final class UiUtil {

	private UiUtil() {
	}

	/**
	 * Checks idWhenTrue or idWhenFalse by the stored boolean and returns the checked id.
	 */
	public static int populateRadioGroup(Activity activity, int groupId, SharedPreferences prefs, String key,
			boolean defValue, int idWhenTrue, int idWhenFalse) {
		int checkedId = prefs.getBoolean(key, defValue) ? idWhenTrue : idWhenFalse;
		((RadioGroup) activity.findViewById(groupId)).check(checkedId);
		return checkedId;
	}

	/**
	 * The edit field is enabled only while enablingButtonId is the checked button of its group.
	 */
	public static void linkRadioGroupToEditText(Activity activity, int checkedId, int editTextId,
			final int enablingButtonId) {
		final EditText editText = (EditText) activity.findViewById(editTextId);
		editText.setEnabled(checkedId == enablingButtonId);
		RadioGroup group = (RadioGroup) activity.findViewById(enablingButtonId).getParent();
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup radioGroup, int id) {
				editText.setEnabled(id == enablingButtonId);
			}
		});
	}

	public static void populateEditField(Activity activity, int editTextId, SharedPreferences prefs, String key) {
		((EditText) activity.findViewById(editTextId)).setText(prefs.getString(key, ""));
	}

	public static boolean isRadioButtonSelected(Activity activity, int groupId, int buttonId) {
		return ((RadioGroup) activity.findViewById(groupId)).getCheckedRadioButtonId() == buttonId;
	}
}
