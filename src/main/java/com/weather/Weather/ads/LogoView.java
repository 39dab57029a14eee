/*
 * A logo image that doubles as a hidden switch for the app's general test mode. Outside the layout
 * editor, the constructor reads the stored test-mode flag, shows the matching icon and sends
 * clicks to Onclick. On the eleventh click Onclick flips and saves the flag, swaps the icon, and
 * opens the debug settings screen if test mode is now on. It then resets the count and adds a
 * long-press listener that opens that screen again only while test mode is on.
 */
package com.weather.Weather.ads;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.weather.Weather.R;
import com.weather.Weather.activity.DebugSettingsActivity;
import com.weather.Weather.util.DebugConfig;

public final class LogoView extends ImageView {
	final Context context;
	ImageView logo;
	private int mClickCount = 0;

	public LogoView(Context contextp, AttributeSet attrs) {
		super(contextp, attrs);
		this.context = getContext();
		
		// isInEditMode is true in the layout preview, where there are no stored settings to read,
		// so the flag lookup and listener wiring are skipped.
		if (!isInEditMode()) {
			final boolean testMode = DebugConfig.getGeneralTestMode(contextp);
			final ImageView view = (ImageView)findViewById(R.id.logo);
			this.logo = view;
			final int icon = getIcon(testMode);
			view.setImageResource(icon);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Onclick();
				}
			});
		}
		
	}

	/**
	 * Red icon in test mode, the normal logo otherwise; Onclick also uses this to update the image
	 * after toggling.
	 */
	public static int getIcon(boolean test_or_production) {
		return test_or_production ? R.drawable.icon_red : R.drawable.twc_logo;
	}

	private void handle_long_click(final boolean testMode) {
		logo.setOnLongClickListener(new OnLongClickListener() {

			
			@Override
			public boolean onLongClick(View v) {
				if (testMode) {
					Intent lDebugSettingsIntent = new Intent();
					lDebugSettingsIntent.setClass(context, DebugSettingsActivity.class);
					context.startActivity(lDebugSettingsIntent);
				}
				// Returning false leaves the long press unconsumed, so other handlers for the
				// event still run.
				return false;
			}
		});
	}

	public void Onclick() {
		this.mClickCount++;
		if (this.mClickCount > 10) {
			final boolean prefValue = !DebugConfig.getGeneralTestMode(context);
			DebugConfig.setGeneralTestMode(context, prefValue);
			setImageResource(LogoView.getIcon(prefValue));
			if (prefValue) {
				Intent lDebugSettingsIntent = new Intent();
				lDebugSettingsIntent.setClass(context, DebugSettingsActivity.class);
				context.startActivity(lDebugSettingsIntent);
			}
			this.mClickCount = 0;
			this.handle_long_click(prefValue);
		}
	}
}
