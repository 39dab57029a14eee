/*
 * Builds a preference-style help screen from the iwitness_help XML and makes its contact entry
 * open the contact URI from string resources with ACTION_VIEW. If starting that intent throws, a
 * short toast reports that the email client could not be launched.
 */
package com.weather.Weather.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.weather.Weather.R;

public class iWitnessHelpActivity extends PreferenceActivity {
    /**
     * Called when the activity is first created.
     */
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        

	        addPreferencesFromResource(R.xml.iwitness_help);

	        // The key must match an entry in the iwitness_help XML, and the cast requires that
	        // entry to be a PreferenceScreen.
	        PreferenceScreen contactMeScreen = (PreferenceScreen)findPreference("iwitness_contact");
	        
	        contactMeScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        	public boolean onPreferenceClick(Preference preference) {
	    			try
	    	    	{
	    	    		Intent contactIntent = new Intent(Intent.ACTION_VIEW, 
	    	    						Uri.parse(getResources().getString(R.string.iwitness_contact_data)));
	    	    		startActivity(contactIntent);
	    	    	}
	    	    	catch(Exception e)  //if the email client is not installed, show toast
	    	    	{
	    	    		 Toast.makeText(iWitnessHelpActivity.this, 
	    	    		 		getResources().getString(R.string.toast_unable_to_launch_email),
	    	                Toast.LENGTH_SHORT).show();
	    	    	}
	    			// Returned even after a failed launch, so the entry never falls through to the
	    			// default preference handling.
	    			return true; //meaning the click event was consumed
	    		}
	    	});
	 }
}
