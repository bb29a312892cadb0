package nl.peldevel.servicetoolapp.ui.edit;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.Map;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.ConnectionStatusListener;
import nl.peldevel.servicetoolapp.business.controller.ServiceCodeListener;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.ServiceCodeData;
import nl.peldevel.servicetoolapp.protocol.stltask.SendCommandStlTask;
import nl.peldevel.servicetoolapp.protocol.stltask.StlTaskResult;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp.util.language.LocalizedString;
import nl.peldevel.servicetoolapp_android.R;

/**
 * When the service code settings are known to the application, this
 * fragment shows the current service code and no-yes code and offers
 * the user to reset the service code.
 */
public class ResetServiceCodeFragment extends DialogFragment
        implements View.OnClickListener, ConnectionStatusListener, SendCommandStlTask.SendCommandResult, StlTaskResult,
                   ServiceCodeListener {

    /** The string to store the service code of the selected service tool. */
    private static final String SERVICE_CODE = "service.code";

    /** The string to store the no yes code of the selected service tool. */
    private static final String NO_YES_CODE = "no.yes.code";

    /** The string to store the value if the application is ready to accept user input. */
    private static final String IS_READY_FOR_USERINPUT = "ready_for_input";

    /** The string to store the value if the application is currently resetting the service code. */
    private static final String RESETTING_SERVICE_CODE = "resetting_service_code";

    /** A generic error occured. */
    private static final String ERROR_OCCURED = "error_occured";

    /** The fragment has send a reset service code command. */
    private static final String SERVICE_CODE_RESET = "service_code_reset";

    /** The current service code */
    private String m_serviceCode;

    /** The current no yes code */
    private String m_noYesCode;

    /**
     * Set in onCreateView; allowUserInput and the UI-thread callbacks assume these are already
     * assigned.
     */
    private TextView m_titleText;
    private TextView m_serviceCodeLabel;
    private TextView m_serviceCodeValue;
    private TextView m_noYesCodeLabel;
    private TextView m_noYesCodeValue;
    private TextView m_descriptionLabel;
    private TextView m_descriptionSubLabel;
    private Button m_cancelButton;
    private Button m_resetButton;
    private TextView m_errorText;
    private View m_waitScreen;

    /** The language parser */
    private LanguageParser m_languageParser;

    /** ServiceCodeData object containing the data */
    private ServiceCodeData m_serviceCodeData;

    /**
     * m_resettingServiceCode is true only from pressing reset until a success or error result.
     * m_serviceCodeIsReset makes the next data callback dismiss the dialog.
     */
    private boolean m_isReadyForUserInput = true;
    private boolean m_resettingServiceCode = false;
    private boolean m_errorOccured = false;
    private boolean m_serviceCodeIsReset = false;

    // ======================================================================
    // Lifecycle.
    // ======================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores the codes and flags saved in onSaveInstanceState, so a dialog recreated during
        // a reset keeps its blocked state.
        super.onCreate(savedInstanceState);

        // Get parsed language
        m_languageParser = MainApplication.getMainApplication().getLanguageParser();

        // Initialize the state for a new fragment, or restore the saved state
        if(savedInstanceState == null){
            m_isReadyForUserInput = true;
            m_resettingServiceCode = false;
            m_errorOccured = false;
            m_serviceCodeIsReset = false;
        }
        else{
            // Missing keys fall back to an empty code and an idle state with input allowed.
            m_serviceCode = savedInstanceState.getString(SERVICE_CODE,"");
            m_noYesCode = savedInstanceState.getString(NO_YES_CODE, "");
            m_isReadyForUserInput = savedInstanceState.getBoolean(IS_READY_FOR_USERINPUT, true);
            m_resettingServiceCode = savedInstanceState.getBoolean(RESETTING_SERVICE_CODE, false);
            m_errorOccured = savedInstanceState.getBoolean(ERROR_OCCURED, false);
            m_serviceCodeIsReset = savedInstanceState.getBoolean(SERVICE_CODE_RESET, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout in a dialog without title
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View thisView = inflater.inflate(R.layout.fragment_reset_servicecode, container, false);

        // Get references to views
        m_titleText = ((TextView)thisView.findViewById(R.id.titleText));
        m_serviceCodeLabel = ((TextView)thisView.findViewById(R.id.value1Label));
        m_serviceCodeValue = ((TextView)thisView.findViewById(R.id.value1Field));
        m_noYesCodeLabel = ((TextView)thisView.findViewById(R.id.value2Label));
        m_noYesCodeValue = ((TextView)thisView.findViewById(R.id.value2Field));
        m_descriptionLabel = ((TextView)thisView.findViewById(R.id.descriptionLabel));
        m_descriptionSubLabel = ((TextView)thisView.findViewById(R.id.descriptionSubLabel));

        // Set labels
        m_serviceCodeLabel.setText(m_languageParser.textForId("2040"));
        m_noYesCodeLabel.setText(m_languageParser.textForId("2060"));
        m_descriptionLabel.setText(m_languageParser.textForId("2043"));
        m_descriptionSubLabel.setText(m_languageParser.textForId("2044"));
        m_titleText.setText(m_languageParser.textForId("2042"));

        // Cancel button
        m_cancelButton = (Button) thisView.findViewById(R.id.cancelButton);
        m_cancelButton.setText(m_languageParser.textForId("819"));
        m_cancelButton.setOnClickListener(this);

        // Reset button
        m_resetButton = (Button) thisView.findViewById(R.id.setButton);
        m_resetButton.setText(m_languageParser.textForId("1983"));
        m_resetButton.setOnClickListener(this);

        // Add data to views
        m_errorText = ((TextView)thisView.findViewById(R.id.errorText));
        m_waitScreen = thisView.findViewById(R.id.coverView);
        // Applies the saved input state, so a dialog recreated while waiting keeps its wait screen
        // and disabled buttons.
        allowUserInput(m_isReadyForUserInput);

        // Register as service code listener
        MainApplication.getMainApplication().getController().setConnectionStatusListener(this);
        MainApplication.getMainApplication().getController().setServiceCodeListener(this);

        // Data
        newServiceCodeData();

        return thisView;
    }

    @Override
    public void onDestroyView() {

        // Unregister as service code listener
        MainApplication.getMainApplication().getController().removeConnectionStatusListener(this);
        MainApplication.getMainApplication().getController().removeServiceCodeListener(this);
        Dialog dialog = getDialog();
        // For a retained instance the dismiss message is cleared so tearing down the view does not
        // deliver a dismiss for the dialog.
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        // Keys must match those read in onCreate, or the restored state falls back to the
        // defaults.
        savedInstanceState.putString(SERVICE_CODE, m_serviceCode);
        savedInstanceState.putString(NO_YES_CODE, m_noYesCode);
        savedInstanceState.putBoolean(IS_READY_FOR_USERINPUT, m_isReadyForUserInput);
        savedInstanceState.putBoolean(RESETTING_SERVICE_CODE, m_resettingServiceCode);
        savedInstanceState.putBoolean(ERROR_OCCURED, m_errorOccured);
        savedInstanceState.putBoolean(SERVICE_CODE_RESET, m_serviceCodeIsReset);
    }

    // ======================================================================
    // Service code listener.
    // ======================================================================

    @Override
    public void newServiceCodeData() {

        // When the service code is reset, dismiss this dialog
        if(m_serviceCodeIsReset){
            // After a successful reset, the data request from didProcessCommand lands here and
            // closes the dialog. The method still runs on after dismiss.
            getDialog().dismiss();
        }

        // Retrieve the object containing the data
        m_serviceCodeData = MainApplication.getMainApplication().getController().getCurrentServiceCodeObject();

        // When there is no or old data, request new data
        if ((m_serviceCodeData.isOldData()) || (m_serviceCodeData.isEmpty())){
            // The request is asynchronous; the current, possibly stale, values are shown in the
            // meantime.
            MainApplication.getMainApplication().getStlManager().requestData("service.code", this);
        }

        // Retrieve the data to show
        Map<String, Object> serviceCodeTable;
        Object serviceCodeItem;
        // A missing table or value keeps the previous m_serviceCode, for example the one restored
        // from saved state.
        serviceCodeTable = m_serviceCodeData.getNextServiceCodeItem();
        if (serviceCodeTable != null) {
            serviceCodeItem  = serviceCodeTable.get("trending.value");
            if (serviceCodeItem != null) {
                // The value must be a LocalizedString; any other type throws ClassCastException.
                m_serviceCode = ((LocalizedString)serviceCodeItem).translateValue(m_languageParser);
            }
        }

        Map<String, Object> cancellPossibleTable;
        Object cancellPossibleItem;
        cancellPossibleTable = m_serviceCodeData.getCancellPossibleItem();
        if (cancellPossibleTable != null) {
            cancellPossibleItem  = cancellPossibleTable.get("trending.value");
            if (cancellPossibleItem != null) {
                m_noYesCode = ((LocalizedString)cancellPossibleItem).translateValue(m_languageParser);
            }
        }

        // Put them in the fields
        // The code must run on the UI thread when it concerns UI code
        Activity parentActivity = getActivity();
        // Without an attached activity the fields are left unchanged. The callback may arrive off
        // the UI thread, so views are only touched through runOnUiThread.
        if(parentActivity != null) {
            parentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    m_serviceCodeValue.setText(m_serviceCode);
                    m_noYesCodeValue.setText(m_noYesCode);
                }
            });
        }
    }

    // ======================================================================
    // Send command listener.
    // ======================================================================

    @Override
    public void didProcessCommand() {

        // The code must run on the UI thread when it concerns UI code
        Activity parentActivity = getActivity();
        if(parentActivity != null) {
            parentActivity.runOnUiThread(new Runnable() {
                public void run() {

                    // When the service code is resetting,
                    // it may be finished now.
                    if(m_resettingServiceCode){
                        // Switch from resetting to reset before requesting data, so the next
                        // newServiceCodeData dismisses the dialog instead of only refreshing it.
                        m_resettingServiceCode = false;
                        m_serviceCodeIsReset = true;

                        // Also get new data, this will close the window
                        MainApplication.getMainApplication().getStlManager().requestData("service.code", ResetServiceCodeFragment.this);
                    }
                }
            });
        }
    }

    // ======================================================================
    // StlTaskResult listener.
    // ======================================================================

    @Override
    public void responseCommunicationError(String errorMessage) {
        responseResultError();
    }

    @Override
    public void responseResultError() {

        // The code must run on the UI thread when it concerns UI code
        final Activity parentActivity = getActivity();
        if(parentActivity != null) {
            parentActivity.runOnUiThread(new Runnable() {
                public void run() {

                    // When the service code is resetting,
                    // an error has occured.
                    if(m_resettingServiceCode){

                        // Set before allowUserInput so the error label is made visible.
                        // m_resettingServiceCode stays true, so a later success is still handled.
                        m_errorOccured = true;
                        allowUserInput(true);
                        m_errorText.setText(m_languageParser.textForId("1972"));
                    }
                }
            });
        }
    }

    @Override
    public void responseAborted() {
        responseResultError();
    }

    // ======================================================================
    // Connection status listener.
    // ======================================================================

    @Override
    public void connectionHasSucceeded(){
    }

    @Override
    public void connectionHasFailed(ConnectionState connectionState){

        // The code must run on the UI thread when it concerns UI code
        final Activity parentActivity = getActivity();
        if(parentActivity != null) {
            parentActivity.runOnUiThread(new Runnable() {
                public void run() {

                    // When the service code is resetting,
                    // an error has occured.
                    if(m_resettingServiceCode){

                        // A lost connection during a reset is reported with the same error text as
                        // a failed command.
                        m_errorOccured = true;
                        allowUserInput(true);
                        m_errorText.setText(m_languageParser.textForId("1972"));
                    }
                }
            });
        }
    }

    // ======================================================================
    // OnClick listener.
    // ======================================================================

    public void onClick(View view) {

        // When cancelled, close the dialog
        if(view.equals(m_cancelButton)){
            getDialog().dismiss();
        }

        // When a service code is submitted, send the command to the stlmanager
        else if (view.equals(m_resetButton)) {

            // Inactivate all user input while waiting for results
            allowUserInput(false);

            // Store the fact we are sending a command
            m_resettingServiceCode = true;
            // Cleared after allowUserInput(false), so an earlier error label keeps its visibility
            // until the next allowUserInput call.
            m_errorOccured = false;

            // Send the command
            MainApplication.getMainApplication().getStlManager().sendCommand("reset.servicecode", this);
        }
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
        // Together with setCancelable, nothing but the command result can close or re-enable the
        // dialog while waiting.
        m_cancelButton.setEnabled(allowInput);
        m_resetButton.setEnabled(allowInput);

        // Enable or hide the wait screen
        if(allowInput) {
            m_waitScreen.setVisibility(View.INVISIBLE);
        }
        else {
            m_waitScreen.setVisibility(View.VISIBLE);
        }

        // Show or hide the error label
        if (m_errorOccured) {
            // The error label follows m_errorOccured, not allowInput.
            m_errorText.setVisibility(View.VISIBLE);
        }
        else {
            m_errorText.setVisibility(View.INVISIBLE);
        }

        // Save this status
        m_isReadyForUserInput = allowInput;
    }
}
