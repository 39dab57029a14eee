/*
 * Debug screen that loads the persisted debug settings into its widgets on create and passes them
 * back on every pause. It also offers a heap dump, a button that throws on purpose, and a reset
 * that clears the persisted settings after confirmation. The reset path clears mSaveToPersistence,
 * so the pause caused by finishing tells copyFromUiToPersistence not to save. onPause then sets
 * the flag back to true.
 */
package com.weather.Weather.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.weather.Weather.R;
import com.weather.Weather.util.DebugConfig;
import com.weather.Weather.util.DebugUtil;

public final class DebugSettingsActivity extends Activity {

	// checked to save existing settings to persistence
	// only false when alert dialog clicked Yes
	private boolean mSaveToPersistence = true;

	private void clickDumpHprof() {
		DebugUtil.dumpHprofData();
	}

	private void clickReset(final Activity activity) {
		// Back cannot dismiss this dialog, so only Yes or No closes it.
		AlertDialog.Builder alertbox = new AlertDialog.Builder(DebugSettingsActivity.this);
		alertbox.setMessage(R.string.alert_dialog_debug).setCancelable(false).setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						Toast.makeText(getApplicationContext(), R.string.reset, Toast.LENGTH_SHORT).show();
						DebugConfig.clearPersistence(getApplicationContext());
						// Must be cleared before finish, because finish leads to onPause, which
						// reads this flag.
						mSaveToPersistence = false;
						activity.finish();
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = alertbox.create();
		alert.show();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.debug_layout);

		// copy from persistence to UI
		DebugConfig.copyFromPersistenceToUi(this);

		final Button dumpHprof = (Button) findViewById(R.id.buttonDumpHprof);
		dumpHprof.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				clickDumpHprof();
				// Closes the screen right after the dump, which runs onPause and its save step.
				finish();
			}
		});

		final Button test_runtime_exception = (Button) findViewById(R.id.buttonRuntimeException);
		test_runtime_exception.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// Thrown on purpose on the main thread to test crash handling.
				throw new RuntimeException("test runtimeexception");
			}
		});

		final TextView hprofLocationValue = (TextView) findViewById(R.id.tvHprofLocationValue);
		final String destDirValue = DebugUtil.getHprofDestinationFilename();
		// A null destination means there is nowhere to write the dump, so the dump button is
		// disabled and the external-storage notice is shown.
		if (destDirValue == null) {
			hprofLocationValue.setText(R.string.ext_storage);
			dumpHprof.setEnabled(false);
		} else {
			hprofLocationValue.setText(getString(R.string.hprof) + destDirValue);
			dumpHprof.setEnabled(true);
		}

		final Button reset = (Button) findViewById(R.id.buttonReset);
		reset.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				clickReset(DebugSettingsActivity.this);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();

		// copy from UI to persistence
		DebugConfig.copyFromUiToPersistence(mSaveToPersistence, this);
		// Restored so that a later pause saves again if the activity was not finished.
		mSaveToPersistence = true;
	}

}
