package nl.peldevel.servicetoolapp.ui.edit;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.ConnectionStatusListener;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.ParametersData;
import nl.peldevel.servicetoolapp.data.Value;
import nl.peldevel.servicetoolapp.protocol.stltask.SendDataStlTask;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.configuration.data.ConfigurationItem;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp_android.R;

/**
 * Dialog for editing one configuration parameter and sending it through the STL manager. It also
 * receives the send result and the connection-lost events while it is the registered listener.
 */
public class SetValueParameterFragment extends DialogFragment implements View.OnClickListener, TextView.OnEditorActionListener, ConnectionStatusListener, SendDataStlTask.SendDataResult {
    /* Member variables */
    private ConfigurationItem m_configurationItem;
    private Value m_value;

    private LanguageParser m_languageParser;
    private BrandingParser m_brandingParser;

    private NumberFormat m_numberFormat;
    private boolean m_resettingCounters = false;
    private boolean m_errorOccured = false;
    private boolean m_sendingParameter;

    /* UI member references */
    private TextView m_titleText;
    private LinearLayout m_colorBar;

    private TextView m_configurationId;
    private TextView m_descriptionText;
    private TextView m_rangeText;
    private EditText m_valueField;
    private TextView m_unitText;

    private Button m_setButton;
    private Button m_cancelButton;

    private ProgressBar m_indicatorView;
    private RelativeLayout m_coverView;
    private TextView m_errorText;

    /* Factory method */
    public static SetValueParameterFragment createSetValueParameterFragment(ConfigurationItem configurationItem, Value value) {
        SetValueParameterFragment fragment = new SetValueParameterFragment();
        fragment.setConfigurationItem(configurationItem);
        fragment.setValue(value);

        return fragment;
    }

    /* Construction */
    private void setConfigurationItem(ConfigurationItem configurationItem) {
        m_configurationItem = configurationItem;
    }

    private void setValue(Value value) {
        m_value = value;
    }

    /* DialogFragment lifecycle */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A dialog that the system restores without its item, as after the app's process was
        // ended, has nothing to edit, so it is removed again.
        if (m_configurationItem == null) {
            getFragmentManager().beginTransaction().remove(this).commit();
            return null;
        }
        // Inflate the layout
        final View view = inflater.inflate(R.layout.fragment_edit_value_parameter, container);
        getDialog().getWindow().setTitleColor(Color.parseColor("#cc0000"));
        // requestFeature has to run before the window content is set, which is why it comes ahead
        // of returning the inflated view.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Obtain the language parser from the main application
        m_languageParser = MainApplication.getMainApplication().getLanguageParser();
        m_brandingParser = MainApplication.getMainApplication().getBrandingParser();

        // Take references to the items
        m_titleText = (TextView)view.findViewById(R.id.titleText);
        m_colorBar = (LinearLayout)view.findViewById(R.id.colorBar);

        m_configurationId = (TextView)view.findViewById(R.id.configurationId);
        m_descriptionText = (TextView)view.findViewById(R.id.descriptionText);
        m_rangeText = (TextView) view.findViewById(R.id.rangeText);
        m_valueField = (EditText)view.findViewById(R.id.valueField);
        m_unitText = (TextView)view.findViewById(R.id.unitText);

        m_setButton = (Button)view.findViewById(R.id.setButton);
        m_cancelButton = (Button)view.findViewById(R.id.cancelButton);
        m_coverView = (RelativeLayout)view.findViewById(R.id.coverView);
        m_indicatorView = (ProgressBar)view.findViewById(R.id.indicatorView);
        m_errorText = (TextView)view.findViewById(R.id.errorText);

        // Init the number formatter
        m_numberFormat = NumberFormat.getInstance(Locale.US);
        // These digits shape formatted output only; parse accepts any number of decimals, so
        // precision is enforced by invalidPrecision instead.
        m_numberFormat.setMaximumFractionDigits(m_configurationItem.getMaximumFractionDigits());
        m_numberFormat.setMinimumFractionDigits(m_configurationItem.getMinimumFractionDigits());

        // Initial representation of the visuals
        if (m_resettingCounters) {
            m_indicatorView.setVisibility(View.VISIBLE);
            m_coverView.setVisibility(View.VISIBLE);
        } else {
            m_indicatorView.setVisibility(View.INVISIBLE);
            m_coverView.setVisibility(View.INVISIBLE);
        }

        if (m_errorOccured) {
            m_errorText.setVisibility(View.VISIBLE);
        } else {
            m_errorText.setVisibility(View.INVISIBLE);
        }

        // Configure the colorbar
        m_colorBar.setBackgroundColor(Color.parseColor(m_brandingParser.getColorString("secondary")));

