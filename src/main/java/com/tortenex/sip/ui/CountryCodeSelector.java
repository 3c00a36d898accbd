/*
 * Shows a searchable list of countries from the shared CountryManager and returns the chosen
 * country to the calling activity. Layout and view ids are looked up by name at runtime through
 * getId, and text typed in the search field filters the adapter. Tapping a row sends back the dial
 * code, name and ISO code; if the checkbox is ticked, these are first stored as the default dialer
 * country.
 */
package com.tortenex.sip.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortenex.sip.PreferenceKeys;
import com.tortenex.sip.api.ICountry;
import com.tortenex.sip.api.impl.CountryManager;

import java.util.ArrayList;

public class CountryCodeSelector extends Activity {
	public static final String THIS_FILE = "CountryCodeSelector";

	// intent extras
	public static final String EXTRA_DIAL_CODE = "dialCode";
	public static final String EXTRA_COUNTRY_NAME = "countryName";
	public static final String EXTRA_COUNTRY_ISO_CODE = "isoCode";
	public static final String EXTRA_SAVE_AS_DEFAULT = "saveAsDefault";

	protected ArrayAdapter<ICountry> countryAdapter;

	protected CheckBox saveAsDefaultCheckbox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set the layout defined in xml
		setContentView(getId("layout", "country_code_selector_screen"));

		// look up the views
		ListView countryListView = (ListView)findViewById(getId("id", "country_list"));
		EditText searchField = (EditText)findViewById(getId("id", "search_field"));
		saveAsDefaultCheckbox = (CheckBox)findViewById(getId("id", "default_checkbox"));
		searchField.addTextChangedListener(this.filterTextWatcher);

		// get a reference to the shared country manager
		CountryManager countryManager = CountryManager.getSharedManager(this.getApplicationContext());

		// set up the data source
		countryAdapter = new CountryAdapter(this, getId("layout", "country_cell"), countryManager.getCountryList());
		countryListView.setAdapter(countryAdapter);
		countryListView.setOnItemClickListener(childClickListener);
		countryAdapter.notifyDataSetChanged();	
	}

	protected int getId(String type, String name) {
		// Resolves a resource id from its type and name in this package. getIdentifier returns 0
		// when nothing matches, so a renamed layout or view fails only at run time.
		return getResources().getIdentifier(name, type, getPackageName());
	}

	protected AdapterView.OnItemClickListener childClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			// position indexes the adapter's current list, which may be filtered, so the tapped
			// row maps to the right country even after a search.
			ICountry country = countryAdapter.getItem(position);

			if (saveAsDefaultCheckbox.isChecked()) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CountryCodeSelector.this);
				SharedPreferences.Editor prefEditor = prefs.edit();
				prefEditor.putString(PreferenceKeys.DEFAULT_DIALER_COUNTRY_NAME, country.getName());
				prefEditor.putInt(PreferenceKeys.DEFAULT_DIALER_COUNTRY_DIAL_CODE, country.getDialCode());
				prefEditor.putString(PreferenceKeys.DEFAULT_DIALER_COUNTRY_ISO_CODE, country.getIsoCode());
				// commit writes synchronously, so the defaults are stored before the result is
				// returned and the activity finishes.
				prefEditor.commit();
			}

			Intent data = new Intent();
			data.putExtra(EXTRA_DIAL_CODE, country.getDialCode());
			data.putExtra(EXTRA_COUNTRY_NAME, country.getName());
			data.putExtra(EXTRA_COUNTRY_ISO_CODE, country.getIsoCode());
			setResult(RESULT_OK, data);
			finish();
		}

	};

	protected class CountryAdapter extends ArrayAdapter<ICountry> {

		private int layoutID;

		public CountryAdapter(Context context, int layoutID, ArrayList<ICountry> countries) {
			// getView below builds each row itself, so ArrayAdapter's text view id is not relied
			// on here.
			super(context, layoutID, -1, countries);	
			this.layoutID = layoutID;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View vCountryCell = convertView;
			// Reuses a recycled row when the list supplies one and inflates a new cell only
			// otherwise. The views inside are looked up again on every call.
			if (vCountryCell == null) {
				vCountryCell = getLayoutInflater().inflate(layoutID, null);
			}

			TextView countryText = (TextView) vCountryCell.findViewById(getId("id", "country_text"));
			TextView countryCodeText = (TextView) vCountryCell.findViewById(getId("id", "country_code_text"));
			ImageView flag = (ImageView) vCountryCell.findViewById(getId("id", "flag"));

			ICountry country = getItem(position);
			countryText.setText(country.getName());
			// Shows the dial code as a plain decimal number with no leading plus sign.
			countryCodeText.setText(String.format("%d", country.getDialCode()));
			flag.setImageBitmap(country.getFlag());

			return vCountryCell;
		}
	}

	protected TextWatcher filterTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// ArrayAdapter's filter runs asynchronously, matches the text against each country's
			// toString(), and then refreshes the list. An empty string restores the full list.
			countryAdapter.getFilter().filter(s);
		}
	}; 
}
