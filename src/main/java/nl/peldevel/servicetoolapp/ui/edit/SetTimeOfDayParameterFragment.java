/*
 * Edits a time-of-day configuration item: it shows the current value, lets the user pick a new
 * hour and minute in a time picker, and sends the result to the connected device as seconds since
 * midnight. Times are read, shown and converted in UTC. Tapping the value field builds calendar
 * from m_date and opens the picker with the item's range and step; onTimeSet writes the chosen
 * hour and minute into that calendar and passes it to dateTimePicked, which stores m_date and
 * refreshes the field. Set converts m_date and sends one parameter through the STL manager, and
 * the result callbacks, guarded by m_sendingParameter and run on the main thread, either close the
 * dialog or re-enable it with the error text.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.ConnectionStatusListener;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.ParametersData;
import nl.peldevel.servicetoolapp.protocol.stltask.SendDataStlTask;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.configuration.data.ConfigurationItem;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp_android.R;

public class SetTimeOfDayParameterFragment extends DialogFragment implements View.OnClickListener, ConnectionStatusListener, SendDataStlTask.SendDataResult, DateTimePickedListener, TimePickerDialog.OnTimeSetListener {

    private ConfigurationItem m_configurationItem;
    /**
     * The value being edited, null until one is given or picked; Set does nothing while it is
     * null.
     */
    private Date m_date;

    private LanguageParser m_languageParser;
    private BrandingParser m_brandingParser;

    private LinearLayout m_colorBar;
    private TextView m_titleText;
    private TextView m_descriptionText;
    private TextView m_configurationId;
    private TextView m_valueField;
    private Button m_setButton;
    private Button m_cancelButton;
    private RelativeLayout m_coverView;
    private ProgressBar m_indicatorView;
    private TextView m_errorText;

    /**
     * True from Set until a result callback clears it; the callbacks ignore events while it is
     * false, and onCreateView redraws the busy cover from it after a view rebuild.
     */
    private boolean m_sendingParameter = false;
    /**
     * Set by a failed send and cleared by a successful one; onCreateView shows the error text
     * again from it.
     */
    private boolean m_errorOccured = false;

    /**
     * Set only when the picker is opened. onTimeSet writes into it, so it keeps the seconds and
     * date of m_date, or the current date with zero seconds when m_date was null.
     */
    private Calendar calendar;
    /**
     * Chosen in onCreateView from the item type and fixed to UTC, so a stored time of 07:30 UTC
     * shows as 07:30 whatever the device's zone.
     */
    private SimpleDateFormat m_dateFormat;

    /**
     * configurationItem must be non-null, because onCreateView removes a dialog without one. A
     * null value leaves the value field empty until a time is picked.
     */
    public static SetTimeOfDayParameterFragment createSetTimeOfDayParameterFragment(ConfigurationItem configurationItem, Date value) {
        SetTimeOfDayParameterFragment fragment = new SetTimeOfDayParameterFragment();
        fragment.setConfigurationItem(configurationItem);
        fragment.setValue(value);
        return fragment;
    }

    private void setConfigurationItem(ConfigurationItem configurationItem) {
        m_configurationItem = configurationItem;
    }

    private void setValue(Date date) {
        m_date = date;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A dialog that the system restores without its item, as after the app's process was
        // ended, has nothing to edit, so it is removed again.
        if (m_configurationItem == null) {
            getFragmentManager().beginTransaction().remove(this).commit();
            return null;
        }
        View root_view = inflater.inflate(R.layout.fragment_edit_timestamp_parameter, container);

        {
            // requestFeature must come before the dialog gets its content view, which
            // DialogFragment sets only after onCreateView returns.
            getDialog().getWindow().setTitleColor(Color.parseColor("#cc0000"));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE); //We don't need the title. It's set in the view.
        }

        //LanguageFileParser
        m_languageParser = (LanguageParser)(MainApplication.getMainApplication().getLanguageParser());
        m_brandingParser = (BrandingParser)(MainApplication.getMainApplication().getBrandingParser());

        m_titleText = (TextView)(root_view.findViewById(R.id.titleText));
        m_colorBar = (LinearLayout)(root_view.findViewById(R.id.colorBar));
        m_configurationId = (TextView)(root_view.findViewById(R.id.configurationId));
        m_descriptionText = (TextView)(root_view.findViewById(R.id.descriptionText));
        m_valueField = (TextView)(root_view.findViewById(R.id.valueField));

        m_setButton = (Button)(root_view.findViewById(R.id.setButton));
        m_cancelButton = (Button)(root_view.findViewById(R.id.cancelButton));

        m_coverView = (RelativeLayout)(root_view.findViewById(R.id.coverView));
        m_indicatorView = (ProgressBar)(root_view.findViewById(R.id.indicatorView));
        m_errorText = (TextView)(root_view.findViewById(R.id.errorText));

        if(m_sendingParameter) {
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
            m_configurationId.setText(String.format("ID: %s", m_configurationItem.getCode()));
        } else {
            m_configurationId.setVisibility(View.GONE);
        }


        m_setButton.setText(m_languageParser.textForId("1963"));
        m_setButton.setOnClickListener(this);

        m_cancelButton.setText(m_languageParser.textForId("819"));
        m_cancelButton.setOnClickListener(this);

        // Tapping the value field opens the time picker through onClick.
        m_valueField.setOnClickListener(this);

        //The clock will always be set to UTC time.
        TimeZone tz = TimeZone.getTimeZone("UTC");

        //Set the default format to use when the value is set.
        if(m_configurationItem.getType().equals("LVALTOD")) {
            m_dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {
            m_dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        }
        m_dateFormat.setTimeZone(tz);

        // With no value the field keeps the layout's own text until a time is picked.
        if(m_date != null) {
            m_valueField.setText(m_dateFormat.format(m_date));
        }

        m_errorText.setText(m_languageParser.textForId("1972"));

        // Registering here lets connectionHasFailed end a send that the connection drops.
        MainApplication.getMainApplication().getController().setConnectionStatusListener(this);

        return root_view;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // Keep a retained dialog from being dismissed when its view is destroyed
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        if (view.equals(m_cancelButton)) {
            this.getDialog().dismiss();

        } else if(view.equals(m_setButton)){
            //The 'SET' button has been pressed. The value can now be send to the slave.
            if(m_date == null) {
                return;
            }
            m_sendingParameter = true;
            m_valueField.setTextColor(Color.parseColor("#000000"));
            this.getDialog().setCancelable(false);

            //Get the time of day as a time since midnight.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTime(m_date);
            // Only the UTC hour, minute and second count; the date part of m_date is dropped. For
            // 13:45:30 UTC the value is 13*3600 + 45*60 + 30 = 49530.
            Long timeOfDay = (long)((calendar.get(Calendar.HOUR_OF_DAY)*60*60) + (calendar.get(Calendar.MINUTE)*60) + (calendar.get(Calendar.SECOND)));

            Map<String, Object> parameter = new HashMap<>();
            parameter.put("id", m_configurationItem.getConfigurationId());
            // The value goes out as a Long under trending.value, next to the item's configuration
            // id.
            parameter.put("trending.value", timeOfDay);

            List<Map<String, Object>>  parameters = new ArrayList<>();
            parameters.add(parameter);

            ParametersData data = new ParametersData();
            data.setParameters(parameters);

            // All three inputs are locked before the send so the value cannot change while it is
            // in flight; the result callbacks unlock them.
            m_cancelButton.setEnabled(false);
            m_setButton.setEnabled(false);
            m_valueField.setEnabled(false);
            m_coverView.setVisibility(View.VISIBLE);
            m_indicatorView.setVisibility(View.VISIBLE);

            MainApplication.getMainApplication().getStlManager().sendDataObject(data, this);

        } else if(view.equals(m_valueField)) {
            //Show a dialog to pick a time.
            //The clock will always be set to UTC time.
            calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            if(m_date != null) {
                calendar.setTime(m_date);
            } else {
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
            }

            // The picker opens at this calendar's hour and minute with a 24-hour clock.
            TimePickerDialog timePicker = TimePickerDialog.newInstance(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);

            //Set start of range
            if(m_configurationItem.getMinValue() != null) {
                // Min and max are seconds since midnight and their seconds part is cut off. A min
                // of 27000 gives 27000/3600 = 7 hours and (27000/60)%60 = 30 minutes, so the range
                // starts at 07:30.
                int seconds = m_configurationItem.getMinValue().intValue();
                timePicker.setMinTime(seconds/(60*60), (seconds/60)%60, 0);
            }
            //Set end of range
            if(m_configurationItem.getMaxValue() != null) {
                // The upper bound uses the same conversion; 64800 becomes 18:00.
                int seconds = m_configurationItem.getMaxValue().intValue();
                timePicker.setMaxTime(seconds/(60*60), (seconds/60)%60, 0);
            }

            //Set Step set in configuration file
            if(m_configurationItem.getStep() != null) {
                //Derive the hour, minute and second intervals from the step in seconds.
                int seconds = m_configurationItem.getStep().intValue();
                // A step of 900 gives hour interval max(0, 1) = 1, minute interval 15 and, as
                // 900%60 is 0, second interval 60. The hour interval is never below 1.
                int hourInterval = Math.max(seconds/(60*60), 1);
                int minuteInterval = (seconds/60)%60;
                // A zero minute part means the step is under a minute or a whole number of hours:
                // a step of 30 gives minute interval 1 and second interval 30, while 3600 gives
                // minute interval 60.
                if(minuteInterval == 0) {
                    minuteInterval = (seconds < 60) ? 1 : 60;
                }
                int secondInterval = (seconds%60 == 0) ? 60 : seconds%60;
                timePicker.setTimeInterval(hourInterval, minuteInterval, secondInterval);
            }

            timePicker.setAccentColor(ResourcesCompat.getColor(getResources(), R.color.secondary, null));
            timePicker.show(getFragmentManager(), "set_date_time");
        }
    }

    //DateTimePicked callback
    @Override
    public void dateTimePicked(Date date) {
        // Stores whatever is passed, even null; a null date leaves the old text in the field, and
        // Set then does nothing.
        m_date = date;

        if(m_date != null) {
            m_valueField.setText(m_dateFormat.format(date));
        }
    }

    //ConnectionStatusListener callback
    @Override
    public void connectionHasSucceeded() {}

    /**
     * When the connection drops during a send and the fragment is attached, the main thread clears
     * the busy state, hides the cover, shows the error text and re-enables the buttons and value
     * field. Closing by Back or outside touch stays blocked, so Cancel is how the dialog is left.
     */
    @Override
    public void connectionHasFailed(ConnectionState connectionState) {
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

    //OnTimeSetCallback
    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        // Only hour and minute come from the picker; the second argument is not used, so the
        // seconds already in calendar stay. If calendar was never set on this instance, the pick
        // is dropped.
        if(calendar != null) {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);

            dateTimePicked(calendar.getTime());
        }
    }


    //Send data result callbacks
    @Override
    public void didProcessDataModelForRequest() {
        // Success path: on the main thread it clears the busy and error state, unlocks the inputs
        // and closes the dialog.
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
                    m_errorOccured = false;
                    m_sendingParameter = false;
                    m_indicatorView.setVisibility(View.INVISIBLE);
                    m_coverView.setVisibility(View.INVISIBLE);
                    m_errorText.setVisibility(View.INVISIBLE);
                    m_cancelButton.setEnabled(true);
                    m_setButton.setEnabled(true);
                    m_valueField.setEnabled(true);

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
        // A result error is handled like a dropped connection, restoring the inputs and showing
        // the error text so a new time can be picked and sent.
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
