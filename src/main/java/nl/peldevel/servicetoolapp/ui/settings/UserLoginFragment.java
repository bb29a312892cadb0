package nl.peldevel.servicetoolapp.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.userlevel.EnvironmentChangedListener;
import nl.peldevel.servicetoolapp.business.controller.userlevel.LogLevelListener;
import nl.peldevel.servicetoolapp.business.controller.userlevel.ReportModeListener;
import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLoginListener;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp_android.R;

/*! 
 	Implementation of UserLoginFragment. Fragment to login a different user level.
*/
public class UserLoginFragment extends DialogFragment implements View.OnClickListener, UserLoginListener, EnvironmentChangedListener, LogLevelListener, ReportModeListener {
	
	// main activity
	private Activity m_activity;
	
	// parsers
	private LanguageParser m_languageParser;
	private BrandingParser m_brandingParser;
	
	// layout items
	private LinearLayout m_colorBar;
	private TextView m_titleText;
	private Button m_loginButton;
	private EditText m_passwordField;

	/**
	 * Set by environmentChanged so that the next successful login closes the dialog without a
	 * second alert. It is reset after that login.
	 */
	private boolean m_environmentDidChange = false;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// view object for the inflater
		View view = inflater.inflate(R.layout.fragment_user_login, container);
		
		// When the fragment is not added, the view is returned without parsers, activity or
		// listeners, so none of the callbacks below can fire. Past this check, the no-title
		// feature has to be requested before the dialog window receives its content, which
		// DialogFragment sets after onCreateView.
		if (!isAdded()) {
			return view;
		}

		// Set the color of the title bar
		getDialog().getWindow().setTitleColor(Color.parseColor("#cc0000"));
		// Set the dialog style - removing title bar but keeping background
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		// set the parsers
		m_languageParser = MainApplication.getMainApplication().getLanguageParser();
		m_brandingParser = MainApplication.getMainApplication().getBrandingParser();
		
		// set the main activity
		m_activity = getActivity();
		
		// get layout items
		m_titleText = (TextView)view.findViewById(R.id.titleText);
		m_colorBar = (LinearLayout)view.findViewById(R.id.colorBar);
		m_passwordField = (EditText)view.findViewById(R.id.passwordField);
		m_loginButton = (Button)view.findViewById(R.id.loginButton);
		
		// set the colors
		m_colorBar.setBackgroundColor(Color.parseColor(m_brandingParser.getColorString("secondary")));
		
		// set text
		m_titleText.setText(m_languageParser.textForId("1992"));
		m_loginButton.setText(m_languageParser.textForId("1989"));
		
		// assign listeners
		m_loginButton.setOnClickListener(this);
		// Listeners are registered only after m_activity is set, because every callback posts its
		// work through m_activity.runOnUiThread.
		MainApplication.getMainApplication().getUserLevelController().setUserLoginListener(this);
		MainApplication.getMainApplication().getUserLevelController().setEnvironmentChangedListener(this);

		MainApplication.getMainApplication().getUserLevelController().addLogLevelListener(this);
		MainApplication.getMainApplication().getUserLevelController().addReportModeListener(this);
		
