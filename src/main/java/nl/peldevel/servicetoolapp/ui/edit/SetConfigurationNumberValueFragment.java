package nl.peldevel.servicetoolapp.ui.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.ConfigurationNumberListener;
import nl.peldevel.servicetoolapp.data.ConfigurationNumberData;
import nl.peldevel.servicetoolapp.protocol.stltask.SendDataStlTask;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp_android.R;

/**
 * This fragment allows the user to set (edit) the configuration numbers. After the
 * new values have been sent, the connection is closed and the device is discovered again.
 */
public class SetConfigurationNumberValueFragment extends DialogFragment
        implements View.OnClickListener, TextView.OnEditorActionListener, SendDataStlTask.SendDataResult,
                   ConfigurationNumberListener{

    /** The string to store the value if the application is ready to accept user input. */
    private static final String IS_READY_FOR_USERINPUT = "ready_for_input";

    /** The string to store the value if the application is currently setting the configuration numbers. */
    private static final String SETTING_CONFIGURATION_NR = "setting_configuration_number";

    private EditText m_cn1Value;
    private EditText m_cn2Value;
    private Button m_cancelButton;
    private Button m_setButton;
    private TextView m_errorText;
    private View m_waitScreen;
    /**
     * Posts to the looper of the thread that creates the fragment. It carries the reboot timeout
     * and is cleared in onDestroyView.
     */
    private Handler handler = new Handler();

    // The current configuration numbers
    private Long m_cn1Data;
    private Long m_cn2Data;

    // The old values of the configuration numbers
    private Long m_OldCn1Data;
    /**
     * Values shown before the last set attempt; used to roll back after a parse failure or a
     * result error.
     */
    private Long m_OldCn2Data;

    /** The language parser */
    private LanguageParser m_languageParser;

    /** ConfigurationNumberData object containing the data */
    private ConfigurationNumberData m_configurationNumberData;

    /**
     * Only the first two flags are saved, so m_configurationNumberSet starts false again after
     * recreation.
     */
    private boolean m_isReadyForUserInput = true;
    private boolean m_settingConfigurationNumber = false;
    private boolean m_configurationNumberSet = false;

    // ======================================================================
    // Lifecycle.
    // ======================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get parsed language
        m_languageParser = MainApplication.getMainApplication().getLanguageParser();

        // Initialize the state for a new fragment, or restore the saved state
        if(savedInstanceState == null){
            m_isReadyForUserInput = true;
            m_settingConfigurationNumber = false;
        }
        else{
            m_isReadyForUserInput = savedInstanceState.getBoolean(IS_READY_FOR_USERINPUT, true);
            m_settingConfigurationNumber = savedInstanceState.getBoolean(SETTING_CONFIGURATION_NR, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout in a dialog without title
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View thisView = inflater.inflate(R.layout.fragment_edit_df_du, container, false);

        // Get references to views
        m_cn1Value = ((EditText)thisView.findViewById(R.id.value1Field));
        m_cn1Value.setOnEditorActionListener(this);
        m_cn2Value = ((EditText)thisView.findViewById(R.id.value2Field));
        m_cn2Value.setOnEditorActionListener(this);

        // Set labels
        ((TextView)thisView.findViewById(R.id.titleText)).setText(m_languageParser.textForId("5057"));
        ((TextView)thisView.findViewById(R.id.descriptionLabel)).setText(m_languageParser.textForId("5054"));
        ((TextView)thisView.findViewById(R.id.warningLabel)).setText(m_languageParser.textForId("5055"));
        ((TextView)thisView.findViewById(R.id.warningSubLabel)).setText(m_languageParser.textForId("2055"));
        ((TextView)thisView.findViewById(R.id.value1Label)).setText(m_languageParser.textForId("11502"));
        ((TextView)thisView.findViewById(R.id.value2Label)).setText(m_languageParser.textForId("11504"));

        // Cancel button
        m_cancelButton = (Button) thisView.findViewById(R.id.cancelButton);
        m_cancelButton.setText(m_languageParser.textForId("819"));
        m_cancelButton.setOnClickListener(this);

        // Set button
        m_setButton = (Button) thisView.findViewById(R.id.setButton);
        m_setButton.setText(m_languageParser.textForId("1963"));
        m_setButton.setOnClickListener(this);

        // Add data to views
        m_errorText = ((TextView)thisView.findViewById(R.id.errorText));
        m_waitScreen = thisView.findViewById(R.id.coverView);
        // Applies the saved input state, so a dialog recreated while waiting stays blocked.
        allowUserInput(m_isReadyForUserInput);
        // A dialog recreated while setting starts the reboot timer again.
        if (m_settingConfigurationNumber) {
            waitForReboot();
        }

        // Register as configuration number listener
        MainApplication.getMainApplication().getController().setConfigurationNumberListener(this);

        // Data
        newConfigurationNumberData();

        return thisView;
    }

    @Override
    public void onDestroyView() {

        // Unregister as configuration number listener
        MainApplication.getMainApplication().getController().removeConfigurationNumberListener(this);
        // Drops a pending reboot timeout so it cannot dismiss or rediscover after the view is
        // gone.
        handler.removeCallbacksAndMessages(null);

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        savedInstanceState.putBoolean(IS_READY_FOR_USERINPUT, m_isReadyForUserInput);
        savedInstanceState.putBoolean(SETTING_CONFIGURATION_NR, m_settingConfigurationNumber);
    }

    // ======================================================================
    // Configuration number listener.
    // ======================================================================

    @Override
    public void newConfigurationNumberData() {

        // Do nothing when the configurationnumber is just set
        if(m_configurationNumberSet){
            // After a successful send the connection is closed; later updates are ignored so the
            // fields keep the values that were sent.
            return;
        }

        // Retrieve the object containing the data
        m_configurationNumberData = MainApplication.getMainApplication().getController().getCurrentConfigurationNumberData();

        // When there is no or old data, request new data
        if ((m_configurationNumberData.isOldData()) || (m_configurationNumberData.isEmpty())){
            // The request is asynchronous; current values are shown in the meantime.
            MainApplication.getMainApplication().getStlManager().requestData("configuration.nr", this);
        }

        // Retrieve the data
        m_cn1Data = m_configurationNumberData.getCN1Value();
        m_cn2Data = m_configurationNumberData.getCN2Value();

        // Put them in the fields
        // The code must run on the UI thread when it concerns UI code
        Activity parentActivity = getActivity();
        if(parentActivity != null) {
            parentActivity.runOnUiThread(() -> {
                // A null value shows as an empty field instead of the text "null".
                m_cn1Value.setText(m_cn1Data == null ? "" : String.valueOf(m_cn1Data));
                m_cn2Value.setText(m_cn2Data == null ? "" : String.valueOf(m_cn2Data));
            });
        }
    }

    // ======================================================================
    // EditTextView listener.
    // ======================================================================

    @Override
    public boolean onEditorAction (TextView v, int actionId, KeyEvent event) {

        // The entered value is not allowed if the text color is red
        if (valueLowerThanMin(v) || valueGreaterThanMax(v)) {
            // An empty or negative entry turns red. Returning false below lets the editor's
            // default action still run.
            v.setTextColor(Color.parseColor("#cc0000"));
        }
        else {
            v.setTextColor(Color.parseColor("#000000"));
        }
        return false;
    }

    // ======================================================================
    // OnClick listener.
    // ======================================================================

    public void onClick(View view) {

        // When cancelled, close the dialog
        if (view.equals(m_cancelButton)) {
            getDialog().dismiss();
        }

        // When set is clicked, send the configuration nr to the stl
        else if (view.equals(m_setButton)) {

            // Keep the previous values so a failed parse or send can restore them.
            m_OldCn1Data = m_cn1Data;
            m_OldCn2Data = m_cn2Data;

            try {
                // Both fields must parse. For example, "12" with an empty second field fails and
                // restores both old values without sending.
                m_cn1Data = Long.parseLong(m_cn1Value.getText().toString());
                m_cn2Data = Long.parseLong(m_cn2Value.getText().toString());
            } catch (NumberFormatException e) {
                // Ignore input that is not a valid number
                m_cn1Data = m_OldCn1Data;
                m_cn2Data = m_OldCn2Data;
                return;
            }
            // A value that is marked as not allowed is not sent either.
            if (valueLowerThanMin(m_cn1Value) || valueLowerThanMin(m_cn2Value)) {
                m_cn1Data = m_OldCn1Data;
                m_cn2Data = m_OldCn2Data;
                return;
            }

            // Both values must be present
            if (m_cn1Data != null && m_cn2Data != null) {
                // The send only happens after the user confirms the alert.
                showAlert();
            }
        }
    }

    // ======================================================================
    // Alert.
    // ======================================================================

    /**
     * An alert is showed asking the user to confirm setting the configuration numbers.
     */
    private void showAlert() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(m_languageParser.textForId("2058"));
        alertBuilder.setMessage(m_languageParser.textForId("5056"));

        alertBuilder.setPositiveButton(m_languageParser.textForId("1003"), (dialog, which) -> {
            // Inactivate all user input while waiting for results
            allowUserInput(false);

            // Store the fact we are sending a command
            m_settingConfigurationNumber = true;
            // Cleared so that this send's result marks completion.
            m_configurationNumberSet = false;

            // Set configuration number
            m_configurationNumberData = MainApplication.getMainApplication().getController().getCurrentConfigurationNumberData();
            // Writes into the controller's shared data object; responseResultError puts the old
            // values back.
            m_configurationNumberData.setConfigurationNumbers(m_cn1Data.doubleValue(), m_cn2Data.doubleValue());

            // Send the command
            MainApplication.getMainApplication().getStlManager().sendDataObject(m_configurationNumberData, this);

            dialog.cancel();
            // The timer starts right after sending, whatever the result.
            waitForReboot();
        });

        alertBuilder.setNegativeButton(m_languageParser.textForId("1004"), (dialog, which) -> dialog.cancel());

        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * After a delay, closes the dialog and discovers the device again if the values are still being set.
     */
    private void waitForReboot() {
        // 10000 ms is 10 seconds. An error clears the flag and stops this; a successful send
        // leaves it set, so the dialog closes and the device is discovered again. Clearing the
        // flag makes it act once.
        handler.postDelayed(() -> {
            Dialog dlg = getDialog();
            if(m_settingConfigurationNumber && dlg != null) {
                m_settingConfigurationNumber = false;
                dlg.dismiss();
                MainApplication.getMainApplication().getController().discoverDevice();
            }
        }, 10000);
    }

    // ======================================================================
    // Helper methods.
    // ======================================================================

    /**
     * The button, cancellable status, and wait screen are set, as well as the flag.
     *
     * @param allowInput  Set to false if the fragment must not use user input until notified otherwise.
     */
    private void allowUserInput(boolean allowInput) {

        // Enable or disable various user input
        getDialog().setCancelable(allowInput);
        m_cn1Value.setEnabled(allowInput);
        m_cn2Value.setEnabled(allowInput);
        m_cancelButton.setEnabled(allowInput);
        m_setButton.setEnabled(allowInput);

        // Enable or hide the wait screen
        if(allowInput) {
            m_waitScreen.setVisibility(View.INVISIBLE);
            // The error label is hidden under the wait screen and shown again when input returns.
            m_errorText.setVisibility(View.VISIBLE);
        }
        else {
            m_waitScreen.setVisibility(View.VISIBLE);
            m_errorText.setVisibility(View.INVISIBLE);
        }

        // Save this status
        m_isReadyForUserInput = allowInput;
    }

    /**
     * Returns true when an EditText value is less than the minimal value.
     *
     * @param   tv  The TextView to check.
     */
    private boolean valueLowerThanMin(TextView tv) {
        String stringValue =  tv.getText().toString();
        // An empty field counts as below the minimum, so it is marked red.
        if (stringValue.length() == 0) return true;
        Long longValue;
        try {
            longValue = Long.valueOf(Long.parseLong(stringValue));
        } catch (NumberFormatException e) {
            // A value that is not a valid long is not allowed either.
            return true;
        }
        return longValue < 0;
    }
    /**
     * Returns true when an EditText value is greater than the maximal value.
     *
     * @param   tv  The TextView to check.
     */
    private boolean valueGreaterThanMax(TextView tv) {
        String stringValue =  tv.getText().toString();
        // An empty field is never reported as above the maximum.
        if (stringValue.length() == 0) return false;
        Long longValue = Long.valueOf(Long.parseLong(stringValue));
        return longValue > Long.MAX_VALUE;
    }

    // ======================================================================
    // StlTaskResult listener.
    // ======================================================================

    @Override
    public void didProcessDataModelForRequest() {

        // Ignore results that this dialog's send did not cause.
        if (!m_settingConfigurationNumber) return;

        // The new values are set, close the connection
        m_configurationNumberSet = true;
        // The dialog itself is closed later by the waitForReboot timer.
        MainApplication.getMainApplication().getController().closeConnection();
    }

    @Override
    public void responseCommunicationError(String errorMessage) {
    }

    @Override
    public void responseResultError() {

        // The code must run on the UI thread when it concerns UI code
        final Activity parentActivity = getActivity();
        if(parentActivity != null) {
            parentActivity.runOnUiThread(new Runnable() {
                public void run() {

                    // When the configuration numbers are being set,
                    // an error has occured.
                    if(m_settingConfigurationNumber){
                        // Clearing the flag also stops the waitForReboot timer from dismissing and
                        // rediscovering.
                        m_settingConfigurationNumber = false;

                        // Reset to former data if available
                        if (m_OldCn1Data != null && m_OldCn2Data != null) {
                            m_configurationNumberData.setConfigurationNumbers(m_OldCn1Data.doubleValue(), m_OldCn2Data.doubleValue());
                            // Refreshes the fields from the restored values. It may request new
                            // data if the data is old or empty.
                            newConfigurationNumberData();
                        }

                        allowUserInput(true);
                        m_errorText.setText(m_languageParser.textForId("1972"));
                    }
                }
            });
        }
    }

    @Override
    public void responseAborted() {
    }
}
