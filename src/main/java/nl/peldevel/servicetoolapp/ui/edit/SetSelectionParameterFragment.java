/*
 * Lets the user pick one of a configuration item's named selections from a spinner and sends the
 * chosen key to the connected device. The factory stores the item and its current value.
 * onCreateView builds the spinner list through createSelections and registers the dialog as the
 * controller's connection status listener. onClick turns the chosen text back into its key and
 * hands one parameter to the STL manager. The result arrives through the callbacks, which act only
 * while both in-progress flags set by onClick are true and make their changes on the main thread:
 * success dismisses the dialog, while a dropped connection or result error re-enables it and shows
 * the error text.
 */
package nl.peldevel.servicetoolapp.ui.edit;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.ConnectionStatusListener;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.Data;
import nl.peldevel.servicetoolapp.data.ParametersData;
import nl.peldevel.servicetoolapp.protocol.stltask.SendDataStlTask;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.configuration.data.ConfigurationItem;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp.util.language.LocalizedString;
import nl.peldevel.servicetoolapp_android.R;

public class SetSelectionParameterFragment extends DialogFragment implements View.OnClickListener, ConnectionStatusListener, SendDataStlTask.SendDataResult {

    /**
     * The item being edited; its selections map supplies both the spinner entries and the keys
     * sent back.
     */
    private ConfigurationItem m_configurationItem;
    /**
     * The current value, used only to preselect the spinner entry whose translated text matches
     * it.
     */
    private LocalizedString m_value;

    private LanguageParser m_languageParser;
    private BrandingParser m_brandingParser;

    private LinearLayout m_colorBar;
    private TextView m_titleText;
    private TextView m_descriptionText;
    private TextView m_configurationId;
    private Spinner m_selectionSpinner;
    private Button m_setButton;
    private Button m_cancelButton;
    private RelativeLayout m_coverView;
    private ProgressBar m_indicatorView;
    private TextView m_errorText;

    /**
     * Translated entries in the same order the spinner shows them.
     */
    private List<String> m_selections = new ArrayList<>();

    /**
     * Set by onClick and cleared by the result callbacks; together with m_resettingCounters it
     * makes the callbacks ignore events that arrive when no send is running.
     */
    private boolean m_sendingParameter;
    /**
     * Kept on the instance so onCreateView can redraw the progress cover if the view is rebuilt
     * while a send is still running.
     */
    private boolean m_resettingCounters = false;
    /**
     * Set by a failed send and cleared by a successful one; onCreateView reads it to show the
     * error text again after a view rebuild.
     */
    private boolean m_errorOccured = false;

    /**
     * configurationItem must be non-null, because onCreateView removes a dialog without one. A
     * null value leaves the spinner at its first entry.
     */
    public static SetSelectionParameterFragment createSetSelectionParameterFragment(ConfigurationItem configurationItem, LocalizedString value) {
        SetSelectionParameterFragment fragment = new SetSelectionParameterFragment();
        fragment.setConfigurationItem(configurationItem);
        fragment.setValue(value);
        return fragment;
    }

    private void setConfigurationItem(ConfigurationItem configurationItem) {
        m_configurationItem = configurationItem;
    }

    private void setValue(LocalizedString value) {
        m_value = value;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A dialog that the system restores without its item, as after the app's process was
        // ended, has nothing to edit, so it is removed again.
        if (m_configurationItem == null) {
            getFragmentManager().beginTransaction().remove(this).commit();
            return null;
        }
        View root_view = inflater.inflate(R.layout.fragment_edit_selection_parameter, container);

        // If the fragment is not attached, the inflated layout is returned without binding, so no
        // view field and no listener gets set.
        if(!isAdded()) {
            return root_view;
        }

        {
            // These window calls run here because DialogFragment gives the dialog its content view
            // only after onCreateView returns, and requestFeature must come before that.
            getDialog().getWindow().setTitleColor(Color.parseColor("#cc0000"));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE); //We don't need the title. It's set in the view.
        }

        //LanguageFileParser
        m_languageParser = (LanguageParser)(MainApplication.getMainApplication().getLanguageParser());
        m_brandingParser = (BrandingParser)(MainApplication.getMainApplication().getBrandingParser());

        m_titleText = (TextView)(root_view.findViewById(R.id.titleText));
        m_colorBar = (LinearLayout)(root_view.findViewById(R.id.colorBar));
        m_descriptionText = (TextView)(root_view.findViewById(R.id.descriptionText));
        m_configurationId = (TextView)(root_view.findViewById(R.id.configurationId));
        m_selectionSpinner = (Spinner)(root_view.findViewById(R.id.selectionSpinner));

