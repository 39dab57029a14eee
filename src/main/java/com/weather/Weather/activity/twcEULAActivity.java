/*
 * Presents the license text in a non-cancelable dialog over the usegps layout and reports the
 * choice to the starting activity. Agreeing sets RESULT_OK; declining or pressing Back sets
 * RESULT_CANCELED, and the activity finishes in each of these cases. The dialog swallows the
 * search key and the activity refuses search requests.
 */
package com.weather.Weather.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.ScrollView;
import android.widget.TextView;

import com.weather.Weather.R;

public class twcEULAActivity extends Activity
{
	public static final int WELCOME_TEXT = 199;
	public static final int LOCATE_NO_PERMISSION = 666;
	public static final int LOCATE_GRANTED = 667;

	
	
	/**
	 * Returning false without calling super keeps the search UI from opening over the agreement.
	 */
	public boolean onSearchRequested() {
		return false;
	}

    private void callEulaDialog(Context context) 
    {	
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	
    	TextView eula = new TextView(context);
    	// getDimension already returns screen-scaled pixels, which is why the size is applied with
    	// COMPLEX_UNIT_PX rather than as sp.
    	float size = getResources().getDimension(R.dimen.eula_text_size);
    	eula.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
 

    	ScrollView sV = new ScrollView(context);
    	
    	sV.addView(eula);
    	
     
       	eula.setText(R.string.eula);
       	
       	// Raw pixel padding (left 15, top 10, right 10, bottom 15), not density-scaled.
       	eula.setPadding(15, 10, 10, 15);
       	
       	builder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {	
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean consumed = false;
				// Only KEYCODE_SEARCH is consumed; every other key returns false and gets the
				// dialog's normal handling, and setCancelable(false) keeps Back from dismissing
				// it.
				switch (keyCode)
				{
				case KeyEvent.KEYCODE_SEARCH:
					consumed = true;
					break;
				default:
					consumed = false;
					break;
				}
				return consumed;
			}
        	
        })
            .setCancelable(false)
            .setView(sV)
            .setPositiveButton(R.string.agree
                , new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    setResult(RESULT_OK);
                    finish();
                }
            })
            .setNegativeButton(R.string.donotagree
                , new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
           AlertDialog eulaScreen = builder.create();
           eulaScreen.setTitle(R.string.title_Welcome);
           eulaScreen.show();
           // Set after the text is in place so any links in the license string respond to taps
           // instead of only rendering.
           eula.setMovementMethod(LinkMovementMethod.getInstance());
           
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog is built before setContentView and floats above the layout set afterwards.
        callEulaDialog(this);
        setTitle(getResources().getString(R.string.title_Welcome));
        
        setContentView(R.layout.usegps);

    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        switch (keyCode) 
        {
        
        	// Back records RESULT_CANCELED and finishes, then still falls through to the base key
        	// handling below.
        	case KeyEvent.KEYCODE_BACK:
        	{
        		setResult(RESULT_CANCELED);
        		finish();
        		break;
        	}	
        	default:
                 break;                
         }
         return super.onKeyDown(keyCode, event);
    }

 
    }
