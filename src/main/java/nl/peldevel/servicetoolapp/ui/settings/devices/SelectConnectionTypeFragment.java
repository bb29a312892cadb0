/*
 * Offers Bluetooth, Wi-Fi or offline use in a dialog that cannot be cancelled. For Bluetooth and
 * Wi-Fi it stores the chosen type as the default through AppModeController when the default radio
 * button is checked, and NONE otherwise. Wi-Fi switches mode and closes at once; offline only
 * closes. Bluetooth runs doBleChecks, which may prompt to enable Bluetooth or request permissions
 * and then stops. onActivityResult and onRequestPermissionsResult run the checks again, and once
 * they pass the dialog closes and the device-selection fragment opens with mloadDefaultDevice.
 */
package nl.peldevel.servicetoolapp.ui.settings.devices;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import nl.peldevel.ble.ChecksKt;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeController;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp.util.permissions.PermissionUtil;
import nl.peldevel.servicetoolapp_android.R;

public class SelectConnectionTypeFragment extends DialogFragment {

    /**
     * Argument key whose value is only forwarded to the device-selection fragment in doBleChecks.
     */
    public final static String ARG_LOAD_DEFAULT_DEVICE = "ConnectionType.load.defaults";

    private static final String CONNECTIONTYPE_PREFERENCES = "connection.type.preferences";

    /**
     * Request codes for this fragment's own startActivityForResult and requestPermissions, so the
     * results come back to its onActivityResult and onRequestPermissionsResult.
     */
    private static final int REQUEST_BLUETOOTH = 2;
    private static final int REQUEST_PERMISSIONS = 1;

    private RadioGroup m_defaultRadioGroup;

    private boolean mloadDefaultDevice;
    /**
     * Fetched when the fragment is constructed, before onCreate runs.
     */
    private LanguageParser m_languageParser = MainApplication.getMainApplication().getLanguageParser();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set loadDefaultDevice.
        if (getArguments() != null) {
            mloadDefaultDevice = getArguments().getBoolean(ARG_LOAD_DEFAULT_DEVICE, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog closes only through the dismiss calls in the button handlers.
        setCancelable(false);

        View rootView = inflater.inflate(R.layout.fragment_select_connection_type, container, false);

        ((TextView) rootView.findViewById(R.id.titleText))
                .setText(m_languageParser.textForId("11519"));
        ((TextView) rootView.findViewById(R.id.descriptionText))
                .setText(m_languageParser.textForId("11521"));
        ((TextView) rootView.findViewById(R.id.radio_ask))
                .setText(m_languageParser.textForId("11522"));
        ((TextView) rootView.findViewById(R.id.radio_default))
                .setText(m_languageParser.textForId("11523"));

        m_defaultRadioGroup = rootView.findViewById(R.id.radio_group_default);

        Button bluetoothButton = rootView.findViewById(R.id.button_bluetooth);
        bluetoothButton.setText(
                m_languageParser.textForId("11524"));
        bluetoothButton.setOnClickListener(onBluetoothClick);

        Button wifiButton = rootView.findViewById(R.id.button_wifi);
        wifiButton.setText(
                m_languageParser.textForId("1990"));
        wifiButton.setOnClickListener(onwifiClick);

        Button offline = rootView.findViewById(R.id.button_offline);
        offline.setText(
                m_languageParser.textForId("1986"));
        // Offline closes the dialog without changing the mode or the default connection type.
        offline.setOnClickListener((View v) -> dismiss());

        return rootView;
    }

    private View.OnClickListener onBluetoothClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doBleChecks(true);
        }
    };


    /**
     * Switches to Wi-Fi first, then stores WIFI as the default only when the default radio button
     * is checked, and resets it to NONE otherwise.
     */
    private View.OnClickListener onwifiClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppModeController appModeController = MainApplication.getMainApplication().getAppModeController();

            appModeController.goToWifiMode();

            if (isDefaultSelected()) {
                appModeController.setDefaultConnectionType(AppModeController.ConnectionType.WIFI);
            } else {
                appModeController.setDefaultConnectionType(AppModeController.ConnectionType.NONE);
            }
            dismiss();
        }
    };

    /**
     * Each failed check returns without opening the device picker. With promptFixes false nothing
     * is prompted, so a declined enable request or a refused permission just leaves this dialog
     * open.
     */
    private void doBleChecks(boolean promptFixes) {
        if (!ChecksKt.isBluetoothEnabled()) {
            if (promptFixes) {
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                        REQUEST_BLUETOOTH);
            }
            return;
        }

        String[] missingPermissions = ChecksKt.getMissingPermissions(getActivity());

        if (missingPermissions.length > 0) {
            if (promptFixes && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //noinspection NewApi -- SDK version is checked above
                requestPermissions(missingPermissions, REQUEST_PERMISSIONS);
            }
            return;
        }

        final AppModeController appModeController =
                MainApplication.getMainApplication().getAppModeController();
        // Once both checks pass, the default type is stored, this dialog closes and the device
        // picker opens.
        if (isDefaultSelected()) {
            appModeController.setDefaultConnectionType(AppModeController.ConnectionType.BLUETOOTH);
        } else {
            appModeController.setDefaultConnectionType(AppModeController.ConnectionType.NONE);
        }
        dismiss();

        final DialogFragment newFragment = SelectDeviceFragment.getBluetoothSelectFragment(getActivity(), mloadDefaultDevice);
        newFragment.show(getFragmentManager(), "connection_dialog");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Ignores other request codes and a detached fragment, because the handlers below need
        // getActivity().
        if (requestCode != REQUEST_PERMISSIONS || getActivity() == null) {
            return;
        }
        // PermissionUtil picks which of the three callbacks runs, based on ACCESS_FINE_LOCATION
        // and the grant results.
        PermissionUtil.onRequestPermissionsResult(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION, grantResults, new PermissionUtil.PermissionAskListener() {
                    @Override
                    public void onPermissionPreviouslyDenied() {
                        final android.app.AlertDialog dialog =
                                new android.app.AlertDialog.Builder(getActivity()).create();
                        dialog.setMessage(m_languageParser.textForId("11549"));
                        dialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE,
                                m_languageParser.textForId("11553"),
                                (dialog1, which) -> dialog1.dismiss());
                        dialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE,
                                m_languageParser.textForId("11554"),
                                (dialog1, which) -> doBleChecks(true));
                        dialog.setCancelable(false);
                        dialog.show();
                    }

                    @Override
                    public void onPermissionDisabled() {
                        final android.app.AlertDialog dialog =
                                new android.app.AlertDialog.Builder(getActivity()).create();
                        dialog.setMessage(m_languageParser.textForId("11551"));
                        dialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE,
                                m_languageParser.textForId("819"),
                                (dialog1, which) -> dialog1.dismiss());
                        dialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE,
                                m_languageParser.textForId("818"),
                                (dialog1, which) -> {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.parse("package:" + getActivity().getPackageName()));
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                });
                        dialog.setCancelable(false);
                        dialog.show();
                    }

                    @Override
                    public void onPermissionGranted() {
                        doBleChecks(false);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs the checks again whatever the result code; if the request was declined, the check
        // just fails again without a prompt.
        if (requestCode == REQUEST_BLUETOOTH) {
            doBleChecks(false);
        }
    }

    /**
     * True only when the default radio button is checked; with nothing checked the group returns
     * -1, which counts as not default.
     */
    private boolean isDefaultSelected() {
        int selectedId = m_defaultRadioGroup.getCheckedRadioButtonId();
        return selectedId == R.id.radio_default;
    }
}