        m_setButton = (Button)(root_view.findViewById(R.id.setButton));
        m_cancelButton = (Button)(root_view.findViewById(R.id.cancelButton));

        m_coverView = (RelativeLayout)(root_view.findViewById(R.id.coverView));
        m_indicatorView = (ProgressBar)(root_view.findViewById(R.id.indicatorView));
        m_errorText = (TextView)(root_view.findViewById(R.id.errorText));

        if(m_resettingCounters) {
            m_indicatorView.setVisibility(View.VISIBLE);
            m_coverView.setVisibility(View.VISIBLE);

        } else {
            m_indicatorView.setVisibility(View.INVISIBLE);
            m_coverView.setVisibility(View.INVISIBLE);
        }

        if(m_errorOccured) {
            m_errorText.setVisibility(View.VISIBLE);
        } else {
            m_errorText.setVisibility(View.INVISIBLE);
        }

        // Set the brandings
        m_colorBar.setBackgroundColor(Color.parseColor(m_brandingParser.getColorString("secondary")));

        //Use the languagefile to set the text
        m_titleText.setText(m_configurationItem.getLocalizedName().translateValue(m_languageParser));

        //Use the languagefile to set the text
        m_descriptionText.setText(m_configurationItem.getDescription().translateValue(m_languageParser));

        //Set the configuration code
        if(m_configurationItem.getCode() != null) {
            // For a code such as 12 the label reads ID: 12; an item without a code hides the label
            // and frees its space.
            m_configurationId.setText(String.format("ID: %s", m_configurationItem.getCode()));
        } else {
            m_configurationId.setVisibility(View.GONE);
        }

        // Button and error texts are looked up by numeric ids in the language file.
        m_setButton.setText(m_languageParser.textForId("1963"));
        m_setButton.setOnClickListener(this);

        m_cancelButton.setText(m_languageParser.textForId("819"));
        m_cancelButton.setOnClickListener(this);

        m_selectionSpinner.setSelection(0);

        m_errorText.setText(m_languageParser.textForId("1972"));

