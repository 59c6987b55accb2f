/*
 * Shows a list of profiles with a cancel button and an edit/done toggle, locked to landscape on
 * tablets and to portrait otherwise. Cancel, Back and a tap on any list item all finish the
 * activity with the same slide-out-down animation. The toggle keeps its mode in the button's
 * selected state and shows or hides the view with id cancel inside each row.
 */
package org.linphone;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.welsanor.hkbu.R;

import unnamed.FileLog;

public class ProfilePicker extends Activity implements AdapterView.OnItemClickListener {
	ListView profilesList;
	Button cancelButton;
	private Button deleteStartButton;
	private boolean editMode;

	boolean isTablet() {
		return getResources().getBoolean(R.bool.isTablet);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must come before setContentView, which is called further down; requesting a window
        // feature after the content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        editMode = false;
        	      
        if(isTablet()) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.profile_picker);
        
        cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            	overridePendingTransition(0, R.anim.slide_out_down);
            }
        });

        deleteStartButton =  (Button) findViewById(R.id.deleteStart);
        deleteStartButton.setSelected(false);
        deleteStartButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The button's selected state is the toggle. A selected button switches back to
            	// "edit" and hides the delete buttons, and an unselected one switches to "done"
            	// and shows them.
            	if(v.isSelected()) {
            		editMode = false;
            		hideDeleteButtons();
            		if (v instanceof Button) {
            			((Button)v).setText(getString(R.string.edit));
            	    }
            		v.setSelected(false);
        		}
            	else {
            		editMode = true;
            		showDeleteButtons();
            		if (v instanceof Button) {
            			((Button)v).setText(getString(R.string.done));
            	    }
            		v.setSelected(true);
        		}
            }
        });
        
        profilesList = (ListView) findViewById(R.id.profilesList);
        profilesList.setOnItemClickListener(this);
    }

    /**
     * Only rows currently attached as children of the ListView are changed. Rows that are scrolled
     * in later keep their layout's visibility.
     */
    void showDeleteButtons() {
    	for(int i = 0; i < profilesList.getChildCount(); i++) {
    		(profilesList.getChildAt(i).findViewById(R.id.cancel)).setVisibility(View.VISIBLE);
    	}
    }
    void hideDeleteButtons() {
    	for(int i = 0; i < profilesList.getChildCount(); i++) {
    		(profilesList.getChildAt(i).findViewById(R.id.cancel)).setVisibility(View.GONE);
    	}
    }

    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	       FileLog.error("In onkeydown", " keycode is " + keyCode);
	       // Back finishes with the slide-out animation, and the key still goes on to the default
	       // handling.
	       if (keyCode == KeyEvent.KEYCODE_BACK) {
	       finish();
       	   overridePendingTransition(0, R.anim.slide_out_down);
		   
	     }
	       return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		 // The tapped position is not used; any tap simply closes the picker.
		 finish();
		 overridePendingTransition(0, R.anim.slide_out_down);
	}
 
}
