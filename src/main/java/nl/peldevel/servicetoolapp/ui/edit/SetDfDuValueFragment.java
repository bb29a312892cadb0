/*
 * Edits the DF and DU numbers held in the controller's current DfDu object. Building the view
 * fills the two fields from that object and requests "df.du" when the data is old or empty, and
 * controller notifications refill the fields through newDfDuData. Set rejects empty, non-numeric
 * or negative input and asks for confirmation. It then writes the values into the controller's
 * object, sends it and locks the dialog. Success sets m_dfduSet and requests "df.du" and
 * "discovery", so the next data notification dismisses the dialog. A result error or connection
 * failure writes the previous values back and unlocks the dialog with an error text.
 */
package nl.peldevel.servicetoolapp.ui.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.ConnectionStatusListener;
import nl.peldevel.servicetoolapp.business.controller.DfDuListener;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.DfDuData;
import nl.peldevel.servicetoolapp.protocol.stltask.SendDataStlTask;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp_android.R;

public class SetDfDuValueFragment extends DialogFragment implements View.OnClickListener, TextView.OnEditorActionListener, ConnectionStatusListener, SendDataStlTask.SendDataResult, DfDuListener {

	private TextView m_title;
	private TextView m_descriptionLabel;
	private TextView m_warningLabel;
	private TextView m_warningSubLabel;
	private TextView m_dfLabel;
	private TextView m_duLabel;
	private EditText m_dfValue;
	private EditText m_duValue;
	private Button m_cancelButton;
	private Button m_setButton;
	private TextView m_errorText;
	private View m_waitScreen;
	private LanguageParser m_languageParser;
	/**
	 * Both flags are saved in the instance state bundle and read back in onCreate.
	 */
	private boolean m_isReadyForUserInput = true;
	private boolean m_settingDfDu = false;
	private DfDuData m_DfDuData;
	/**
	 * Values captured on a Set tap, used to roll back the controller's object when the send fails.
	 */
	private Long m_OldDfData;
	private Long m_OldDuData;
	private Long m_duData;
	private Long m_dfData;
	private static final String IS_READY_FOR_USERINPUT = "ready_for_input";
	private static final String SETTING_DFDF = "setting_dfdu";
	/**
	 * Set after a successful send, which turns the next newDfDuData call into a dismiss instead of
	 * a refresh. It is not saved in the bundle.
	 */
	private boolean m_dfduSet = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_languageParser = MainApplication.getMainApplication().getLanguageParser();
		if (savedInstanceState == null) {
			m_isReadyForUserInput = true;
			m_settingDfDu = false;
		} else {
			m_isReadyForUserInput = savedInstanceState.getBoolean(IS_READY_FOR_USERINPUT, true);
			m_settingDfDu = savedInstanceState.getBoolean(SETTING_DFDF, false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.fragment_edit_df_du, container, false);
		m_dfValue = (EditText)view.findViewById(R.id.value1Field);
		m_dfValue.setOnEditorActionListener(this);
		m_duValue = (EditText)view.findViewById(R.id.value2Field);
		m_duValue.setOnEditorActionListener(this);
		m_title = (TextView) view.findViewById(R.id.titleText);
		m_title.setText(m_languageParser.textForId("2059"));
		m_descriptionLabel  = (TextView) view.findViewById(R.id.descriptionLabel);
		m_descriptionLabel.setText(m_languageParser.textForId("2053"));
		m_warningLabel =(TextView) view.findViewById(R.id.warningLabel);
		m_warningLabel.setText(m_languageParser.textForId("2054"));
		m_warningSubLabel = (TextView) view.findViewById(R.id.warningSubLabel);
		m_warningSubLabel.setText(m_languageParser.textForId("2055"));
		m_dfLabel =(TextView) view.findViewById(R.id.value1Label);
		m_dfLabel.setText(m_languageParser.textForId("1789"));
		m_duLabel =(TextView) view.findViewById(R.id.value2Label);
		m_duLabel.setText(m_languageParser.textForId("1790"));
		m_cancelButton = (Button) view.findViewById(R.id.cancelButton);
		m_cancelButton.setText(m_languageParser.textForId("819"));
		m_cancelButton.setOnClickListener(this);
		m_setButton = (Button) view.findViewById(R.id.setButton);
		m_setButton.setText(m_languageParser.textForId("1963"));
		m_setButton.setOnClickListener(this);
		m_errorText = (TextView)view.findViewById(R.id.errorText);
		m_waitScreen =view.findViewById(R.id.coverView);
		// Called only after every view is found, because it touches them all, and it restores a
		// lock that was saved in the bundle.
		allowUserInput(m_isReadyForUserInput);
		MainApplication.getMainApplication().getController().setConnectionStatusListener(this);
		MainApplication.getMainApplication().getController().setNewDfDuListener(this);
		// The first fill takes the same path as the controller's data notifications.
		newDfDuData();
		return view;
	}

