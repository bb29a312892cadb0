package nl.peldevel.servicetoolapp.ui.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeController;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeListener;
import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLoginListener;
import nl.peldevel.servicetoolapp.protocol.stltask.RequestVersionStlTask;
import nl.peldevel.servicetoolapp.ui.content.ContentActivity;
import nl.peldevel.servicetoolapp.ui.settings.devices.SelectBluetoothDeviceFragment;
import nl.peldevel.servicetoolapp.ui.settings.devices.SelectDeviceFragment;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.caching.CacheFileManager;
import nl.peldevel.servicetoolapp.util.caching.CacheFileManagerImpl;
import nl.peldevel.servicetoolapp.util.configuration.data.DeviceInformation;
import nl.peldevel.servicetoolapp.util.language.CountryUpdatedListener;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp.util.language.LanguageUpdatedListener;
import nl.peldevel.servicetoolapp_android.R;

/*
 	Implementation of SettingsActivity. The Settings menu can be accessed by the app user.
 */
public class SettingsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AppModeListener, UserLoginListener, LanguageUpdatedListener, CountryUpdatedListener, RequestVersionStlTask.VersionInfoCallback {
    
	// layout items
	private RelativeLayout m_colorBar;
	private ListView m_listView;
	private SettingsAdapter m_adapter;
	
	// parsers
	private LanguageParser m_languageParser;
	private BrandingParser m_brandingParser;

	// cache Manager
	private CacheFileManager cacheFileManager;

	// Version
	private String m_obdVersion;
	/**
	 * Both version fields stay null until gotVersionInfo is called, and getView shows an empty
	 * version until then.
	 */
	private String m_library;

	/*! 
	 	Overridden method that is called on creation of the activity.
   	*/
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		// Show the Up button in the action bar.
		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar returns null when the theme has no action bar, so this activity
		// needs a theme that provides one.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.actionbar_accept);
		
		// get the parsers
		m_languageParser = MainApplication.getMainApplication().getLanguageParser();
		// The branding "secondary" color goes to Color.parseColor, which throws
		// IllegalArgumentException for text it cannot parse, so that entry must hold a value such
		// as "#RRGGBB".
		m_brandingParser = MainApplication.getMainApplication().getBrandingParser();

		// cache file manager
		cacheFileManager = new CacheFileManagerImpl(this);

		// layout items
		m_colorBar = (RelativeLayout)findViewById(R.id.colorBar);
		m_listView = (ListView)findViewById(R.id.settingsList);
		
		// set the color bar
		m_colorBar.setBackgroundColor(Color.parseColor(m_brandingParser.getColorString("secondary")));
		
		// set the list adaptor to handle the list items
		m_adapter = new SettingsAdapter(getApplicationContext());
		// The adapter has no backing list. Rows come from getCount and getView, so the set of
		// items is fixed in code.
		m_listView.setAdapter(m_adapter);
		m_listView.setSelector(R.drawable.selector);
		m_listView.setOnItemClickListener(this);
		
		// set the title
		setTitle(m_languageParser.textForId("1636"));
		