        m_titleText.setText(m_configurationItem.getLocalizedName().translateValue(m_languageParser));
        if (m_configurationItem.getCode() != null) {
            m_configurationId.setText(String.format("ID: %s", m_configurationItem.getCode()));
        } else {
            m_configurationId.setVisibility(View.GONE);
        }

        m_descriptionText.setText(m_configurationItem.getDescription().translateValue(m_languageParser));
        m_rangeText.setText(getRangeText());

        //Button Set with onClick
        m_setButton.setText(m_languageParser.textForId("1963"));
        m_setButton.setOnClickListener(this);

        //Button cancel with onclick
        m_cancelButton.setText(m_languageParser.textForId("819"));
        m_cancelButton.setOnClickListener(this);

        if (m_value != null) {
            // Matching value for the selected configuration item is found so show its value in the editbox
            m_valueField.setText(m_value.format(null, m_languageParser));
        }

        // Default input types for the edit box
        int inputType = InputType.TYPE_CLASS_NUMBER| InputType.TYPE_NUMBER_FLAG_DECIMAL;

        // A negative minimum wins over the string check, so such a field stays numeric and signed
        // even when the original value is a String.
        if (m_configurationItem.getMinValue() != null && m_configurationItem.getMinValue() < 0) {
            // Add sign support when the minimum value is negative
            inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
        } else if (m_value != null && m_value.originalValue() instanceof String) {
            // Set as text type when string is given
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }

        if (m_configurationItem.getPrecision() != null) {
            // Restrict the keys to digits and a decimal point when the precision is greater than 0
            if (m_configurationItem.getPrecision() > 0) {
                // Only digits and '.' are accepted here, so no minus sign or decimal comma can be
                // typed through this listener.
                m_valueField.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
            }
        }
        m_valueField.setInputType(inputType);

        // Listen for the editor action (done button)
        m_valueField.setOnEditorActionListener(this);

        if (m_configurationItem != null && m_configurationItem.getUnit() != null) {
            m_unitText.setText(m_configurationItem.getUnit().translateValue(m_languageParser));
        }

        // Set the error text description according to the languageParser
        m_errorText.setText(m_languageParser.textForId("1972"));

        // Let this dialog take over listening to connection lost events
        MainApplication.getMainApplication().getController().setConnectionStatusListener(this);