	@Override
	public void onDestroyView() {
		// Unregisters both listeners, so the controller stops calling into views that are being
		// destroyed.
		MainApplication.getMainApplication().getController().removeConnectionStatusListener(this);
		MainApplication.getMainApplication().getController().removeNewDfDuListener(this);
		Dialog dialog = getDialog();
		if ((dialog != null) && getRetainInstance()) {
			dialog.setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putBoolean(IS_READY_FOR_USERINPUT, m_isReadyForUserInput);
		savedInstanceState.putBoolean(SETTING_DFDF, m_settingDfDu);
	}

	@Override
	public void newDfDuData() {
		if (m_dfduSet) {
			Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getDialog().dismiss();
					}
				});
			}
		} else {
			m_DfDuData=MainApplication.getMainApplication().getController().getCurrentDfDuObject();
			// The fields show the values held now, and a data request is sent when the object is
			// old or empty.
			if (m_DfDuData.isOldData() || m_DfDuData.isEmpty()) {
				MainApplication.getMainApplication().getStlManager().requestData("df.du",this);
			}
			m_dfData = m_DfDuData.getDfValue();
			m_duData = m_DfDuData.getDuValue();
			Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A null value shows as an empty field, which Set then rejects.
						m_dfValue.setText((m_dfData == null) ? "" : String.valueOf(m_dfData));
						m_duValue.setText((m_duData == null) ? "" : String.valueOf( m_duData ));
					}
				});
			}
		}
	}

	@Override
	public void connectionHasSucceeded() {
	}

	@Override
	public void connectionHasFailed(ConnectionState connectionState) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only a failure during a send triggers the rollback.
					if (m_settingDfDu) {
						if (m_OldDfData != null && m_OldDuData != null) {
							// Writes the previous values back into the shared object and refills
							// the fields from it.
							m_DfDuData.setDfDu(m_OldDfData.doubleValue(), m_OldDuData.doubleValue());
							newDfDuData();
						}
						allowUserInput(true);
						m_errorText.setText(m_languageParser.textForId("1972"));
					}
				}
			});
		}
	}
	/* EDITOR ACTION */
	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		boolean invalid;
		try {
			// A parse error counts as invalid, and invalid text turns red. Returning false leaves
			// the editor action unconsumed.
			invalid = valueLowerThanMin(view) || valueGreaterThanMax(view);
		} catch (NumberFormatException e) {
			invalid = true;
		}
		if (invalid) {
			view.setTextColor(Color.parseColor("#cc0000"));
		} else {
			view.setTextColor(Color.parseColor("#000000"));
		}
		return false;
	}

	/* BUTTONS */
	@Override
	public void onClick(View view) {
		if (view.equals(m_cancelButton)) {
			getDialog().dismiss();
		} else if (view.equals(m_setButton)) {
			// For example, with the fields at "12" and "34" and the held values 10 and 30, the new
			// values become 12 and 34, and 10 and 30 are kept for rollback.
			m_OldDfData  = m_dfData;
			m_OldDuData = m_duData;
			try {
				m_dfData = Long.parseLong(m_dfValue.getText().toString());
				m_duData = Long.parseLong(m_duValue.getText().toString());
			} catch (NumberFormatException e) {
				// empty or non-numeric input: keep the previous values
				m_dfData = m_OldDfData;
				m_duData = m_OldDuData;
				return;
			}
			// A value that is marked as not allowed is not sent either.
			if (valueLowerThanMin(m_dfValue) || valueLowerThanMin(m_duValue)) {
				m_dfData = m_OldDfData;
				m_duData = m_OldDuData;
				return;
			}
			if (m_dfData != null && m_duData != null) {
				showAlert();
			}
		}
	}

	private void showAlert() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(m_languageParser.textForId("2058"));
		alertDialogBuilder.setMessage(m_languageParser.textForId("2057"));
		alertDialogBuilder.setPositiveButton(m_languageParser.textForId("1003"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						// Input is locked and the send flag is raised before sending, so that the
						// result callbacks act on this send.
						allowUserInput(false);
						m_settingDfDu = true;
						m_dfduSet = false;
						// The controller's object is changed before the send succeeds, which is
						// why the failure paths restore the old values into it.
						m_DfDuData = MainApplication.getMainApplication().getController().getCurrentDfDuObject();
						m_DfDuData.setDfDu(m_dfData.doubleValue(),m_duData.doubleValue());
						MainApplication.getMainApplication().getStlManager().sendDataObject(m_DfDuData,SetDfDuValueFragment.this);
						// Closes only the confirmation alert, and the edit dialog stays open under
						// its wait screen.
						dialog.cancel();
					}
				});
		alertDialogBuilder.setNegativeButton(m_languageParser.textForId("1004"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
	}

	/**
	 * Unlocked, the wait screen hides and the error text shows. Its wording is set to the error
	 * message only on the failure paths.
	 */
	private void allowUserInput(boolean allow) {
		getDialog().setCancelable(allow);
		m_dfValue.setEnabled(allow);
		m_duValue.setEnabled(allow);
		m_cancelButton.setEnabled(allow);
		m_setButton.setEnabled(allow);
		if (allow) {
			m_waitScreen.setVisibility(View.INVISIBLE);
			m_errorText.setVisibility(View.VISIBLE);
		} else {
			m_waitScreen.setVisibility(View.VISIBLE);
			m_errorText.setVisibility(View.INVISIBLE);
		}
		m_isReadyForUserInput = allow;
	}

	private boolean valueLowerThanMin(TextView view) {
		String value = view.getText().toString();
		// Empty text counts as below the minimum. Non-numeric text throws NumberFormatException to
		// the caller.
		if(value.length() == 0){
			return true;
		}
		Long longValue = Long.parseLong(value);
		return (longValue < 0);
	}

	private boolean valueGreaterThanMax(TextView view) {
		String value = view.getText().toString();
		// Empty text is reported by valueLowerThanMin, so it is not flagged here.
		if(value.length() == 0){
			return false;
		}
		Long longValue = Long.parseLong(value);
		return (longValue > Long.MAX_VALUE);
	}

	@Override
	public void didProcessDataModelForRequest() {
		// Successes that are not for this dialog's send are ignored.
		if (!m_settingDfDu) {
			return;
		}
		// Marks the send as done. The "df.du" request that follows refreshes the data, and the
		// next newDfDuData then dismisses the dialog.
		m_dfduSet = true;
		m_settingDfDu = false;
		MainApplication.getMainApplication().getStlManager().requestData("df.du",this);
		MainApplication.getMainApplication().getStlManager().requestData("discovery",this);
	}

	@Override
	public void responseResultError() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Uses the same rollback and unlock as a connection failure during a send.
					if (m_settingDfDu) {
						if (m_OldDfData != null && m_OldDuData != null) {
							m_DfDuData.setDfDu(m_OldDfData.doubleValue(), m_OldDuData.doubleValue());
							newDfDuData();
						}
						allowUserInput(true);
						m_errorText.setText(m_languageParser.textForId("1972"));
					}
				}
			});
		}
	}

	@Override
	public void responseCommunicationError(String type) {
	}

	@Override
	public void responseAborted() {
	}

}
