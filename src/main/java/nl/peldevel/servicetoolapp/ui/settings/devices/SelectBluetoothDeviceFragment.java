/*
 * Lets the user pick a Bluetooth LE device, or reconnects to a saved default one, inside a dialog
 * that cannot be cancelled. In list mode a scan runs for up to SCAN_PERIOD, and each result
 * carrying manufacturer id 17474 is added to mBleDevicesAdapter. Tapping an entry can save that
 * device as the default in shared preferences, and then asks the BleConnectionController from
 * MainApplication to connect. In default mode (ARG_LOAD_DEFAULT_DEVICE set and an address stored),
 * the scan waits for that address and connects at once, or shows a no-device dialog after
 * DEFAULT_DEVICE_TIMEOUT. The controller's status and progress callbacks are registered only
 * between onStart and onStop; they drive the connecting overlay, dismiss the dialog on connect and
 * offer a rescan after a failure.
 */
package nl.peldevel.servicetoolapp.ui.settings.devices;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import nl.peldevel.ble.ChecksKt;
import nl.peldevel.servicetoolapp.MainActivity;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.ble.BleConnectionController;
import nl.peldevel.servicetoolapp.business.controller.ble.BleControllerStatusChangeListener;
import nl.peldevel.servicetoolapp.business.controller.ble.ProgressEvent;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp_android.R;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import timber.log.Timber;

/**
 * Implements both controller listener interfaces so that onStart can register this fragment for
 * connection status events and progress events.
 */