		// listener
		m_languageParser.setLanguageUpdatedListener(this);
		// Language and country listeners live from onCreate to onDestroy. The app mode and login
		// listeners are tied to onStart and onStop instead.
		m_languageParser.setCountryUpdatedListener(this);
	}

	/*!
  		Overridden method. Set the listeners for the app mode and user level changes.
	*/
	@Override
	protected void onStart() {
		super.onStart();
		// Registered on every start and removed in onStop, so mode and login changes refresh the
		// list only while the activity is started.
		MainApplication.getMainApplication().getAppModeController().setAppModeListener(this);
		MainApplication.getMainApplication().getUserLevelController().setUserLoginListener(this);
		// Version info is requested on every start. The answer arrives through gotVersionInfo and
		// refreshes the OBD and library rows.
		MainApplication.getMainApplication().setActivity(this);

		// obd routine for version information
		MainApplication.getMainApplication().getStlManager().requestVersionInfo(this);
	}

	/*!
  		Overridden method. Remove the listeners for the app modes and user level changes.
	*/
	@Override
	protected void onStop() {
		// remove listeners
		MainApplication.getMainApplication().getAppModeController().removeAppModeListener(this);
		MainApplication.getMainApplication().getUserLevelController().removeUserLoginListener(this);
	
		super.onStop();
	}

	/*!
  		Overridden method. Remove the listeners for the language and country updates.
	*/
	@Override
	protected void onDestroy() {
		// remove listeners
		m_languageParser.removeLanguageUpdatedListener(this);
		m_languageParser.removeCountryUpdatedListener(this);

		super.onDestroy();
	}

	/*!
  		Overridden method that is called when the result of a permission request is received.
	*/
	@Override
	public void onRequestPermissionsResult(final int $requestCode, final String[] $permission, final int[] $grantResults) {
		super.onRequestPermissionsResult($requestCode, $permission, $grantResults);
		// Request code 2 is handled the same way here and in onActivityResult. The Bluetooth
		// checks are run again after the user answers, and the device dialog opens only when
		// doBleChecks returns true. Other codes are ignored.
		if ($requestCode == 2) {
			if (SelectBluetoothDeviceFragment.doBleChecks(this, false)) {
			    SelectDeviceFragment.getBluetoothSelectFragment(this, false).show(getSupportFragmentManager(), "connection_dialog");
			}
		}
	}

	/*!
  		Overridden method that is called when a started activity returns a result.
	*/
	@Override
	public void onActivityResult(final int $requestCode, final int $resultCode, final Intent $intent) {
		super.onActivityResult($requestCode, $resultCode, $intent);
		if ($requestCode == 2) {
			if (SelectBluetoothDeviceFragment.doBleChecks(this, false))
			{
				SelectDeviceFragment.getBluetoothSelectFragment(this, false).show(getSupportFragmentManager(), "connection_dialog");
			}
		}
	}
	
	/*!
  		Overridden method that is called to create the action bar.
	*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings, menu);
		// Reapplies the standard navigation and title settings each time the menu is built.
		restoreActionBar();
		return super.onCreateOptionsMenu(menu);
	}
	
	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
	}
	
	/*!
  		Overridden method that is called when an action bar item is selected.
	*/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The Up button closes settings and returns to the previous activity on the back stack.
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/*!
		Overridden method that is called when a list item is clicked.
	*/
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions must match the rows built in SettingsAdapter.getView. Rows 7 to 9 are disabled
		// through isEnabled, so they never reach this method.
		if (position == 0)
			showUserLoginFragment();
		else if (position == 1)
		{
			// show the select device fragment
			SelectDeviceFragment fragment = new SelectDeviceFragment();
			// setRetainInstance keeps the fragment instance across configuration changes such as
			// rotation.
			fragment.setRetainInstance(true);
			
			// show fragment
			fragment.show(getSupportFragmentManager(), "select_device");
		}
		else if (position == 2)
		{
			// show the content activity
			startActivity(new Intent(this, ContentActivity.class));
		}
		else if (position == 3)
		{
			showSelectLanguageFragment();
		}
		else if (position == 4)
		{
			showSelectCountryFragment();
		}
		else if (position == 5)
		{
			// The connection settings are cleared at once, without confirmation. The alert only
			// reports that they were cleared.
			clearDefaultConnectionSettings();
			showDefaultSettingsClearedAlert();
		}
		else if (position == 6)
		{
			showClearCacheAlert();
		}
	}
	
	private void showSelectCountryFragment()
	{
		// show the select country fragment
		SelectCountryFragment fragment = new SelectCountryFragment();
		fragment.setRetainInstance(true);
		
		// show fragment
		fragment.show(getFragmentManager(), "select_country");
	}
	
	private void showSelectLanguageFragment()
	{
		// show the select language fragment
		SelectLanguageFragment fragment = new SelectLanguageFragment();
		fragment.setRetainInstance(true);
		
		// show fragment
		fragment.show(getFragmentManager(), "select_language");
	}
	
	/**
	 * UserLoginFragment is a platform android.app.DialogFragment, so it is shown through
	 * getFragmentManager rather than the support manager used for SelectDeviceFragment.
	 */
	private void showUserLoginFragment()
	{
		// show the user login fragment
		UserLoginFragment fragment = new UserLoginFragment();
		fragment.setRetainInstance(true);
		
		// show fragment
		fragment.show(getFragmentManager(), "user_login");
	}

	/**
	 * Returns true when the platform is below API 23, where permissions are granted at install, or
	 * when the permission is already held. Otherwise it starts the request with the given code and
	 * returns false, and the outcome arrives in onRequestPermissionsResult.
	 */
	private boolean requestPermissionWriteExternalStorage(final int $requestCode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(SettingsActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, $requestCode);
				}
				return false;
			}
		}
		return true;
	}
	
	/*!
		Settings list adapter. Handles the items in the list.
	*/
	private class SettingsAdapter extends ArrayAdapter<String> {
			
		public SettingsAdapter(Context context) {
			super(context, 0);
		}

		/**
		 * Every bind reads its texts from textForId and the controllers, so rebuilding the adapter
		 * is enough to show a new level, mode, language or version. Views are reused through
		 * convertView.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(SettingsActivity.this.getApplicationContext()).inflate(R.layout.setting_item, parent, false);
			}
			TextView text = (TextView)convertView.findViewById(R.id.setting_text);
			TextView subtext = (TextView)convertView.findViewById(R.id.setting_subtext);
			ImageView arrow = (ImageView)convertView.findViewById(R.id.setting_arrow);
			arrow.setVisibility(View.VISIBLE);

			// user level
			if (position == 0) {				
				text.setText(m_languageParser.textForId("1085"));
				
				// A level not listed here leaves the subtext unchanged.
				switch (MainApplication.getMainApplication().getUserLevelController().getCurrentUserLevel()) {
					case USER:
						subtext.setText(m_languageParser.textForId("1964"));
						break;
					case SERVICE:
						subtext.setText(m_languageParser.textForId("1965"));
						break;
					case EXPERT:
						subtext.setText(m_languageParser.textForId("11501"));
						break;
					case MANUFACTURER:
						subtext.setText(m_languageParser.textForId("1966"));
						break;
					case DEVELOPER:
						subtext.setText(m_languageParser.textForId("1837"));
						break;
					default:
						break;
				}
			}
			// connection / device
			else if (position == 1) {
				text.setText(m_languageParser.textForId("1987"));
				
				AppModeController.ApplicationMode mode = MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode();
				DeviceInformation info = MainApplication.getMainApplication().getAppModeController().getCurrentDeviceInformation();
				
				// In demo and offline mode the subtext shows the mode label and the device name,
				// and it is left unset when there is no device information. Every other mode shows
				// text 1988.
				if (mode.equals(AppModeController.ApplicationMode.DEMO_MODE)) {
					if (info != null)
						subtext.setText(String.format("%s: %s", m_languageParser.textForId("1985"), info.getDeviceName()));
				}
				else if (mode.equals(AppModeController.ApplicationMode.OFFLINE_MODE)) {
					if (info != null)
						subtext.setText(String.format("%s: %s", m_languageParser.textForId("1986"), info.getDeviceName()));
				}
				else {
					subtext.setText(m_languageParser.textForId("1988"));
				}
			}
			// content
			else if (position == 2) {
				text.setText(m_languageParser.textForId("5013"));
				subtext.setText("");
			}
			
			// set the Language
			else if (position == 3)
			{
				text.setText(m_languageParser.textForId("5035"));
				subtext.setText(m_languageParser.getCurrentLanguage().getLanguageName());
			}
			// set the country
			else if(position == 4)
			{
				text.setText(m_languageParser.textForId("5036"));
				subtext.setText(m_languageParser.getCurrentCountry().getCountryName());
			}
			// clear default connection
			else if (position == 5)
			{
				text.setText(m_languageParser.textForId("11526"));
				subtext.setText("");
				arrow.setVisibility(View.INVISIBLE);
			}
			// clear cache
			else if (position == 6)
			{
				text.setText(m_languageParser.textForId("20020"));
				subtext.setText("");
				arrow.setVisibility(View.INVISIBLE);
			}
			// version info
			else if (position == 7) {
				String environment = MainApplication.getMainApplication().getUserLevelController().getCurrentEnvironment().getIdentifier();
				text.setText(m_languageParser.textForId("2010"));
				// Reads "<text 2010>: 4.2.6 - LOCAL - <identifier>-<environment>". For example,
				// with identifier "abc" and environment "test" it ends in "4.2.6 - LOCAL -
				// abc-test".
				subtext.setText(String.format(
						"%s: %s - %s - %s-%s", m_languageParser.textForId("2010"), "4.2.6", "LOCAL",
						m_brandingParser.getProperty("identifier"), environment));
				arrow.setVisibility(View.INVISIBLE);
			}
			// version obd
			else if (position == 8)
			{
				// Reads "<text 5042>: <version> <text 5043>: <OBD language version>", with an
				// empty version until gotVersionInfo has run.
				String version = m_obdVersion != null ? m_obdVersion : "";
				text.setText(m_languageParser.textForId("5042"));
				subtext.setText(String.format("%s: %s %s: %s", m_languageParser.textForId("5042"), version, m_languageParser.textForId("5043"), m_languageParser.getObdLanguageVersion()));
				arrow.setVisibility(View.INVISIBLE);
			}
			// version library
			else if (position == 9)
			{
				String version = m_library != null ? m_library : "";
				text.setText(m_languageParser.textForId("5060"));
				subtext.setText(String.format("%s: %s", m_languageParser.textForId("5060"), version));
				arrow.setVisibility(View.INVISIBLE);
			}
			// version format
			else if (position == 10)
			{
				text.setText(m_languageParser.textForId("5059"));
				subtext.setText(String.format("%s: %s", m_languageParser.textForId("5059"), m_languageParser.textForId("1")));
				arrow.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

		/**
		 * Exactly eleven rows, positions 0 to 10. getView, isEnabled and onItemClick all key on these
		 * positions, so a new row needs changes in all three.
		 */
		public int getCount() {
			return 11;
		}
		
		/**
		 * The version rows are informational and cannot be selected.
		 */
		public boolean isEnabled(int position) {
			if (position == 7 || position == 8 || position == 9 || position == 10)
				return false;
			else {
				return true;
			}
		}
	}

	/*! 
	 	Implementation of the AppModeListener callback method. Refreshes the settings list to correctly update the device text.
		@param applicationMode <b>IN</b> - The application mode.
   	*/
	public void newApplicationMode(AppModeController.ApplicationMode applicationMode) {
		reloadSettingsList();
	}
	
	/*! 
	 	Implementation of the UserLoginListener callback method. Refreshes the settings list to correctly update the login text.
   	*/
	public void loginSucceeded() {
		reloadSettingsList();
	}
	
	/*! 
	 	Implementation of the UserLoginListener callback method. Refreshes the settings list to correctly update the login text.
   	*/
	public void loginFailed() {
		reloadSettingsList();
	}

	public void countryUpdated() { reloadSettingsList(); }
	
	/*! 
	 	Reloads the settings list.
   	*/
	private void reloadSettingsList() {
		// Posted to the UI thread so a listener callback from any thread touches the list only
		// there. A fresh adapter makes every row rebind with current values.
		runOnUiThread(new Runnable() {
			public void run() {
				m_adapter.notifyDataSetInvalidated();
				m_adapter = new SettingsAdapter(getApplicationContext());
				m_listView.setAdapter(m_adapter);
			}
		});
	}

	public void languageUpdated() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Recreating rebuilds the title and every row text in the new language. A country
				// change only needs the list reloaded.
				SettingsActivity.this.recreate();
			}
		});
	}

	public void gotVersionInfo(String obdVersion, String library) {
		this.m_obdVersion = obdVersion;
		this.m_library = library;
		reloadSettingsList();
	}

	/*!
		Clears the default connection settings.
	*/
	private void clearDefaultConnectionSettings()
	{
		MainApplication.getMainApplication().getAppModeController().clearDefaultConnectionSettings();
	}
	
	private void showDefaultSettingsClearedAlert()
	{
		// The OK button only closes the alert.
		runOnUiThread(() -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
			builder.setMessage(m_languageParser.textForId("11527"));
			builder.setPositiveButton(android.R.string.ok, (dialog, id) -> {
			});
			builder.create().show();
			});
		}
	
	
	private void showClearCacheAlert()
	{
		runOnUiThread(() -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
			builder.setTitle(m_languageParser.textForId("20020"));
			builder.setMessage(m_languageParser.textForId("20021"));
			// The cache is reset only when the user confirms. Cancel leaves it as it is.
			builder.setPositiveButton(android.R.string.ok, (dialog, id) -> cacheFileManager.resetCache());

			builder.setNegativeButton(android.R.string.cancel, (dialog, id) -> {
			});
			builder.create().show();
			});
	}
}
