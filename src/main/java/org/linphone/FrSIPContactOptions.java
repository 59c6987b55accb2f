/*
 * Lets the user choose whether contacts are listed first name first or last name first, through
 * both a spinner and a pair of button-like text views. When the view is created, the saved choice
 * is read from the default shared preferences under "pref_contacts_order_by" and shown in both
 * controls. A change from either control writes the choice back as a string, copies it into
 * LinphoneActivity.contactsOrderBy and sets ContactsFragment.contactsOrderChanged. Only a button
 * click also asks LinphoneActivity to reload contacts right away.
 */
package org.linphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.welsanor.hkbu.R;

import unnamed.ContactsFragment;

public class FrSIPContactOptions extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	View rootView;

	private Typeface arialNarrowTypeface;

	TextView lastNameFirstButton;
	TextView firstNameFirstButton;
	TextView lastNameExample;
	TextView firstNameExample;

	private SharedPreferences preferences;
	/**
	 * True from view creation until the first onItemSelected callback, which consumes it and skips
	 * saving.
	 */
	boolean ignoreNextSelection;
	private Spinner orderBySpinner;
	private Typeface arialTypeface;

	/**
	 * The host activity must be a LinphoneActivity, or the cast below throws ClassCastException.
	 */
	@Override
	public void onResume() {
		super.onResume();
		     
		((LinphoneActivity) getActivity()).updateContactOptionsState();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Must be set before setSelection below, because that call makes the spinner dispatch
		// onItemSelected.
		ignoreNextSelection = true;
		
		rootView = inflater.inflate(R.layout.activity_fr_sipcontact_options, container, false);

		orderBySpinner = (Spinner) rootView.findViewById(R.id.orderByOptions);
		// The order matters: position 0 means first name first and position 1 means last name
		// first. These are the same numbers the buttons save, so both controls agree on the stored
		// value.
		String[] optionStrings = {
				getString(R.string.contact_view_settings_first_name_first),
				getString(R.string.contact_view_settings_last_name_first)};

		arialTypeface = Typeface.createFromAsset(getResources().getAssets(), "arial.ttf");
		arialNarrowTypeface = Typeface.createFromAsset(getResources().getAssets(), "arial_narrow.ttf");
		
		firstNameFirstButton = (TextView) rootView.findViewById(R.id.firstNameFirstButton);
		lastNameFirstButton = (TextView) rootView.findViewById(R.id.lastNameFirstButton);
		firstNameExample = (TextView) rootView.findViewById(R.id.firstNameExample);
		lastNameExample = (TextView) rootView.findViewById(R.id.lastNameExample);

		firstNameFirstButton.setTypeface(arialTypeface);
		lastNameFirstButton.setTypeface(arialTypeface);
		firstNameFirstButton.setOnClickListener(this);
		lastNameFirstButton.setOnClickListener(this);
		
		firstNameExample.setTypeface(arialTypeface);
		lastNameExample.setTypeface(arialTypeface);
		
		TextView textView = (TextView) rootView.findViewById(R.id.contact_option_help_label);
		textView.setTypeface(arialNarrowTypeface);
		
		textView = (TextView) rootView.findViewById(R.id.contactActionHint);
		textView.setTypeface(arialNarrowTypeface);
		
		// Replaces the closed spinner's view with a custom layout that has Arial text in a fixed
		// grey. Dropdown rows do not use this override and keep the stock dropdown layout set just
		// below.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>( getActivity(), android.R.layout.simple_spinner_item, android.R.id.text1, optionStrings ) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row is reused as is, and a new one is inflated only when none is
				// given.
				if ( convertView == null ) {
					LayoutInflater   inflater   =   (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.simple_spinner_item2, null);
				} 

				TextView textView = (TextView) convertView.findViewById(R.id.text12);
				textView.setText(getItem(position));
				textView.setTypeface(arialTypeface);
				textView.setTextColor(Color.rgb(65, 65, 65));
				return convertView;
			}
		}
		;

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		orderBySpinner.setAdapter(adapter);
		orderBySpinner.setOnItemSelectedListener(this);
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int choice = 0;
		try {
			// The value is stored as a string. A missing key yields "0", and any parse failure
			// leaves choice at 0 because the catch is empty.
			choice = Integer.parseInt(preferences.getString("pref_contacts_order_by", "0"));
		} catch (Throwable t) {
			
		}

		orderBySpinner.setSelection(choice);
		// The chosen button is marked selected and given the highlight colour, and the other takes
		// the text_button colour state list. Values other than 0 and 1 leave both buttons as the
		// layout defines them.
		if (choice == 0) {
			firstNameFirstButton.setSelected(true);
			firstNameFirstButton.setTextColor(Color.rgb(31, 180, 222));
			lastNameFirstButton.setSelected(false);
			ColorStateList csl = rootView.getResources().getColorStateList(R.drawable.text_button);
			lastNameFirstButton.setTextColor(csl);
		} else if (choice == 1) {
			lastNameFirstButton.setSelected(true);
			lastNameFirstButton.setTextColor(Color.rgb(31, 180, 222));
			firstNameFirstButton.setSelected(false);
			ColorStateList csl = rootView.getResources().getColorStateList(R.drawable.text_button);
			firstNameFirstButton.setTextColor(csl);
		}

		return rootView;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

		// The first selection comes from restoring the saved preference
		if (ignoreNextSelection) {
			ignoreNextSelection = false;
			return;
		}
		// The position is saved as a string, for example position 1 becomes "1", so that parseInt
		// reads it back on the next load. commit writes synchronously.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("pref_contacts_order_by", "" + position);
		editor.commit();
		// Unlike onClick, nothing is reloaded here; only the changed flag tells the contacts list
		// to re-sort.
		LinphoneActivity.contactsOrderBy = position;
		ContactsFragment.contactsOrderChanged = true;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onClick(View v) {
		// Defaults to 0, so a click from any other view id saves first name first.
		int choice = 0;
		int id = v.getId();
		if (id == R.id.firstNameFirstButton) {
			choice = 0;
			firstNameFirstButton.setSelected(true);
			firstNameFirstButton.setTextColor(Color.rgb(31, 180, 222));
			lastNameFirstButton.setSelected(false);
			ColorStateList csl = rootView.getResources().getColorStateList(R.drawable.text_button);
			lastNameFirstButton.setTextColor(csl);
		} else if (id == R.id.lastNameFirstButton) {
			choice = 1;
			lastNameFirstButton.setSelected(true);
			lastNameFirstButton.setTextColor(Color.rgb(31, 180, 222));
			firstNameFirstButton.setSelected(false);
			ColorStateList csl = rootView.getResources().getColorStateList(R.drawable.text_button);
			firstNameFirstButton.setTextColor(csl);
		}
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("pref_contacts_order_by", "" + choice);
		editor.commit();
		LinphoneActivity.contactsOrderBy = choice;	
		ContactsFragment.contactsOrderChanged = true;

		// Applies the new order at once instead of waiting for the changed flag to be seen.
		LinphoneActivity.getInstance().reloadContacts();
	}
}
