/*
 * Shows a dialog listing the connection choices: one radio entry, then simulated (demo) devices
 * and offline devices. When the view is created, the fragment registers as the
 * devices-configuration listener and asks the configuration provider for an update; that callback
 * rebuilds the adapter's rows. A click is routed by the row's connection type. Demo and offline
 * rows pass their device information to the app mode controller on a background thread, while the
 * radio row picks Wi-Fi, Bluetooth or a chooser from branding and hardware support. The static
 * helpers choose which Bluetooth dialog to show once permission or activity results return.
 */
package nl.peldevel.servicetoolapp.ui.settings.devices;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeController;
import nl.peldevel.servicetoolapp.ui.settings.BluetoothServicesMissingDialog;
import nl.peldevel.servicetoolapp.ui.settings.LocationServicesMissingDialog;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.configuration.DevicesConfigurationListener;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeController.ConnectionType;
import nl.peldevel.servicetoolapp.util.configuration.data.DeviceInformation;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp_android.R;

import timber.log.Timber;

/**
 * Implements both listener interfaces, so the same instance receives configuration updates and
 * list clicks.
 */
public class SelectDeviceFragment extends DialogFragment implements DevicesConfigurationListener, AdapterView.OnItemClickListener {

	private LinearLayout 			m_colorBar;
	private TextView 				m_titleText;
	private BrandingParser			m_brandingParser;
	private LanguageParser 			m_languageParser;
	private Activity 				m_activity;
	private ListView				m_listView;
	/**
	 * Created in onCreateView and filled by newDevicesConfiguration, so it must exist before that
	 * callback can arrive.
	 */
	private DevicesAdapter 			m_devicesAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.fragment_select_device, container);

		// Skip initialization when the fragment isn't added to its activity
		if (!isAdded()) {
			return mainView;
		}

		// Removes the window title, leaving the layout's own title text and color bar as the
		// header.
		getDialog().getWindow().setTitleColor(Color.parseColor("#cc0000"));
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// Parsers
		m_languageParser = MainApplication.getMainApplication().getLanguageParser();
		m_brandingParser = MainApplication.getMainApplication().getBrandingParser();

		m_activity = getActivity();
		m_titleText = (TextView) mainView.findViewById(R.id.titleText);
		m_colorBar = (LinearLayout) mainView.findViewById(R.id.colorBar);
		m_listView = (ListView)mainView.findViewById(R.id.devicesList);

		// The branding string goes straight to Color.parseColor, which throws
		// IllegalArgumentException if the string is not a color it recognizes.
		int secondaryColor = Color.parseColor(m_brandingParser.getColorString("secondary"));

		m_colorBar.setBackgroundColor(secondaryColor);
		m_titleText.setText(m_languageParser.textForId("1987"));

		// Uses the application context rather than the activity for the adapter.
		m_devicesAdapter = new DevicesAdapter(m_activity.getApplicationContext());
		m_listView.setAdapter(m_devicesAdapter);
		m_listView.setOnItemClickListener(this);
		m_listView.setSelector(R.drawable.selector);

		// The adapter is set first and the listener is registered before the update is requested,
		// so the resulting callback finds both ready.
		MainApplication.getMainApplication().getConfigurationProvider().setDevicesConfigurationListener(this);
		MainApplication.getMainApplication().getConfigurationProvider().sendDevicesConfigurationUpdate();

		return mainView;
	}

	/**
	 * Makes two passes over the same map, so one device can appear both as a demo row and as an
	 * offline row. For example, A with simulated.data "a.dat" and B with offline.mode "true" give
	 * six rows: header, radio, header, A (DEMO), header, B (OFFLINE).
	 */
	@Override
	public void newDevicesConfiguration(Map<String, Object> devicesAsMap) {

		List<DevicesAdapter.DeviceItem> simulatedDevices = new ArrayList<>();
		List<DevicesAdapter.DeviceItem> offlineDevices = new ArrayList<>();

		Iterator<String> it = devicesAsMap.keySet().iterator();
		while(it.hasNext()) {
			String key = it.next();
			DeviceInformation deviceInformation = (DeviceInformation) devicesAsMap.get(key);
			String simulatedDatafile = (String) deviceInformation.getProperties().get("simulated.data");
			// Only a non-empty simulated data file name produces a demo row.
			if (simulatedDatafile.length() > 0) {
				DevicesAdapter.DeviceItem deviceItem = new DevicesAdapter.DeviceItem(deviceInformation.getDeviceName(), ConnectionType.DEMO);
				deviceItem.setDeviceInformation(deviceInformation);
				simulatedDevices.add(deviceItem);
			}
		}

		// Fill offline devices
		Iterator<String> it2 = devicesAsMap.keySet().iterator();
		while(it2.hasNext()) {
			String key = it2.next();
			DeviceInformation deviceInformation = (DeviceInformation) devicesAsMap.get(key);

			boolean offlineMode = false;
			Object offlineProperty = deviceInformation.getProperties().get("offline.mode");
			// The property must equal the exact string "true"; "TRUE" or a Boolean object does not
			// count.
			if (offlineProperty.equals("true")){
				offlineMode = true;
			}

			if (offlineMode) {
				DevicesAdapter.DeviceItem deviceItem = new DevicesAdapter.DeviceItem(deviceInformation.getDeviceName(), ConnectionType.OFFLINE);
				deviceItem.setDeviceInformation(deviceInformation);
				offlineDevices.add(deviceItem);
			}
		}

		// Section headers are added even when their section has no devices, so the radio header
		// and its entry always come first.
		List<DevicesAdapter.DeviceItem> deviceItems = new ArrayList<>();
		deviceItems.add(new DevicesAdapter.DeviceSection(m_languageParser.textForId("11520")));
		deviceItems.add(new DevicesAdapter.DeviceItem(m_languageParser.textForId("11519"), ConnectionType.RADIO));
		deviceItems.add(new DevicesAdapter.DeviceSection(m_languageParser.textForId("1985")));
		for (DevicesAdapter.DeviceItem deviceItem: simulatedDevices) {
			deviceItems.add(deviceItem);
		}

		deviceItems.add(new DevicesAdapter.DeviceSection(m_languageParser.textForId("1986")));
		for (DevicesAdapter.DeviceItem deviceItem: offlineDevices) {
			deviceItems.add(deviceItem);
		}

		m_devicesAdapter.setDeviceItems(deviceItems);
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		// Section headers sit in the same list as device rows, so the position maps directly to
		// the adapter's item.
		DevicesAdapter.DeviceItem deviceItem = m_devicesAdapter.getItem(position);
		DeviceInformation deviceInformation = null;
		switch (deviceItem.getConnectionType()) {
			case RADIO: {
				// Suspends the current mode whenever Bluetooth LE is present or Wi-Fi is not
				// enabled by branding; the Wi-Fi-only path below does its own suspension on a
				// separate thread.
				if (isBluetoothSupported() || !isWifiSupported()) {
					gotoMode(AppModeController.ApplicationMode.SUSPENDED_MODE, null);
				}

				// With both transports available, the user picks one in a separate dialog, and
				// this one closes.
				if (isWifiSupported() && isBluetoothSupported()) {
					SelectConnectionTypeFragment fragment = new SelectConnectionTypeFragment();
					fragment.setRetainInstance(true);
					fragment.show(getActivity().getSupportFragmentManager(), "connection_dialog");
					dismiss();
				} else {
					if(isBluetoothSupported()) {
						boolean forceScan = true;
						// forceScan is true here, unlike the later rechecks after permission and
						// activity results, which pass false.
						SelectBluetoothDeviceFragment.doBleChecks(getActivity(), forceScan);
					} else if (isWifiSupported()) {
						// Suspension and the switch to Wi-Fi run in sequence on one background
						// thread, off the UI thread and in a fixed order.
						new Thread(new Runnable() {
							@Override
							public void run() {
								MainApplication.getMainApplication().getAppModeController().gotoMode(AppModeController.ApplicationMode.SUSPENDED_MODE, null);
								MainApplication.getMainApplication().getAppModeController().goToWifiMode();
							}
						}).start();
						dismiss();
					} else {
						Timber.e("Neither Wifi not Bluetooth is supported");
						dismiss();
					}
				}

				// Returning here keeps the radio row out of the device-information switch below.
				return;
			}
			case WIFI:{
				MainApplication.getMainApplication().getAppModeController().goToWifiMode();
				dismiss();
				return;
			}
			case BLUETOOTH: {
				boolean forceScan = true;
				SelectBluetoothDeviceFragment.doBleChecks(getActivity(), forceScan);
				return;
			}
			// DEMO, OFFLINE and any other type carry their own device information into the second
			// switch.
			default: {
				deviceInformation = deviceItem.getDeviceInformation();
				break;
			}
		}

		// With no device information the click does nothing and the dialog stays open.
		if (deviceInformation != null) {
			switch (deviceItem.getConnectionType()) {
				case RADIO:
				case BLUETOOTH: {
					break;
				}
				// Demo rows start the mode that uses the device's simulated data.
				case DEMO: {
					gotoMode(AppModeController.ApplicationMode.DEMO_MODE, deviceInformation);
					break;
				}
				case OFFLINE: {
					gotoMode(AppModeController.ApplicationMode.OFFLINE_MODE, deviceInformation);
					break;
				}
				default: {
					gotoMode(AppModeController.ApplicationMode.WIFI_MODE, deviceInformation);
					break;
				}
			}
		}
	}

	/**
	 * Starts the mode change on a new thread and dismisses the dialog at once, without waiting for
	 * the change to finish.
	 */
	private void gotoMode(final AppModeController.ApplicationMode mode, final DeviceInformation deviceInformation) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				MainApplication.getMainApplication().getAppModeController().gotoMode(mode, deviceInformation);
			}
		}).start();
		dismiss();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Runs the Bluetooth checks again without forcing a scan, and shows the chosen Bluetooth
		// dialog only when they pass; the request code is not examined.
		if(SelectBluetoothDeviceFragment.doBleChecks(getActivity(), false)) {
			FragmentManager ft = getFragmentManager();
			getBluetoothSelectFragment(getActivity(), false).show(ft, "connection_dialog");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Only request code 2 leads to the recheck; any other result is ignored.
			case 2:
				if(SelectBluetoothDeviceFragment.doBleChecks(getActivity(), false)) {
					FragmentManager ft = getFragmentManager();
					getBluetoothSelectFragment(getActivity(), false).show(ft, "connection_dialog");
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Checks in a fixed order: the Bluetooth adapter must be enabled, then location services, and
	 * only then is the device picker returned. All three dialogs get the same bundle carrying
	 * installDefaults.
	 */
	public static DialogFragment getBluetoothSelectFragment(Activity activity, boolean installDefaults){
		DialogFragment dialogFragment;
		Bundle bundle = new Bundle();

		bundle.putBoolean("Bluetoothdevice.preferences.load.defaults", installDefaults);
		if (!bluetoothServicesEnabled()) {
			BluetoothServicesMissingDialog missingDialogFragment = new BluetoothServicesMissingDialog();

			// Set bundle for dialog (params installDefaults)
			missingDialogFragment.setArguments(bundle);
			dialogFragment = missingDialogFragment;
		} else if (!locationServicesEnabled(activity)) {
			LocationServicesMissingDialog locationServicesMissingDialog = new LocationServicesMissingDialog();

			// Set bundle for dialog (params installDefaults)
			locationServicesMissingDialog.setArguments(bundle);
			dialogFragment = locationServicesMissingDialog;
		} else {
			SelectBluetoothDeviceFragment selectBluetoothDeviceFragment = new SelectBluetoothDeviceFragment();
			selectBluetoothDeviceFragment.setArguments(bundle);
			dialogFragment = selectBluetoothDeviceFragment;
		}

		return dialogFragment;
	}

	private static boolean bluetoothServicesEnabled() {
		// Asks whether the system's default Bluetooth adapter is currently turned on.
		final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return (bluetoothAdapter.isEnabled());
	}

	public static boolean locationServicesEnabled(Activity activity){
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Either the GPS or the network location provider counts as location being available.
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	private boolean isWifiSupported() {
		// Wi-Fi support is a branding setting that must read exactly "true", not a check of the
		// device hardware.
		return m_brandingParser.getProperty("wifi.mode.enabled").equals("true");
	}

	private boolean isBluetoothSupported() {
		// Checks specifically for Bluetooth Low Energy, so a device with only classic Bluetooth
		// reports false.
		return MainApplication.getMainApplication().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

}
