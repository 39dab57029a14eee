/*
 * Builds and prepares the app's dialogs by id: an iWitness category picker, a location nickname
 * editor and a map animation picker. createDialog and prepareDialog take the same ids. For the
 * nickname dialog, prepareDialog must run before OK is pressed, because it stores the target
 * location as the EditText's tag, which the OK handler reads. The handlers reach the live screen
 * through ControllerImpl's current context and singleton, not through the activity that built the
 * dialog. filterString cleans the nickname input.
 */
package com.weather.Weather.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.weather.Weather.R;
import com.weather.Weather.View.IWitnessView;
import com.weather.Weather.View.MapsView;
import com.weather.Weather.data.Constants;
import com.weather.dal.TwcLocations;

import java.util.List;

public class DialogHelper {

	private static Dialog createAnimationDialog(final Activity activity) {
		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		final String[] animationValues = activity.getResources().getStringArray(R.array.animation);
		adb.setTitle(activity.getResources().getString(R.string.animate_dialog_title));
		adb.setCancelable(true);
		// -1 leaves no item checked. The picked index goes straight to MapsView.handleAnimation,
		// and nothing happens if the current screen has no map container.
		adb.setSingleChoiceItems(animationValues, -1, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int item) {
				Activity a = (Activity) ControllerImpl.getCurrentContext();
				MapsView mv = (MapsView) a.findViewById(R.id.map_container);
				if (mv != null) {
					mv.handleAnimation(item);
				}
				dialog.dismiss();
			}
		});
		AlertDialog ad = adb.create();
		ad.setCanceledOnTouchOutside(true);
		return ad;
	}

	static Dialog createDialog(final int id, final Activity activity) {
		switch (id) {
		case Constants.DIALOG_IWITNESS_CATEGORIES_LIST:
			return createIwitnessCategoriesDialog(activity);
		case Constants.DIALOG_NICKNAME:
			return createNicknameDialog(activity);
		case Constants.DIALOG_ANIMATION:
			return createAnimationDialog(activity);
		default:
			// Unknown ids return null.
			return null;
		}
	}

	private static Dialog createIwitnessCategoriesDialog(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.select_iwitness_category).setItems(R.array.iwitness_categories,
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						Activity a = (Activity) ControllerImpl.getCurrentContext();
						ControllerImpl c = ControllerImpl.getInstance();
						// which indexes the same array the list was built from, so the name and
						// index passed on refer to the same entry.
						String category = a.getResources().getStringArray(R.array.iwitness_categories)[which];
						IWitnessView.setIWitnessCategory(category, which);
						c.updateCurrentView();
					}
				}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {

			public void onClick(final DialogInterface dialog, final int which) {
				// Cancel sends the user to the featured chicklet.
				ControllerImpl.getInstance().gotoChicklet(R.id.FeaturedChicklet);
			}
		});
		Dialog d = builder.create();
		return d;
	}

	private static Dialog createNicknameDialog(final Activity activity) {
		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		adb.setTitle(R.string.menu_title_nickname);
		adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				EditText etNickname = (EditText) ((Dialog) dialog).findViewById(R.id.nickname);
				TwcLocations.TwcLocation location = (TwcLocations.TwcLocation) etNickname.getTag();
				// Cleared at once so the location does not carry over to the next use of this
				// dialog.
				etNickname.setTag(null);

				Activity a = (Activity) ControllerImpl.getCurrentContext();
				ControllerImpl impl = ControllerImpl.getInstance();

				String nickname = DialogHelper.filterString(etNickname.getText().toString());
				List<TwcLocations.TwcLocation> locations = impl.getLocationList();
				int isUniqueNickname = 1;

				// The filtered name is compared against every saved location's nickname.
				for (TwcLocations.TwcLocation tempLocation : locations) {
					if (tempLocation.getNickname().equals(nickname)) {
						isUniqueNickname = 0;
						break;
					}
				}

				// The duplicate check comes first, so an empty name that matches a location's
				// nickname gets the not-unique message rather than the not-valid one.
				if (isUniqueNickname == 0) {
					Toast.makeText(a, a.getResources().getString(R.string.nickname_not_unique), Toast.LENGTH_LONG)
							.show();

				} else if (nickname.length() > 0) {
					ControllerImpl.getInstance().setDisplayStringForLocation(location, nickname);
					dialog.dismiss();
					impl.updateCurrentView();
				} else {
					Toast.makeText(a, a.getResources().getString(R.string.nickname_not_valid), Toast.LENGTH_LONG)
							.show();
				}
			}
		});
		adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.cancel();
			}
		});

		adb.setCancelable(true);
		// Inflated with no parent because the builder attaches it as the dialog's content.
		LinearLayout lv = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.nickname, null);
		adb.setView(lv);

		AlertDialog ad = adb.create();
		return ad;
	}

	/**
	 * Replaces each '&' and keeps only letters, digits, whitespace and a fixed set of punctuation.
	 * 
	 * @param str
	 *            the string to filter
	 */
	public static String filterString(String str) {
		String allowed = "()!@#$%&^*_-+=[]{}|<>,./?~";
		StringBuffer sb = new StringBuffer();

		// Each pass replaces the first '&' with the R.string.and text, so "A&B&C" becomes A, that
		// text, B, that text, C.
		int pos = str.indexOf('&');
		while (pos > -1) {
			str = str.substring(0, pos) + ControllerImpl.getAppContext().getString(R.string.and) + str.substring(pos + 1);
			pos = str.indexOf('&');
		}

		for (int i = 0; i < str.length(); i++) {
			// isSpace accepts only space, tab, newline, form feed and carriage return. For
			// example, "Home (1)*" survives whole, while a ':' or a quotation mark is dropped.
			if (Character.isLetterOrDigit(str.charAt(i)) || Character.isSpace(str.charAt(i))
					|| allowed.indexOf(str.charAt(i)) >= 0) {
				sb.append(str.charAt(i));
			}
		}
		return sb.toString();
	}

	static void prepareDialog(final int id, final Dialog d, final Object tag) {
		switch (id) {
		case Constants.DIALOG_NICKNAME:
			EditText etNickname = (EditText) d.findViewById(R.id.nickname);
			etNickname.setTag(tag);
			// A null tag leaves the field's text as it was from the previous showing.
			if (tag != null) {
				TwcLocations.TwcLocation location = (TwcLocations.TwcLocation) tag;
				etNickname.setText(location.getNickname());
			}
			break;
		default:
			break;
		}
	}
}