        // Return the constructed view
        return view;
    }

    @Override
    public void onDestroyView() {
        // Clear the dismiss message of a retained dialog before the view is destroyed
        Dialog dialog = getDialog();
        // For a retained instance the dismiss message is cleared so tearing down the view does not
        // deliver a dismiss for the dialog.
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }


    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Handle the user hitting 'done' and change the color to black to give visual indication that no value is outside the range
        if (valueLowerThanMin() || valueGreaterThanMax() || invalidPrecision()) {
            m_valueField.setTextColor(Color.parseColor("#cc0000"));
        } else {
            m_valueField.setTextColor(Color.parseColor("#000000"));
        }
        // Returning false leaves the action unconsumed, so the default handling of the done key
        // still runs after the colour update.
        return false;
    }

    /* UI Item actions*/
    @Override
    public void onClick(View v) {
        if (v.equals(m_cancelButton)) {
            // Cancel editing
            getDialog().dismiss();
        } else if(v.equals(m_setButton)) {
            // Verify whether the value is in range
            if (valueLowerThanMin() || valueGreaterThanMax() || invalidPrecision()) {
                // Mark the value as invalid
                m_valueField.setTextColor(Color.parseColor("#cc0000"));
            } else {
                // Read new value and set it
                m_sendingParameter = true;

                // Back and outside touches cannot close the dialog while the send is in flight.
                getDialog().setCancelable(false);

                // Get the new value from the valueField
                m_valueField.setTextColor(Color.parseColor("#000000"));

                Map<String,Object> parameterKeys = new HashMap<>();
                // Each request carries one map with the configuration id under "id" and the new
                // value under "trending.value".
                parameterKeys.put("id", m_configurationItem.getConfigurationId());

                try {
                    // Check if the converted type is of a double
                    if (m_value.originalValue() instanceof Double) {
                        // Empty text or text not starting with a number throws here and aborts the
                        // send. A trailing non-numeric part is ignored, so "12.5x" sends 12.5.
                        double value = m_numberFormat.parse(getDoubleValue().replace(",", ".")).doubleValue();
                        parameterKeys.put("trending.value", value);
                    } else {
                        String value = m_valueField.getText().toString();
                        // Values that were not Double originally are sent as the raw field text,
                        // without any parsing.
                        parameterKeys.put("trending.value", value);
                    }
                } catch (java.text.ParseException e) {
                    Log.e(getTag(), "ParseException whilst sending value parameter", e);
                    m_valueField.setTextColor(Color.parseColor("#cc0000"));
                    return;
                }

                // Create container and add all parameters from list
                List<Map<String,Object>> parameters = new ArrayList<Map<String, Object>>();
                parameters.add(parameterKeys);

                ParametersData requestData = new ParametersData();
                requestData.setParameters(parameters);

                // Update UI
                m_cancelButton.setEnabled(false);
                m_setButton.setEnabled(false);
                m_valueField.setEnabled(false);

                // Both this flag and m_sendingParameter must be true for the result and connection
                // callbacks to act, which keeps them from reacting to requests this dialog did not
                // start.
                m_resettingCounters = true; //Used to implement visual feedback (it's not for indicating the fact that the parameter is being transmitted)

                m_coverView.setVisibility(View.VISIBLE);
                m_indicatorView.setVisibility(View.VISIBLE);

                MainApplication.getMainApplication().getStlManager().sendDataObject(requestData, this);
            }
        }
    }


    /* ConnectionStatusListener implementation */
    @Override
    public void connectionHasSucceeded() {
        // No need to implement this one explicitly
    }

    @Override
    public void connectionHasFailed(ConnectionState lastState) {
        // Reset the settings parameter buttons only in the case when it was indeed this item that triggered the action
        if (!m_resettingCounters) return;
        // When the fragment is not added, the flags stay set and the UI is left as it was.
        if (!m_sendingParameter) return;

        if (!isAdded()) {
            // Switching to another screen
            return;
        } else {
            // Fragment is in the current stack
            Activity activity = getActivity();
            if (activity != null) {
                // Callbacks may arrive off the main thread, so all view and flag changes are
                // posted to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_resettingCounters = false;
                        m_errorOccured = true;
                        m_sendingParameter = false;

                        m_coverView.setVisibility(View.INVISIBLE);
                        m_indicatorView.setVisibility(View.INVISIBLE);
                        m_errorText.setVisibility(View.VISIBLE);

                        m_cancelButton.setEnabled(true);
                        m_setButton.setEnabled(true);
                        m_valueField.setEnabled(true);
                    }
                });
            } else {
                return;
            }
        }
    }

    /**
     * Returns true only when a parsed Double lies below the configured minimum. Empty input, a
     * missing minimum or unparseable text count as not below.
     */
    private boolean valueLowerThanMin() {
        // Exit if no configurationItem is known
        if (m_configurationItem == null)
            return false;

        if (m_configurationItem.getMinValue() == null) {
            Log.i(getTag(), "No parameter minimum value specified in the configuration");
            return false;
        }

        if (m_valueField.getText() == null || m_valueField.getText().toString().isEmpty()) {
            // Entered no value or value is empty
            return false;
        }

        try {
            // Check if the converted type is of a double
            if (m_value.originalValue() instanceof Double) {
                // The comma is replaced here on every API level, so "-1,5" is compared as -1.5.
                Double value = m_numberFormat.parse(getDoubleValue().replace(",", ".")).doubleValue();
                return (value.compareTo(m_configurationItem.getMinValue()) < 0);
            } else if (!(m_value.originalValue() instanceof String)) {
                // An original value that is neither Double nor String is always reported out of
                // range, which keeps Set from sending it.
                return true;
            }
        } catch (java.text.ParseException e) {
            Log.e(getTag(), "ParseException whilst sending value parameter", e);
            return false;
        }

        return false;
    }

    /**
     * Returns the field text with ',' turned into '.' only below API 26; on newer versions the
     * text is returned unchanged.
     */
    private String getDoubleValue() {
        String value = m_valueField.getText().toString();

        // Fix the problem with the decimal comma for API < 26
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            value = value.replace(",", ".");
        }

        return value;
    }

    /**
     * Mirror of valueLowerThanMin against the maximum, with the same handling of empty input and
     * parse failures.
     */
    private boolean valueGreaterThanMax() {
        // Exit if no configurationItem is known
        if (m_configurationItem == null)
            return false;

        if (m_configurationItem.getMaxValue() == null) {
            Log.i(getTag(), "No parameter maximum value specified in the configuration");
            return false;
        }

        if (m_valueField.getText() == null || m_valueField.getText().toString().isEmpty()) {
            // Entered no value or value is empty
            return false;
        }

        try {
            // Check if the converted type is of a double
            if (m_value.originalValue() instanceof Double) {
                Double value = m_numberFormat.parse(getDoubleValue().replace(",", ".")).doubleValue();
                return (value.compareTo(m_configurationItem.getMaxValue()) > 0);
            } else if (!(m_value.originalValue() instanceof String)) {
                // Non-Double, non-String originals are always reported out of range here as well.
                return true;
            }
        } catch (java.text.ParseException e) {
            Log.e(getTag(), "ParseException whilst sending value parameter", e);
            return false;
        }

        return false;
    }

    /**
     * True when a Double value has more decimals than the configured precision. Text fields,
     * missing precision and empty input are never flagged.
     */
    private boolean invalidPrecision() {
        if (m_valueField.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS))
            return false;

        // Exit if no configurationItem is known
        if (m_configurationItem == null)
            return false;

        if (m_configurationItem.getPrecision() == null) {
            Log.i(getTag(), "No parameter precision value specified in the configuration");
            return false;
        }

        if (m_valueField.getText() == null || m_valueField.getText().toString().isEmpty()) {
            // Entered no value or value is empty
            return false;
        }

        // Check if the converted type is of a double
        if (m_value.originalValue() instanceof Double) {
            // With precision 2, "1.234" splits into "1" and "234" and fails because 3 > 2. "1.2.3"
            // gives three segments and fails. "5." drops the trailing empty segment and passes.
            String[] segments = getDoubleValue().split("\\.");

            if (segments.length > 2)
                return true;
            else if (segments.length == 2) {
                return segments[1].length() > m_configurationItem.getPrecision();
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Builds the hint shown under the value, for example min 0, max 80 and precision 1 give "0.0
     * ... 80.0". A missing precision, or a missing minimum and maximum, yields an empty string.
     */
    private String getRangeText() {
        String value = null;

        if (m_configurationItem.getMinValue() != null && m_configurationItem.getMaxValue() != null && m_configurationItem.getPrecision() != null) {
            value = String.format(
                    Locale.US,
                    "%." + m_configurationItem.getPrecision() + "f ... %." + m_configurationItem.getPrecision() + "f",
                    m_configurationItem.getMinValue(),
                    m_configurationItem.getMaxValue());
        } else if (m_configurationItem.getMinValue() != null && m_configurationItem.getMaxValue() == null && m_configurationItem.getPrecision() != null) {
            value = String.format(
                    Locale.US,
                    "%." + m_configurationItem.getPrecision() + "f ...",
                    m_configurationItem.getMinValue());
        } else if (m_configurationItem.getMinValue() == null && m_configurationItem.getMaxValue() != null && m_configurationItem.getPrecision() != null) {
            value = String.format(
                    Locale.US,
                    "... %." + m_configurationItem.getPrecision() + "f",
                    m_configurationItem.getMaxValue());
        }

        if (value == null) {
            value = "";
        }

        return value;
    }


    /* Send data implementation */
    @Override
    public void didProcessDataModelForRequest() {
        // Reset the settings parameter buttons only in the case when it was indeed this item that triggered the action
        if (!m_resettingCounters) return;
        if (!m_sendingParameter) return;

        if (!isAdded()) {
            // Switching to another screen
            return;
        } else {
            // Fragment is in the current stack
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_resettingCounters = false;
                        // Success clears the error state before dismissing, so no stale error
                        // remains in the fragment state.
                        m_errorOccured = false;
                        m_sendingParameter = false;

                        m_indicatorView.setVisibility(View.INVISIBLE);
                        m_coverView.setVisibility(View.INVISIBLE);
                        m_errorText.setVisibility(View.INVISIBLE);

                        m_cancelButton.setEnabled(true);
                        m_setButton.setEnabled(true);
                        m_valueField.setEnabled(true);

                        // Setting went well - dismiss the settings and return back the main screen
                        SetValueParameterFragment.this.getDialog().dismiss();
                    }
                });
            } else {
                return;
            }
        }
    }

    @Override
    public void responseResultError() {
        // Reset the settings parameter buttons only in the case when it was indeed this item that triggered the action
        if (!m_resettingCounters) return;
        if (!m_sendingParameter) return;

        if (!isAdded()) {
            // Switching to another screen
            return;
        } else {
            // Fragment is in the current stack
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_resettingCounters = false;
                        m_errorOccured = true;
                        m_sendingParameter = false;

                        m_coverView.setVisibility(View.INVISIBLE);
                        m_indicatorView.setVisibility(View.INVISIBLE);
                        m_errorText.setVisibility(View.VISIBLE);

                        m_cancelButton.setEnabled(true);
                        m_setButton.setEnabled(true);
                        m_valueField.setEnabled(true);
                    }
                });
            }
        }
    }

    @Override
    public void responseCommunicationError(String communicationError) {
        // Not used
    }

    @Override
    public void responseAborted() {
        // Not used
    }
}