        // The list is rebuilt from the item before the adapter copies it into an array, so spinner
        // positions and m_selections indexes match.
        createSelections();
        ArrayAdapter<Object> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, m_selections.toArray());
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_view);
        m_selectionSpinner.setAdapter(adapter);

        // With no current value the spinner stays at its first entry. The value is matched by its
        // translated text, so it is selected only when it translates exactly as one of the listed
        // entries.
        if(m_value != null) {
            //Select current value in spinner
            String selection = m_value.translateValue(m_languageParser);
            m_selectionSpinner.setSelection(m_selections.indexOf(selection));
        }

        // Registering here lets connectionHasFailed end a send that the connection drops.
        MainApplication.getMainApplication().getController().setConnectionStatusListener(this);

        return root_view;
    }

    /**
     * Fills m_selections with the translated text of each selection the item's limits allow, in
     * the key set's iteration order. A key that parses as an integer is dropped when it lies
     * outside min..max; a key that does not parse is always kept. With min 0, max 2 and keys 0, 1,
     * 3 and auto, the entries for 0, 1 and auto are listed. A missing min or max becomes minus or
     * plus Double.MAX_VALUE, so that side filters nothing.
     */
    private void createSelections() {
        // Clearing first keeps a repeated onCreateView from listing every entry twice.
        m_selections.clear();

        //Get all the selections.
        Map<String, Object> selections = m_configurationItem.getSelections();

        //Do not show the selection if its key is an integer that lies outside of the min/max range
        Double minVal = m_configurationItem.getMinValue();
        Double maxVal = m_configurationItem.getMaxValue();
        double min = minVal == null ? -Double.MAX_VALUE : minVal, max = maxVal == null ? Double.MAX_VALUE : maxVal;

        for(String key : selections.keySet()) {
            //Check if we should hide this item
            Integer i = Data.tryParse(key);
            if(i != null && (i < min || i > max)) {
                continue;
            }

            m_selections.add(((LocalizedString)(selections.get(key))).translateValue(m_languageParser));
        }
    }

    @Override
    public void onDestroyView()
    {
        Dialog dialog = getDialog();

        // Keep a retained dialog from being dismissed when its view is destroyed
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        if(view.equals(m_cancelButton)) {
            this.getDialog().dismiss();

        } else if(view.equals(m_setButton)) {
            //The 'SET' button has been pressed. The value can now be send to the slave.
            m_sendingParameter = true;
            // Stops Back and outside touches from closing the dialog while the value is on its
            // way; the failure callbacks allow closing again.
            this.getDialog().setCancelable(false);

            Map<String, Object> parameter = new HashMap<>();
            parameter.put("id", m_configurationItem.getConfigurationId());
            // The spinner position indexes m_selections directly, because the adapter was built
            // from that list in the same order.
            String selection = m_selections.get(m_selectionSpinner.getSelectedItemPosition());

            //Get the corresponding integer for the selected string.
            for(String key : m_configurationItem.getSelections().keySet()) {
                if(((LocalizedString)(m_configurationItem.getSelections().get(key))).translateValue(m_languageParser).equals(selection)) {
                    Integer keyValue = Data.tryParse(key);
                    parameter.put("trending.value", keyValue != null ? keyValue : key);
                }
            }

            List<Map<String, Object>>  parameters = new ArrayList<>();
            parameters.add(parameter);

            // The single parameter, holding the item's configuration id and the chosen key, is
            // wrapped in ParametersData for the send.
            ParametersData data = new ParametersData();
            data.setParameters(parameters);

            // Both in-progress flags are true and the controls are locked before sendDataObject is
            // called, so a result that arrives right away still passes the callbacks' guards.
            m_resettingCounters = true;
            m_cancelButton.setEnabled(false);
            m_setButton.setEnabled(false);
            m_coverView.setVisibility(View.VISIBLE);
            m_indicatorView.setVisibility(View.VISIBLE);

            MainApplication.getMainApplication().getStlManager().sendDataObject(data, this);
        }
    }

    @Override
    public void connectionHasSucceeded() {}

    /**
     * Ends a running send as failed, but only while both flags are set and the fragment is
     * attached. On the main thread it clears the flags, allows closing again, hides the cover,
     * shows the error text and re-enables both buttons, so another entry can be chosen and sent.
     */
    @Override
    public void connectionHasFailed(ConnectionState connectionState) {
        if(!m_resettingCounters) {
            return;
        }

        if(!m_sendingParameter) {
            return;
        }

        if(!this.isAdded()) {
            return;
        }

        Activity activity = this.getActivity();
        if(activity != null) {
            //Run from main thread
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_resettingCounters = false;
                    m_errorOccured = true;
                    m_sendingParameter = false;
                    // The posted code may run after the dialog is gone, so closing is re-allowed
                    // only when a dialog still exists.
                    if(getDialog() != null) {
                        getDialog().setCancelable(true);
                    }
                    m_coverView.setVisibility(View.INVISIBLE);
                    m_indicatorView.setVisibility(View.INVISIBLE);
                    m_errorText.setVisibility(View.VISIBLE);
                    m_cancelButton.setEnabled(true);
                    m_setButton.setEnabled(true);
                }
            });
        }
    }

    //Send data result callbacks
    @Override
    public void didProcessDataModelForRequest() {
        // Success path, behind the same three guards as the failure callbacks: on the main thread
        // it clears both flags and the error state, then closes the dialog.
        if(!m_resettingCounters) {
            return;
        }

        if(!m_sendingParameter) {
            return;
        }

        if(!this.isAdded()) {
            return;
        }

        Activity activity = this.getActivity();
        if(activity != null) {
            //Run from main thread
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_resettingCounters = false;
                    m_errorOccured = false;
                    m_sendingParameter = false;
                    m_indicatorView.setVisibility(View.INVISIBLE);
                    m_coverView.setVisibility(View.INVISIBLE);
                    m_errorText.setVisibility(View.INVISIBLE);
                    m_cancelButton.setEnabled(true);
                    m_setButton.setEnabled(true);

                    // Closing waits for this callback; until then the cover stays up and both
                    // buttons stay disabled.
                    getDialog().dismiss();
                }
            });
        }
    }

    @Override
    public void responseCommunicationError(String s) {

    }

    @Override
    public void responseAborted() {

    }

    @Override
    public void responseResultError() {
        // A result error is handled like a dropped connection: same guards, same cleared flags,
        // same restored controls and visible error text.
        if(!m_resettingCounters) {
            return;
        }

        if(!m_sendingParameter) {
            return;
        }

        if(!this.isAdded()) {
            return;
        }

        Activity activity = this.getActivity();
        if(activity != null) {
            //Run from main thread
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_resettingCounters = false;
                    m_errorOccured = true;
                    m_sendingParameter = false;
                    if(getDialog() != null) {
                        getDialog().setCancelable(true);
                    }
                    m_coverView.setVisibility(View.INVISIBLE);
                    m_indicatorView.setVisibility(View.INVISIBLE);
                    m_errorText.setVisibility(View.VISIBLE);
                    m_cancelButton.setEnabled(true);
                    m_setButton.setEnabled(true);
                }
            });
        }
    }
}