		return view;
	}
	
	/**
	 * Removes all four listeners registered in onCreateView, so callbacks stop once the view is
	 * gone.
	 */
	public void onDestroyView() {
		// remove listeners
		MainApplication.getMainApplication().getUserLevelController().removeUserLoginListener(this);
		MainApplication.getMainApplication().getUserLevelController().removeEnvironmentChangedListener(this);

		MainApplication.getMainApplication().getUserLevelController().removeLogLevelListener(this);
		MainApplication.getMainApplication().getUserLevelController().removeReportModeListener(this);

		super.onDestroyView();
	}

	/*! 
	 	Implementation of OnClickListener callback method. The user clicked the login button.
		@param v <b>IN</b> - The clicked view.
   	*/
	public void onClick(View v) {
		// try to login
		MainApplication.getMainApplication().getUserLevelController().newUserLevelPassword(m_passwordField.getText().toString());
	}
	
	/*! 
	 	Implementation of EnvironmentChangedListener callback method. The environment changed.
   	*/
	@Override
	public void environmentChanged()
	{
		// save that the environment changed, so the following login shows no extra alert
		m_environmentDidChange = true;
		
		// Shows "<text 2061>: <environment identifier>". Unlike the other alerts, it leaves this
		// dialog open.
		m_activity.runOnUiThread(new Runnable() {
			public void run() {
				// create alert dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
				builder.setCancelable(true);
				builder.setTitle(m_languageParser.textForId("1991"));
				builder.setMessage(
					// environment description --> environment identifier
					String.format("%s: %s",
						m_languageParser.textForId("2061"),
						MainApplication.getMainApplication().getUserLevelController().getCurrentEnvironment().getIdentifier()
					)
				);
				
				builder.setNegativeButton(m_languageParser.textForId("818"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				// show alert dialog
				builder.create().show();
			}
		});
	}
	
	/*! 
	 	Implementation of UserLoginListener callback method. The user is logged in.
   	*/
	public void loginSucceeded() {
		// After an environment change the environment alert has already been shown, so this login
		// only closes the dialog.
		if (m_environmentDidChange)
		{
			dismissWithoutAlert();
			m_environmentDidChange = false;
		}
		else
			dismissWithAlert(m_languageParser.textForId("1991"));
	}
	
	/*! 
	 	Implementation of UserLoginListener callback method. The user level password is wrong.
   	*/
	public void loginFailed() {
		// A wrong password also closes the dialog. The alert then shows the level that is still
		// current.
		dismissWithAlert(m_languageParser.textForId("1993"));
	}
	
	private void dismissWithAlert(final String title) {
		// The alert is built on the activity, so it stays visible after this dialog is dismissed
		// at the end of the runnable.
		m_activity.runOnUiThread(new Runnable() {
			public void run() {
				// user level text
				String userLevel = "";
				
				// The level is read when the alert is built, after the login attempt. A level
				// outside these cases leaves the text empty, giving "<text 1995>: ".
				switch (MainApplication.getMainApplication().getUserLevelController().getCurrentUserLevel()) {
					case USER:
						userLevel = m_languageParser.textForId("1964");
						break;
					case SERVICE:
						userLevel = m_languageParser.textForId("1965");
						break;
					case EXPERT:
						userLevel = m_languageParser.textForId("11501");
						break;
					case MANUFACTURER:
						userLevel = m_languageParser.textForId("1966");
						break;
					case DEVELOPER:
						userLevel = m_languageParser.textForId("1837");
						break;
					default:
						break;
				}
				
				// create alert dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
				builder.setCancelable(true);
				builder.setTitle(title);
				builder.setMessage(
					// user level --> user level text
					String.format("%s: %s",
						m_languageParser.textForId("1995"),
						userLevel
					)
				);
				
				builder.setNegativeButton(m_languageParser.textForId("818"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				// show alert dialog
				builder.create().show();
				
				// dismiss this dialog
				getDialog().dismiss();
			}
		});
	}

	private void dismissWithoutAlert()
	{
		m_activity.runOnUiThread(new Runnable() {
			public void run() {
				// dismiss this dialog
				getDialog().dismiss();
			}
		});
	}

	@Override
	public void onLogLevelChanged(final int logLevel)
	{
		m_activity.runOnUiThread(new Runnable() {
			public void run() {

				// create alert dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);

				// For log level 3 the message reads "<text 5058>: 3".
				builder.setCancelable(true)
						.setTitle(m_languageParser.textForId("1991"))
						.setMessage(
								// log level --> log level description
								String.format("%s: %d",
										m_languageParser.textForId("5058"),
										logLevel)
						)
						.setNegativeButton(m_languageParser.textForId("818"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				;

				// show alert dialog
				builder.create().show();

				// dismiss this dialog
				getDialog().dismiss();
			}
		});
	}

	@Override
	public void onReportModeChanged(final boolean enable) {
		m_activity.runOnUiThread(new Runnable() {
			public void run() {

				// create alert dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);

				// The enable flag is not used, so the same message appears whether report mode was
				// switched on or off.
				builder.setCancelable(true)
						.setTitle(m_languageParser.textForId("20018"))
						.setMessage(m_languageParser.textForId("20019"))
						.setNegativeButton(m_languageParser.textForId("818"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				;

				// show alert dialog
				builder.create().show();

				// dismiss this dialog
				getDialog().dismiss();
			}
		});

	}
}
