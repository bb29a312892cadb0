/*
 * Lists the available countries in a dialog, sorted by name, and asks for confirmation before
 * making the tapped one the current country. onCreateView sets up the window, the themed header
 * and the list, then hands the sorted countries to CountriesAdapter, which draws one row per
 * country. A tap opens a confirmation dialog. Either of its buttons closes both the confirmation
 * and this picker, but only the positive one calls setCurrentCountry with the country code.
 */
package nl.peldevel.servicetoolapp.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.language.Country;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp_android.R;

/**
 * Application country selection dialog
 */
public class SelectCountryFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Set in onCreateView and read again in onItemClick, so the click handler depends on
     * onCreateView having run while the fragment was added.
     */
    private LanguageParser m_languageParser;
    private BrandingParser m_brandingParser;
    /**
     * Its application context is used to inflate the list rows in CountriesAdapter.getView.
     */
    private Activity m_activity;
    private ListView m_listView;
    private CountriesAdapter m_countriesAdapter;
    private TextView m_titleText;
    private LinearLayout m_colorBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialog = inflater.inflate(R.layout.fragment_select_country, container);
        // The setup below runs only when the fragment is attached; otherwise the bare inflated
        // layout is returned and the fields stay null.
        if (isAdded()) {
            // Set title style
            getDialog().getWindow().setTitleColor(Color.parseColor("#cc0000"));
            // requestFeature must be called before the dialog window gets its content, which
            // happens only after this view is returned.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            m_languageParser = MainApplication.getMainApplication().getLanguageParser();
            m_brandingParser = MainApplication.getMainApplication().getBrandingParser();
            m_activity = getActivity();

            m_titleText = (TextView) dialog.findViewById(R.id.titleText);
            m_colorBar = (LinearLayout) dialog.findViewById(R.id.colorBar);
            m_listView = (ListView) dialog.findViewById(R.id.countriesList);

            // Update theme
            m_colorBar.setBackgroundColor(Color.parseColor(m_brandingParser.getColorString("secondary")));

            m_titleText.setText(m_languageParser.textForId("5036"));

            m_countriesAdapter = new CountriesAdapter(m_activity.getApplicationContext());
            m_listView.setAdapter(m_countriesAdapter);
            m_listView.setOnItemClickListener(this);
            // The selector drawable styles the pressed and selected state of the rows.
            m_listView.setSelector(R.drawable.selector);

            // Collections.sort below reorders this list object in place.
            List<Country> availableCountries = m_languageParser.getAvailableCountries();

            // Do a sort on country name
            Collections.sort(availableCountries, new Comparator<Country>() {
                @Override
                public int compare(Country lhs, Country rhs) {
                    // A case-sensitive comparison by character code, so "Zambia" sorts before
                    // "austria"; a null name throws NullPointerException.
                    return lhs.getCountryName().compareTo(rhs.getCountryName());
                }
            });

            // Handed over inside onCreateView, before the list is first drawn, so no change
            // notification is sent.
            m_countriesAdapter.setAvailableCountries(availableCountries);
        }
        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        // position indexes the sorted list held by the adapter, so the item matches the row that
        // was tapped.
        final Country countryToSet = m_countriesAdapter.getItem(position);

        AlertDialog.Builder sendConfirmationDialog = new AlertDialog.Builder(getActivity());

        sendConfirmationDialog.setTitle(m_languageParser.textForId("2058"));
        sendConfirmationDialog.setMessage(m_languageParser.textForId("5038"));

        sendConfirmationDialog.setPositiveButton(m_languageParser.textForId("1003"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stores the country code, not the display name.
                m_languageParser.setCurrentCountry(countryToSet.getCountryCode());
                dialog.cancel();
                // Closes this picker as well as the confirmation.
                dismiss();
            }
        });

        sendConfirmationDialog.setNegativeButton(m_languageParser.textForId("1004"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The negative answer also closes the picker, so the user must reopen it to choose
                // another country.
                dialog.cancel();
                dismiss();
            }
        });

        sendConfirmationDialog.show();
    }


    /**
     * Replaces ArrayAdapter's own storage with m_availableCountries: count, item lookup and row
     * views all read that list. The resource id 0 passed to super is never used, because getView
     * inflates its own layout.
     */
    private class CountriesAdapter extends ArrayAdapter<Country> {

        private List<Country> m_availableCountries = new ArrayList<Country>();

        public CountriesAdapter(Context context) {
            super(context, 0);
        }

        public void setAvailableCountries(List<Country> availableCountries) {
            // Keeps the list reference it is given, so later changes to that list show up in the
            // adapter.
            m_availableCountries = availableCountries;
        }

        @Override
        public int getCount() {
            // The list starts empty, so there are zero rows until setAvailableCountries is called.
            return m_availableCountries.size();
        }

        @Override
        public Country getItem(int position) {
            return m_availableCountries.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Country country = getItem(position);
            // A recycled row is reused, and only its text is replaced.
            if (convertView == null) {
                convertView = LayoutInflater.from(m_activity.getApplicationContext()).inflate(R.layout.country_list_item, parent, false);
            }

            // The id comes from the nl.peldevel.ble R class, so country_list_item must use that id.
            TextView textView = (TextView) convertView.findViewById(nl.peldevel.ble.R.id.text);
            textView.setText(country.getCountryName());
            return convertView;
        }
    }
}
