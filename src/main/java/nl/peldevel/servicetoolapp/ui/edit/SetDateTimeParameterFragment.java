/*
 * Edits one date-time configuration parameter in a dialog that shows the item's name, description,
 * ID and current value. Tapping the value opens a date picker and then a time picker, which share
 * one UTC Calendar, and the chosen instant is written back into the LVALDate. Set sends that value
 * in a one-entry ParametersData through the STL manager and covers the dialog with a progress bar.
 * A success callback dismisses the dialog, while result errors, aborts, communication errors and
 * connection failures unlock it and show the error text. m_sendingParameter makes sure these
 * callbacks only act while a send is in progress, and each one posts its view changes to the UI
 * thread.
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

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.ConnectionStatusListener;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.ParametersData;
import nl.peldevel.servicetoolapp.protocol.stltask.SendDataStlTask;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.configuration.data.ConfigurationItem;
import nl.peldevel.servicetoolapp.util.data.LVALDate;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp_android.R;

public class SetDateTimeParameterFragment extends DialogFragment implements View.OnClickListener, ConnectionStatusListener, SendDataStlTask.SendDataResult, DateTimePickedListener, TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {
	private TextView m_titleText;
	private LinearLayout m_colorBar;
	private TextView m_descriptionText;
	private TextView m_valueField;
	private Button m_setButton;
	private Button m_cancelButton;
	private TextView m_configurationId;
	private TextView m_errorText;
	private RelativeLayout m_coverView;
	private ProgressBar m_indicatorView;
	private LVALDate lvalDate;
	private BrandingParser m_brandingParser;
	private LanguageParser m_languageParser;
	private SimpleDateFormat m_dateFormat;
	private ConfigurationItem m_configurationItem;
	/**
	 * True from a Set tap until a result or failure arrives, and send callbacks ignore anything
	 * that arrives while it is false. onCreateView also reads it to show the cover again when the
	 * view is rebuilt during a send.
	 */
	private boolean m_sendingParameter = false;
	/**
	 * Keeps the error text visible when the view is rebuilt. It is set by the failure paths and
	 * cleared only by a successful send.
	 */
	private boolean m_errorOccured = false;
	/**
	 * Created anew on every tap of the value field and shared by onDateSet and onTimeSet, so the
	 * date from the first picker and the time from the second end up in one instant.
	 */
	private Calendar calendar;

	/**
	 * Both values are stored only in fields, and onCreateView removes an instance without an item,
	 * so instances must come from this factory.
	 */
	public static SetDateTimeParameterFragment createSetDateTimeParameterFragment(ConfigurationItem item, LVALDate dateItem) {
		SetDateTimeParameterFragment setDateTimeParameterFragment = new SetDateTimeParameterFragment();
		setDateTimeParameterFragment.setConfigurationItem(item);
		setDateTimeParameterFragment.setValue(dateItem);
		return setDateTimeParameterFragment;
	}

	private void setConfigurationItem(ConfigurationItem configurationItem) {
		m_configurationItem = configurationItem;
	}

	private void setValue(LVALDate dateItem) {
		lvalDate = dateItem;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		// A dialog that the system restores without its item, as after the app's process was
		// ended, has nothing to edit, so it is removed again.
		if (m_configurationItem == null) {
			getFragmentManager().beginTransaction().remove(this).commit();
			return null;
		}
		View view = inflater.inflate(R.layout.fragment_edit_timestamp_parameter, container);
		getDialog().getWindow().setTitleColor(Color.parseColor("#cc0000"));
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		m_languageParser = MainApplication.getMainApplication().getLanguageParser();
		m_brandingParser = MainApplication.getMainApplication().getBrandingParser();
		m_titleText = (TextView) view.findViewById(R.id.titleText);
		m_colorBar = (LinearLayout)view.findViewById(R.id.colorBar);
		m_configurationId =(TextView)view.findViewById(R.id.configurationId);
		m_descriptionText = (TextView) view.findViewById(R.id.descriptionText);
		m_valueField  = (TextView) view.findViewById(R.id.valueField);
		m_setButton  = (Button) view.findViewById(R.id.setButton);
		m_cancelButton  = (Button) view.findViewById(R.id.cancelButton);
		m_coverView = (RelativeLayout)view.findViewById(R.id.coverView);
		m_indicatorView = (ProgressBar)view.findViewById(R.id.indicatorView);
		m_errorText = (TextView)view.findViewById(R.id.errorText);
		// Views come from a fresh inflate, so their visibility is restored from the flags that
		// this instance keeps.
		if (m_sendingParameter) {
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
		// Color.parseColor throws IllegalArgumentException when the branding string is not a color
		// it can parse.
		m_colorBar.setBackgroundColor(Color.parseColor(m_brandingParser.getColorString("secondary")));
		m_titleText.setText(m_configurationItem.getLocalizedName().translateValue(m_languageParser));
		m_descriptionText.setText(m_configurationItem.getDescription().translateValue(m_languageParser));
		// Items without a code hide the ID row entirely instead of showing an empty "ID:" label.
		if (m_configurationItem.getCode() != null) {
			m_configurationId.setText(String.format("ID: %s", m_configurationItem.getCode()));
		} else {
			m_configurationId.setVisibility(View.GONE);
		}
		m_setButton.setText(m_languageParser.textForId("1963"));
		m_setButton.setOnClickListener(this);
		m_cancelButton.setText(m_languageParser.textForId("819"));
		m_cancelButton.setOnClickListener(this);
		m_valueField.setOnClickListener(this);
		// Without a date the field keeps its layout text, and the Set button then does nothing.
		if (lvalDate != null) {
			m_valueField.setText(lvalDate.format());
		}
		m_errorText.setText(m_languageParser.textForId("1972"));
		// Registering here lets a connection failure during a send unlock the dialog again.
		MainApplication.getMainApplication().getController().setConnectionStatusListener(this);
		return view;
	}
	
	@Override
	public void onDestroyView() {
		Dialog dialog = getDialog();
		// For a retained instance, clearing the dismiss message means that tearing down the view
		// does not deliver a dismiss that would remove the fragment.
		if ((dialog != null) && getRetainInstance()) {
			dialog.setDismissMessage(null);  
		}
		super.onDestroyView();
	}
	
	/* View.OnClickListener */
	@Override
	public void onClick(View view) {
		if (view.equals(m_cancelButton)) {
			getDialog().dismiss();
		} else if (view.equals(m_setButton)) {
			if (lvalDate == null) {
				return;
			}
			// The flag is raised before sending, so the result callbacks that follow are accepted.
			m_sendingParameter = true;
			m_valueField.setTextColor(Color.parseColor("#000000"));
			// Back presses and outside taps cannot close the dialog while the send is running.
			getDialog().setCancelable(false);
			// The payload is a list holding one map, where "id" identifies the parameter and
			// "trending.value" carries the date in the form LVALDate provides.
			Map subType = new HashMap();
			subType.put("id", m_configurationItem.getConfigurationId());
			subType.put("trending.value", lvalDate.getParameterObject());
			List subTypes = new ArrayList();
			subTypes.add(subType);
			ParametersData parameterData = new ParametersData();
			parameterData.setParameters(subTypes);
			m_cancelButton.setEnabled(false);
			m_setButton.setEnabled(false);
			m_valueField.setEnabled(false);
			m_coverView.setVisibility(View.VISIBLE);
			m_indicatorView.setVisibility(View.VISIBLE);
			// This fragment receives the SendDataResult callbacks for the send.
			MainApplication.getMainApplication().getStlManager().sendDataObject(parameterData, this);
		} else if (view.equals(m_valueField)) {
			// The calendar is in UTC, so the picker fields are the UTC date and time of the epoch,
			// for example epoch 0 opens at 1970-01-01 00:00. Without a date, it starts at the
			// current time.
			calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			if (lvalDate != null) {
				calendar.setTimeInMillis(lvalDate.getEpoch());
			}
			// Calendar.MONTH is zero-based and is passed through unchanged, and onDateSet stores
			// monthOfYear back with the same convention.
			DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			datePickerDialog.setAccentColor(ResourcesCompat.getColor(getResources(), R.color.secondary, null));
			datePickerDialog.show(getFragmentManager(), "set_date_time");
		}
    }

	/* DateTimePickedListener */
	@Override
	public void dateTimePicked(Date date) {
		// Changes the same LVALDate object that was passed to the factory, so whoever holds that
		// object sees the new epoch too.
		lvalDate.setEpoch(date.getTime());
		m_valueField.setText(lvalDate.format());
	}

	/* ConnectionStatusListener */
	@Override
	public void connectionHasSucceeded() {
	}

	@Override
	public void connectionHasFailed(final ConnectionState connectionState) {
		// Connection failures that happen while no send is in progress leave the dialog as it is.
		if (!m_sendingParameter) {
			return;
		}
		// Once the fragment is detached there is no activity and no shown dialog to update.
		if (!isAdded()) {
			return;
		}
		Activity activity = getActivity();
		if (activity != null) {
			// Views may only be changed on the UI thread, so the changes are posted there.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Unlocks the controls and keeps the chosen date, so Set can send the same
					// value again.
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

	/* TimePickerDialog.OnTimeSetListener */
	@Override
	public void onTimeSet(com.wdullaer.materialdatetimepicker.time.TimePickerDialog view, int hourOfDay, int minute, int second) {
		if (calendar != null) {
			// The second argument is not applied, so the calendar keeps the seconds and
			// milliseconds it already held.
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendar.set(Calendar.MINUTE, minute);
			dateTimePicked(calendar.getTime());
		}
	}

	/* DatePickerDialog.OnDateSetListener */
	@Override
	public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
		if (calendar != null) {
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, monthOfYear);
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			// The time picker runs in 24-hour mode, with true as the last argument, and starts at
			// the calendar's hour and minute. It uses the same tag as the date picker.
			TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
			timePickerDialog.setAccentColor(ResourcesCompat.getColor(getResources(), R.color.secondary, null));
			timePickerDialog.show(getFragmentManager(), "set_date_time");
		}
	}

	/* SendDataResult */
	@Override
	public void responseAborted() {
		// An aborted send is handled the same way as a result error.
		responseResultError();
	}

	@Override
	public void responseResultError() {
		if (!m_sendingParameter) {
			return;
		}
		if (!isAdded()) {
			return;
		}
		Activity activity = getActivity();
		if (activity != null) {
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

	@Override
	public void responseCommunicationError(String type) {
		responseResultError();
	}

	@Override
	public void didProcessDataModelForRequest() {
		if (!m_sendingParameter) {
			return;
		}
		if (!isAdded()) {
			return;
		}
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Clears the error state before the dialog is dismissed.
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
}