public class SelectBluetoothDeviceFragment extends DialogFragment implements
        BleControllerStatusChangeListener,
        BleConnectionController.ProgressEventListener {

    /**
     * Argument key read in onCreate; when true, onCreateView loads the saved default address, and
     * a stored address switches the dialog into default-device mode.
     */
    public final static String ARG_LOAD_DEFAULT_DEVICE = "Bluetoothdevice.preferences.load.defaults";

    /**
     * Name of the private shared-preferences file that holds the saved default device address and
     * name under the two keys below.
     */
    private static final String BLUETOOTHDEVICE_PREFERENCES = "Bluetoothdevice.preferences";
    private static final String PROPERTY_DEVICE_DEFAULT_ADDRESS =
            "Bluetoothdevice.preferences.device.default.address";
    private static final String PROPERTY_DEVICE_DEFAULT_NAME =
            "Bluetoothdevice.preferences.device.default.name";

    /**
     * Scan limits in milliseconds: 150 * 1000 = 150000 ms caps a list-mode scan, and 5000 ms is
     * how long default mode waits for the saved device before giving up.
     */
    private static final long SCAN_PERIOD = 150 * 1000;
    private static final long DEFAULT_DEVICE_TIMEOUT = 5000;

    /**
     * Request codes used by doBleChecks; the results arrive at the activity that was passed in,
     * not at this fragment.
     */
    public static final int REQUEST_BLUETOOTH = 2;
    public static final int REQUEST_PERMISSIONS = 1;

    private BluetoothLeScannerCompat mBluetoothLeScanner;
    private DevicesBtAdapter mBleDevicesAdapter;
    private Handler mHandler;
    /**
     * True from a successful startScan until stopScan; it stops startScan from opening a second
     * scan and stops stopScan from tearing down twice.
     */
    private boolean scanning;

    private boolean mloadDefaultDevice;
    /**
     * Null selects list mode; a non-null address selects default mode, in which the scan only
     * looks for the device with exactly that address.
     */
    private String defaultAddress = null;
    private LanguageParser m_languageParser;
    private ListView listView;
    private CheckBox setAsDefault;

    private View busyScanningView;
    private TextView scanningText;

    /**
     * The back arrow replaces this dialog with a new SelectConnectionTypeFragment and passes
     * false, so that fragment's mloadDefaultDevice stays false.
     */
    private View.OnClickListener onBackButtonPressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // kill dialog
            dismiss();

            // reopen SelectConnectionTypeFragment
            Bundle args = new Bundle();
            args.putBoolean(SelectConnectionTypeFragment.ARG_LOAD_DEFAULT_DEVICE, false);

            DialogFragment newFragment = new SelectConnectionTypeFragment();
            newFragment.setArguments(args);

            newFragment.show(getFragmentManager(), "connection_dialog");
        }
    };

    /**
     * Returns true only when Bluetooth is enabled and, for a non-null activity,
     * getMissingPermissions reports nothing; a null activity skips the permission check. With
     * promptFixes it also asks the system to enable Bluetooth or requests the missing permissions.
     * It still returns false in that case, so callers have to check again once the result arrives.
     */
    public static boolean doBleChecks(Activity activity, boolean promptFixes) {
        if (!ChecksKt.isBluetoothEnabled()) {
            if (promptFixes) {
                activity.startActivityForResult(
                        new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                        REQUEST_BLUETOOTH);
            }
            return false;
        }

        if (activity != null) {
            String[] missingPermissions = ChecksKt.getMissingPermissions(activity);
            if (missingPermissions.length > 0) {
                // Runtime permission requests exist only from API 23; on older versions the check
                // fails without any prompt.
                if (promptFixes && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //noinspection NewApi -- SDK version is checked above
                    activity.requestPermissions(
                            missingPermissions,
                            SelectBluetoothDeviceFragment.REQUEST_PERMISSIONS);
                }
                return false;
            }
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, its adapter and its scan state across configuration changes;
        // setCancelable(false) means back presses and outside touches do not close the dialog,
        // only the explicit dismiss calls do.
        setRetainInstance(true);
        setCancelable(false);

        if (getArguments() != null) {
            mloadDefaultDevice = getArguments().getBoolean(ARG_LOAD_DEFAULT_DEVICE, false);
        }

        mBleDevicesAdapter = new DevicesBtAdapter(getActivity());

        // Listeners are not attached here; they are added in onStart and removed in onStop.
        bleConnectionController = MainApplication.getMainApplication().getBleConnectionController();
    }

    /**
     * The checkbox and the device list are shown only when no default address is set, because
     * default mode connects without the user choosing.
     */
    private void setDefaultAddress(String address) {
        this.defaultAddress = address;

        setAsDefault.setVisibility(address == null ? View.VISIBLE : View.GONE);
        listView.setVisibility(address != null ? View.GONE : View.VISIBLE);
    }

    private void startScan() {
        // Skips if a scan is already running or the controller is bonding, so a rescan cannot
        // disturb a bond in progress.
        if (scanning || bleConnectionController.isBonding()) {
            return;
        }
        Timber.v("Start scan!");

        // Clears any connecting overlay (posted to the UI thread) and drops the results of an
        // earlier scan before new ones arrive.
        setLoadingOverlay(false);
        mBleDevicesAdapter.clear();

        mBluetoothLeScanner = BluetoothLeScannerCompat.getScanner();
        // Low-latency mode with a 1000 ms report delay hands results over in batches through
        // onBatchScanResults, about once a second. The single empty ScanFilter matches every
        // advertiser, so the real filtering happens in processScanResult.
        ScanSettings scanSettings =
                new ScanSettings.Builder()
                        .setLegacy(false)
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setReportDelay(1000)
                        .setUseHardwareBatchingIfSupported(true)
                        .build();
        ScanFilter scanFilter = new ScanFilter.Builder()
                .build();
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(scanFilter);
        mBluetoothLeScanner.startScan(filters, scanSettings, scanCallback);

        busyScanningView.setVisibility(View.VISIBLE);
        scanningText.setVisibility(View.VISIBLE);
        if (defaultAddress == null) {
            scanningText.setText(m_languageParser.textForId("11533"));
        } else {
            scanningText.setText(m_languageParser.textForId("11534"));
        }

        // List mode ends the scan after SCAN_PERIOD. Default mode instead shows the no-device
        // dialog after DEFAULT_DEVICE_TIMEOUT, unless stopScan (called when the device is found)
        // removes that callback first. The activity check prevents building a dialog after the
        // fragment has detached.
        if (defaultAddress == null) {
            // Stops scanning after a predefined scan period.
            mHandler = new Handler();
            mHandler.postDelayed(this::stopScan, SCAN_PERIOD);
        } else {
            mHandler = new Handler();
            mHandler.postDelayed(() -> {
                if (getActivity() != null) {
                    showNoDeviceDialog();
                }
            }, DEFAULT_DEVICE_TIMEOUT);
        }

        scanning = true;
    }

    /**
     * Shown when the saved default device was not seen in time. OK closes this dialog, clears the
     * stored default connection in the app mode controller and in the activity, then calls
     * showConnectionFragment(false).
     */
    private void showNoDeviceDialog() {
        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(m_languageParser.textForId("11520"));
        builder.setMessage(m_languageParser.textForId("1976"));

        builder.setPositiveButton(android.R.string.ok, (dialog, id) -> {
            dismiss();

            MainApplication.getMainApplication()
                    .getAppModeController()
                    .clearDefaultConnectionSettings();
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.clearDefaultConnection();
                activity.showConnectionFragment(false);
            }
        });

        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with onStart: the scan stops and both listeners are detached while the fragment is
        // not started, and onStart registers them again and starts a new scan each time.
        stopScan();

        bleConnectionController.removeStatusChangeListener(this);
        bleConnectionController.removeProgressListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        bleConnectionController.addStatusChangeListener(this);
        bleConnectionController.addProgressListener(this);

        startScan();
    }

    private void stopScan() {
        if (!scanning) {
            return;
        }

        // The scanner is stopped only when the Bluetooth checks pass without prompting; with
        // Bluetooth off that call is skipped, but the timers and the UI are still reset.
        if (mBluetoothLeScanner != null
                && SelectBluetoothDeviceFragment.doBleChecks(getActivity(), false)) {
            mBluetoothLeScanner.stopScan(scanCallback);
        }

        // The null argument removes every pending callback on this handler, both the list-mode
        // stop and the default-mode no-device dialog.
        mHandler.removeCallbacksAndMessages(null);
        busyScanningView.setVisibility(View.GONE);
        if (defaultAddress == null) {
            scanningText.setText(m_languageParser.textForId("11535"));
        } else {
            scanningText.setText(
                    m_languageParser.textForId("11536"));
        }

        scanning = false;
    }

    /**
     * Single results and batched results both go through processScanResult.
     */
    ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            processScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);

            for (ScanResult scanResult : results) {
                processScanResult(scanResult);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);

            Timber.e("Scan failed. Error code: %d", errorCode);
        }

        private void processScanResult(ScanResult scanResult) {
            ScanRecord scanRecord = scanResult.getScanRecord();

            // In list mode a device is listed only if its advertisement has manufacturer-specific
            // data keyed 17474. SparseArray keys are unique, so each result adds at most one item;
            // whether repeated sightings create duplicates is up to DevicesBtAdapter.addItem.
            if (defaultAddress == null) {
                SparseArray<byte[]> manufacturerSpecificData =
                        scanRecord.getManufacturerSpecificData();
                if (manufacturerSpecificData == null) {
                    return;
                }

                for (int i = 0; i < manufacturerSpecificData.size(); i++) {
                    int manufacturerId = manufacturerSpecificData.keyAt(i);
                    if (manufacturerId == 17474) {
                        Timber.v("Found BLE: Name: %s ManufacturerId: %d",
                                scanRecord.getDeviceName(),
                                manufacturerId);

                        DevicesBtAdapter.BleDeviceItem device = new DevicesBtAdapter.BleDeviceItem(
                                scanRecord.getDeviceName(),
                                scanResult.getDevice());

                        mBleDevicesAdapter.addItem(device);
                    }
                }
            } else if (defaultAddress.equals(scanResult.getDevice().getAddress())) {
                connectWithDevice(scanResult.getDevice());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_select_bluetooth_device,
                container,
                false);

        // requestFeature has to run before the window gets its content, which DialogFragment sets
        // after onCreateView returns.
        getDialog().getWindow().setTitleColor(Color.parseColor("#cc0000"));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        m_languageParser = MainApplication.getMainApplication().getLanguageParser();

        TextView titleText =
                rootView.findViewById(R.id.titleText);
        setAsDefault =
                rootView.findViewById(R.id.setAsDefault);

        listView = rootView.findViewById(R.id.devicesList);
        listView.setAdapter(mBleDevicesAdapter);
        listView.setOnItemClickListener(onDeviceClickListener);

        busyScanningView = rootView.findViewById(R.id.scanBusy);
        busyScanningView.setVisibility(View.GONE);

        scanningText = rootView.findViewById(R.id.scanText);
        scanningText.setVisibility(View.GONE);

        TextView defaultNameText = rootView.findViewById(R.id.defaultNameText);

        connectionText = rootView.findViewById(R.id.connectionText);
        connectIndicator = rootView.findViewById(R.id.connectIndicator);
        scanningList = rootView.findViewById(R.id.scanningList);
        Button arrowBack = rootView.findViewById(R.id.arrow_back_btn);
        arrowBack.setOnClickListener(onBackButtonPressed);

        // loadDefaultAddress returns null when nothing is saved, so the dialog then stays in list
        // mode even though defaults were asked for.
        if (mloadDefaultDevice) {
            setDefaultAddress(loadDefaultAddress());
        }

        // Default mode hides the checkbox and the device list, and shows the stored device name in
        // their place.
        if (defaultAddress == null) {
            titleText.setText(m_languageParser.textForId("11519"));
            setAsDefault.setText(
                    m_languageParser.textForId("11523"));
            rootView.findViewById(R.id.defaultContainer).setVisibility(View.GONE);
        } else {
            titleText.setText(m_languageParser.textForId("11525"));
            rootView.findViewById(R.id.setAsDefault).setVisibility(View.GONE);
            scanningList.setVisibility(View.GONE);

            String name = loadDefaultName();
            defaultNameText.setText(name);
        }

        return rootView;
    }

    /**
     * Posted to the UI thread so it can be called from scan and controller callbacks. true
     * disables the list, shows the connecting text and spinner, shades the list background and
     * stops scanning; false undoes each of these except the scan.
     */
    private void setLoadingOverlay(final boolean value) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listView.setEnabled(!value);

                if (value) {
                    connectionText.setVisibility(View.VISIBLE);
                    connectIndicator.setVisibility(View.VISIBLE);
                    scanningList.setBackgroundColor(Color.parseColor("#CC323232"));

                    stopScan();
                } else {
                    connectionText.setVisibility(View.GONE);
                    connectIndicator.setVisibility(View.GONE);
                    scanningList.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }
            }
        });
    }

    /**
     * Null when nothing was saved, which keeps the dialog in list mode.
     */
    private String loadDefaultAddress() {
        return getSharedPreferences()
                .getString(PROPERTY_DEVICE_DEFAULT_ADDRESS, null);
    }

    /**
     * apply() writes to disk in the background; later reads through getSharedPreferences see the
     * new value straight away.
     */
    private void saveDefaultAddress(String value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(PROPERTY_DEVICE_DEFAULT_ADDRESS, value);
        editor.apply();
    }

    private String loadDefaultName() {
        return getSharedPreferences()
                .getString(PROPERTY_DEVICE_DEFAULT_NAME, null);
    }

    private void saveDefaultName(String value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(PROPERTY_DEVICE_DEFAULT_NAME, value);
        editor.apply();
    }

    /**
     * Uses the application context and a fixed file name, so any host activity reads the same
     * file; getActivity() must be non-null when this is called.
     */
    private SharedPreferences getSharedPreferences() {
        return getActivity()
                .getApplicationContext()
                .getSharedPreferences(BLUETOOTHDEVICE_PREFERENCES, Context.MODE_PRIVATE);
    }

    private BleConnectionController bleConnectionController;
    private TextView connectionText;
    private ProgressBar connectIndicator;
    private RelativeLayout scanningList;

    /**
     * Stops scanning before connecting, then hands the device to the controller, whose status and
     * progress callbacks report the outcome.
     */
    private void connectWithDevice(BluetoothDevice device) {
        stopScan();

        bleConnectionController.connect(device);
    }

    /**
     * When the checkbox is ticked, the tapped device's address and label are saved as the default
     * before connecting, so they stay saved even if the connection fails.
     */
    private AdapterView.OnItemClickListener onDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View viewb, int position, long id) {
            DevicesBtAdapter.BleDeviceItem item =
                    (DevicesBtAdapter.BleDeviceItem) parent.getItemAtPosition(position);

            if (setAsDefault.isChecked()) {
                saveDefaultAddress(item.getBleDevice().getAddress());
                saveDefaultName(item.getLabel());
            }

            setLoadingOverlay(true);
            connectWithDevice(item.getBleDevice());
        }
    };

    /**
     * Closes the dialog once the controller reports a connection.
     */
    @Override
    public void onConnected() {
        Timber.v("ON CONNECTED!");
        dismiss();
    }

    /**
     * A bonding failure shows the retry dialog with its button disabled for the first 2 seconds.
     */
    @Override
    public void onBondingFailed() {
        Timber.v("ON BONDING FAILED!");
        showAlertDialogOnFail(m_languageParser.textForId("11531"),
                m_languageParser.textForId("11532"),
                true);
    }

    /**
     * A disconnect shows the same retry dialog, but with its button enabled at once.
     */
    @Override
    public void onDisconnected() {
        Timber.v("DISCONNECTED!");
        showAlertDialogOnFail(m_languageParser.textForId("11546"),
                m_languageParser.textForId("11547"),
                false);
    }

    @Override
    public void onProgressEvent(ProgressEvent event) {
        Timber.v("CURRENT EVENT: %s", event);

        // DONE and BONDING_FAILED end the connecting phase and clear the text and overlay. Every
        // other event shows its localized text through getLanguageCode and turns the overlay on,
        // which also stops scanning.
        if (event != ProgressEvent.DONE && event != ProgressEvent.BONDING_FAILED) {
            String nameKey = event.getLanguageCode();
            connectionText.setText(m_languageParser.textForId(nameKey));
            setLoadingOverlay(true);
        } else {
            connectionText.setText("");
            setLoadingOverlay(false);
        }
    }

    /**
     * Built on the UI thread; its only button closes it and calls startScan, which does nothing
     * while the controller is still bonding.
     */
    private void showAlertDialogOnFail(final String title, final String message, final boolean disableButton) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final android.app.AlertDialog.Builder builder =
                        new android.app.AlertDialog.Builder(getActivity());
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setNeutralButton(
                        m_languageParser.textForId("818"), (dialog1, id) -> {
                            dialog1.dismiss();
                            startScan();
                        });

                final android.app.AlertDialog dialog = builder.create();
                dialog.show();

                // getButton returns the button only after show(), so the button is disabled here,
                // and a new Handler enables it again 2000 ms later.
                if (disableButton) {
                    final Button neutralButton =
                            dialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL);
                    neutralButton.setEnabled(false);
                    //reenable button after 2 seconds
                    new Handler().postDelayed(() -> neutralButton.setEnabled(true), 2000);
                }
            }
        });
    }
}
