/*
 * Drives the home screen of the service tool. It shows the connection state, the device name,
 * image and status, the phone's battery level, a content-update notice and one tab per selectable
 * device. It also offers buttons that switch screens or set the device clock. onStart registers
 * this fragment with the application's controllers and then calls its own callbacks once to paint
 * the current state; onStop removes the same registrations. Most controller callbacks post their
 * view changes to the UI thread through the activity and skip that work while getActivity() is
 * null. The fields m_stateOfConnection, systemDateTime and m_helpDialog carry state between
 * callbacks, clicks and dialogs.
 */
package nl.peldevel.servicetoolapp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.peldevel.servicetoolapp.MainActivity;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.content.UpdatedContentListener;
import nl.peldevel.servicetoolapp.business.controller.BatteryStatusListener;
import nl.peldevel.servicetoolapp.business.controller.CommandListener;
import nl.peldevel.servicetoolapp.business.controller.CommandManager;
import nl.peldevel.servicetoolapp.business.controller.ConnectionStatusListener;
import nl.peldevel.servicetoolapp.business.controller.Controller;
import nl.peldevel.servicetoolapp.business.controller.DeviceStateListener;
import nl.peldevel.servicetoolapp.business.controller.TimeOutListener;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeController;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeListener;
import nl.peldevel.servicetoolapp.business.controller.device.DeviceSelectedListener;
import nl.peldevel.servicetoolapp.business.controller.device.SelectableDevicesListener;
import nl.peldevel.servicetoolapp.business.controller.invalidgateway.InvalidGatewayController;
import nl.peldevel.servicetoolapp.business.controller.invalidgateway.InvalidGatewayListener;
import nl.peldevel.servicetoolapp.business.controller.odboutofdate.ObdOutOfDateController;
import nl.peldevel.servicetoolapp.business.controller.odboutofdate.ObdOutOfDateListener;
import nl.peldevel.servicetoolapp.data.BatteryStatus;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.DeviceStateData;
import nl.peldevel.servicetoolapp.data.DiscoveryDevice;
import nl.peldevel.servicetoolapp.data.SystemDateTime;
import nl.peldevel.servicetoolapp.protocol.stltask.SendCommandStlTask;
import nl.peldevel.servicetoolapp.ui.content.ContentActivity;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.configuration.DeviceInformationListener;
import nl.peldevel.servicetoolapp.util.configuration.data.DeviceInformation;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp_android.R;

/**
 * One instance acts as the listener for every controller the screen depends on, and also as the
 * click and tab listener for its own views. All of these paths write to the same view fields that
 * onCreateView binds.
 */
public class HomeFragment extends ViewFragment
        implements ConnectionStatusListener, DeviceInformationListener, DeviceStateListener,
        View.OnClickListener, UpdatedContentListener, BatteryStatusListener, AppModeListener,
        InvalidGatewayListener, ObdOutOfDateListener, SelectableDevicesListener, DeviceSelectedListener,
        TabLayout.OnTabSelectedListener, CommandListener, SendCommandStlTask.SendCommandResult, TimeOutListener{

    /**
     * Set from getActivity() in onStart and used there only to set the window title.
     */
    private Activity m_activity;

    /**
     * Null until connectionHasFailed first runs. The connection help button reads it to choose its
     * message, and only connectionHasFailed makes that button visible, after this field has been
     * set.
     */
    private ConnectionState.StateOfConnection m_stateOfConnection;

    private BrandingParser m_brandingParser;
    private LanguageParser m_languageParser;

    private View m_colorBar;
    private RelativeLayout m_topSection;
    private TextView m_deviceNameText;
    private ImageView m_connectionIcon;
    private TextView m_connectionText;
    private ImageView m_deviceImage;
    private TextView m_statusText;
    private TextView m_subStatusText;
    private Button m_statusHelpButton;
    private Button m_dataButton;
    private Button m_documentationButton;
    private Button m_systemDateTimeButton;
    private TextView m_updatesText;
    private ImageView m_updatesView;
    private ProgressBar m_connectionInProgressIndicator;
    private Button m_connectionHelpButton;

    /**
     * Holds the most recent dialog created by the connection help button, the status help button
     * or showAlertDialog. The OK handlers of the connection help and showAlertDialog dialogs hide
     * whatever dialog this field refers to at the moment OK is pressed.
     */
    private AlertDialog m_helpDialog;

    private ImageView m_batteryImage;
    private ImageView m_batteryChargeImage;
    private TextView m_batteryChargeText;

    /**
     * Holds one tab per selectable device and is rebuilt in newSelectableDevices. Each tab's tag
     * is its DiscoveryDevice and its custom view is inflated from custom_tab. drawDeviceStateTabs
     * and the tab callbacks rely on both.
     */
    private TabLayout m_deviceSelection;
    /**
     * Refreshed from the command manager by checkButtonsEnabled and newCommand. The date/time
     * button is visible only while this is non-null, and setSystemDateTime reads its command key
     * when the user confirms.
     */
    private SystemDateTime systemDateTime;

    public void onAttach(MainActivity p_activity) {

        super.onAttach(p_activity);
    }

    @Override
    public void onCreate(Bundle p_savedInstanceState) {
        super.onCreate(p_savedInstanceState);
        // Keeps this fragment instance across configuration changes so its fields survive.
        // onCreateView still runs again and rebinds every view field to the new layout.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater p_inflater, ViewGroup p_container, Bundle p_savedInstanceState) {
        View l_view;

        // Both parsers come from the application object. Nearly every method below uses them to
        // translate text IDs or read brand colors.
        m_languageParser = MainApplication.getMainApplication().getLanguageParser();
        m_brandingParser = MainApplication.getMainApplication().getBrandingParser();

        l_view = p_inflater.inflate(R.layout.fragment_home, p_container, false);

        m_colorBar = l_view.findViewById(R.id.colorBar);
        m_topSection = (RelativeLayout) l_view.findViewById(R.id.topSection);
        m_deviceNameText = (TextView) l_view.findViewById(R.id.deviceNameView);
        m_connectionText = (TextView) l_view.findViewById(R.id.connectedView);
        m_connectionIcon = (ImageView) l_view.findViewById(R.id.connectedIcon);
        m_deviceImage = (ImageView) l_view.findViewById(R.id.deviceImageView);
        m_statusText = (TextView) l_view.findViewById(R.id.statusView);
        m_subStatusText = (TextView) l_view.findViewById(R.id.subStatusView);
        m_statusHelpButton = (Button) l_view.findViewById(R.id.statusHelpButton);
        m_dataButton = (Button) l_view.findViewById(R.id.dataButton);
        m_documentationButton = (Button) l_view.findViewById(R.id.documentationButton);
        m_systemDateTimeButton = (Button) l_view.findViewById(R.id.systemDateTimeButton);
        m_connectionInProgressIndicator = (ProgressBar) l_view.findViewById(R.id.connectionInProgressIndicator);
        m_connectionHelpButton = (Button) l_view.findViewById(R.id.connectionHelpButton);
        m_updatesView = (ImageView) l_view.findViewById(R.id.updatesInfoImage);
        m_updatesText = (TextView) l_view.findViewById(R.id.updatesText);

        m_batteryImage = (ImageView) l_view.findViewById(R.id.batteryImage);
        m_batteryChargeImage = (ImageView) l_view.findViewById(R.id.batteryChargeImage);
        m_batteryChargeText = (TextView) l_view.findViewById(R.id.batteryText);

        m_deviceSelection = (TabLayout) l_view.findViewById(R.id.tabs);
        // The tabs stay hidden until newSelectableDevices fills them. Because the selection
        // indicator is fully transparent, the selected tab is marked only by the text color that
        // onTabSelected sets.
        m_deviceSelection.setVisibility(View.INVISIBLE);
        m_deviceSelection.setTabGravity(TabLayout.GRAVITY_CENTER);
        m_deviceSelection.setTabMode(TabLayout.MODE_SCROLLABLE);
        m_deviceSelection.setSelectedTabIndicatorColor(Color.argb(0, 0, 0, 0));
        m_deviceSelection.setOnTabSelectedListener(this);

        // Button labels are looked up by text ID in the language parser rather than taken from
        // string resources.
        m_dataButton.setText(m_languageParser.textForId("5012"));
        m_dataButton.setOnClickListener(this);

        m_documentationButton.setText(m_languageParser.textForId("1996"));
        m_documentationButton.setOnClickListener(this);

        m_connectionHelpButton.setOnClickListener(this);

        m_systemDateTimeButton.setText(m_languageParser.textForId("5067"));
        m_systemDateTimeButton.setOnClickListener(this);

        // Runs once with the fresh views so the buttons match the current screens and commands.
        // connectionHasSucceeded runs it again when a connection comes up.
        checkButtonsEnabled();

        m_updatesText.setText(m_languageParser.textForId("5021"));
        m_connectionIcon.setVisibility(View.INVISIBLE);

        // The battery and update views start hidden. newBatteryStatus and the
        // UpdatedContentListener methods show them once there is something to report.
        m_batteryImage.setVisibility(View.INVISIBLE);
        m_batteryChargeImage.setVisibility(View.INVISIBLE);
        m_batteryChargeText.setVisibility(View.INVISIBLE);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so each
        // branding color read here must be a valid color string.
        m_batteryChargeText.setTextColor(Color.parseColor(m_brandingParser.getColorString("titles")));

        m_updatesText.setVisibility(View.INVISIBLE);
        m_updatesText.setOnClickListener(this);
        m_updatesText.setTextColor(Color.parseColor(m_brandingParser.getColorString("titles")));
        m_updatesView.setVisibility(View.INVISIBLE);
        m_updatesView.setOnClickListener(this);

        // Branding sets the whole scheme: the secondary color for the thin bar, the primary color
        // for the top section, and the titles color for all header text.
        m_colorBar.setBackgroundColor(Color.parseColor(m_brandingParser.getColorString("secondary")));
        m_topSection.setBackgroundColor(Color.parseColor(m_brandingParser.getColorString("primary")));
        int l_color = Color.parseColor(m_brandingParser.getColorString("titles"));
        m_deviceNameText.setTextColor(l_color);
        m_statusText.setTextColor(l_color);
        m_subStatusText.setTextColor(l_color);
        m_connectionText.setTextColor(l_color);

        return l_view;
    }

    public void onStart() {

        super.onStart();

        // Returns before any registration if the fragment is not attached. onStop runs its
        // removals whether or not this early return was taken.
        if (!isAdded()) {

            return;
        }

        Controller l_controller;
        InvalidGatewayController l_invalidGatewayController;
        ObdOutOfDateController l_obdOutOfDateController;

        m_activity = getActivity();

        l_invalidGatewayController = MainApplication.getMainApplication().getInvalidGatewayController();
        l_obdOutOfDateController = MainApplication.getMainApplication().getObdOutOfDateController();

        l_controller = MainApplication.getMainApplication().getController();
        // The listeners are registered before the state is read further down. A change that lands
        // between registration and those reads still reaches a callback instead of being missed.
        l_controller.setConnectionStatusListener(this);
        MainApplication.getMainApplication().getController().addTimeOutListener(this);
        l_controller.setNewDeviceStateListener(this);
        l_controller.sendConnectionUpdate();
        l_controller.setCommandListener(this);

        MainApplication.getMainApplication().getConfigurationProvider().setNewDeviceInformationListener(this);
        MainApplication.getMainApplication().getContentManager().setUpdatedContentListener(this);
        MainApplication.getMainApplication().getController().setBatteryStatusListener(this);
        MainApplication.getMainApplication().getAppModeController().setAppModeListener(this);
        MainApplication.getMainApplication().getSelectedDeviceController().setSelectableDevicesListener(this);
        MainApplication.getMainApplication().getSelectedDeviceController().setDeviceSelectedListener(this);
        l_invalidGatewayController.setInvalidGatewayListener(this);
        l_obdOutOfDateController.setObdOutOfDateListener(this);

        ((MainActivity) m_activity).setTitle(getResources().getString(nl.peldevel.ble.R.string.app_name));

        // Calls each callback directly once so the device information, state, battery, tabs and
        // selection show at once, instead of staying blank until something changes.
        newDeviceInformation();
        newDeviceState();
        newBatteryStatus();
        newSelectableDevices();
        newDeviceSelected(MainApplication.getMainApplication().getSelectedDeviceController().getSelectedDevice());

        // The alert appears at most once per detection. invalidGatewayDetected marks it as shown,
        // so a later onStart skips it while hasGatewayInvalidBeenShown stays true.
        if ((l_invalidGatewayController.isGatewayInvalid()) && (!l_invalidGatewayController.hasGatewayInvalidBeenShown())) {

            invalidGatewayDetected();
        }

        // Works like the gateway check above: obdConfigurationIsOutOfDate marks the notice as
        // shown, so returning to this screen does not repeat it.
        if ((l_obdOutOfDateController.isObdConfigurationOutOfDate()) && (!l_obdOutOfDateController.hasObdOutOfDateBeenShown())) {

            obdConfigurationIsOutOfDate();
        }

        // Applied after the refreshes above, so in offline mode the offline text and hidden
        // controls are posted after the runnables those refreshes queued.
        newApplicationMode(MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode());

        MainApplication.getMainApplication().getContentManager().informUpdates();
    }

    public void onStop() {

        // Mirrors onStart one for one: each of the twelve registrations made there has its removal
        // here, done before super.onStop. A listener added in onStart must also be removed here.
        MainApplication.getMainApplication().getController().removeConnectionStatusListener(this);
        MainApplication.getMainApplication().getController().removeTimeOutListener(this);
        MainApplication.getMainApplication().getController().removeNewDeviceStateListener(this);
        MainApplication.getMainApplication().getController().removeCommandListener(this);
        MainApplication.getMainApplication().getConfigurationProvider().removeNewDeviceInformationListener(this);
        MainApplication.getMainApplication().getContentManager().removeUpdatedContentListener(this);
        MainApplication.getMainApplication().getController().removeBatteryStatusListener(this);
        MainApplication.getMainApplication().getAppModeController().removeAppModeListener(this);
        MainApplication.getMainApplication().getInvalidGatewayController().removeInvalidGatewayListener(this);
        MainApplication.getMainApplication().getSelectedDeviceController().removeSelectableDevicesListener(this);
        MainApplication.getMainApplication().getSelectedDeviceController().removeDeviceSelectedListener(this);
        MainApplication.getMainApplication().getObdOutOfDateController().removeObdOutOfDateListener(this);

        super.onStop();
    }

    @Override
    public void connectionHasSucceeded() {

        Activity l_activity = getActivity();

        if (l_activity != null) {

            l_activity.runOnUiThread(new Runnable() {

                public void run() {

                    m_connectionText.setText("");
                    m_connectionText.setVisibility(View.INVISIBLE);
                    m_connectionHelpButton.setVisibility(View.INVISIBLE);
                    m_connectionInProgressIndicator.setVisibility(View.INVISIBLE);
                    m_connectionIcon.setVisibility(View.VISIBLE);

                    // The device information is reloaded after connecting because
                    // connectionHasFailed clears the name and image whenever the controller is not
                    // connected.
                    newDeviceInformation();

                    // checkButtonsEnabled posts one more runnable, so the button states settle
                    // just after this runnable finishes.
                    checkButtonsEnabled();
                }
            });
        }
    }

    @Override
    public void connectionHasFailed(final ConnectionState p_connectionState) {

        // A null state is ignored and the screen stays as it was.
        if (p_connectionState == null) {

            return;
        }

        // Stored on the calling thread before the UI work is posted. The connection help button
        // therefore reads the latest state even if this runnable has not run yet.
        m_stateOfConnection = p_connectionState.currentState();

        Activity l_activity = getActivity();

        if (l_activity != null) {

            l_activity.runOnUiThread(new Runnable() {

                public void run() {

                    // A failure hides the device tabs and status lines and shows the help button
                    // and spinner. The mode-dependent case below may hide the help button and
                    // spinner again.
                    m_deviceSelection.setVisibility(View.INVISIBLE);

                    m_statusText.setText("");
                    m_subStatusText.setText("");
                    m_statusHelpButton.setVisibility(View.GONE);
                    m_connectionHelpButton.setVisibility(View.VISIBLE);
                    m_connectionInProgressIndicator.setVisibility(View.VISIBLE);
                    m_connectionIcon.setVisibility(View.INVISIBLE);

                    String l_connectionText = "";

                    // States other than the three listed leave l_connectionText empty, although
                    // the demo suffix below is still appended.
                    switch (m_stateOfConnection) {

                        case NO_VIEW_MODEL:
                            l_connectionText = m_languageParser.textForId("1977");
                            break;

                        // Without a gateway the message depends on the application mode. Wi-Fi and
                        // Bluetooth each get their own text. Suspended mode gets a third text and
                        // hides the help button and spinner. Any other mode leaves the text empty.
                        case NO_GATEWAY:
                            if (MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode().equals(AppModeController.ApplicationMode.WIFI_MODE)) {

                                l_connectionText = m_languageParser.textForId("11538");
                            } else if (MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode().equals(AppModeController.ApplicationMode.BLUETOOTH_MODE)) {

                                l_connectionText = m_languageParser.textForId("11537");
                            } else if (MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode().equals(AppModeController.ApplicationMode.SUSPENDED_MODE)) {

                                l_connectionText = m_languageParser.textForId("1986");

                                m_connectionHelpButton.setVisibility(View.INVISIBLE);
                                m_connectionInProgressIndicator.setVisibility(View.INVISIBLE);
                            }
                            break;

                        case NO_DEVICE:
                            l_connectionText = m_languageParser.textForId("1977");
                            break;
                    }

                    // In demo mode the translated demo label is appended in brackets; for example,
                    // text "A" and label "B" give "A (B)".
                    if (MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode().equals(AppModeController.ApplicationMode.DEMO_MODE)) {

                        l_connectionText = String.format("%s (%s)", l_connectionText, m_languageParser.textForId("1985"));
                    }

                    m_connectionText.setText(l_connectionText);
                    m_connectionText.setVisibility(View.VISIBLE);

                    // Reads the controller's current state again rather than using
                    // p_connectionState. The device name and image are cleared only when that
                    // state is not CONNECTED; setImageResource(0) removes the image.
                    if (!MainApplication.getMainApplication().getController().getCurrentConnectionState().currentState().equals(ConnectionState.StateOfConnection.CONNECTED)) {

                        m_deviceNameText.setText("");
                        m_deviceImage.setImageResource(0);
                    }

                    checkButtonsEnabled();
                }
            });
        }
    }

    /**
     * Reads the configured device information and works out the image path on the calling thread,
     * then posts the name and image updates. onStart and connectionHasSucceeded also call it
     * directly.
     */
    @Override
    public void newDeviceInformation() {

        // Without device information, nothing on screen changes.
        final DeviceInformation l_deviceInformation = MainApplication.getMainApplication().getConfigurationProvider().getDeviceInformation();

        if (l_deviceInformation == null) {

            return;
        }

        nl.peldevel.servicetoolapp.util.storage.data.Package l_pack = null;
        String l_deviceImageLocation = null;

        // The package is looked up only when the identifier, dF and dU are all present. Otherwise
        // no image path is built and the current image stays.
        if ((l_deviceInformation.getDeviceIdentifier() != null) && (l_deviceInformation.getdF() != null) && (l_deviceInformation.getdU() != null)) {

            l_pack = MainApplication.getMainApplication().getContentManager().getPackage(l_deviceInformation.getDeviceIdentifier(), l_deviceInformation.getdF(), l_deviceInformation.getdU());
        }

        if (l_pack != null) {

            // The image path is the package's local URL, a dot, then the image name; for example,
            // URL "pkg/a" and name "img" give "pkg/a.img".
            l_deviceImageLocation = l_pack.getLocalUrl() + String.format(".%s", l_deviceInformation.getDeviceImageName());
        }

        // Copied into a final local so the runnable below can capture it.
        final String l_image = l_deviceImageLocation;

        Activity l_activity = getActivity();

        if (l_activity != null) {

            l_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    String l_deviceName;

                    // Names flagged as in-language are text IDs and get translated; all others are
                    // shown exactly as stored.
                    if (l_deviceInformation.isDeviceNameInLanguage()) {

                        l_deviceName = m_languageParser.textForId(l_deviceInformation.getDeviceName());
                    } else {

                        l_deviceName = l_deviceInformation.getDeviceName();
                    }

                    if (MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode().equals(AppModeController.ApplicationMode.DEMO_MODE)) {

                        l_deviceName = String.format("%s (%s)", l_deviceName, m_languageParser.textForId("1985"));
                    }

                    // The header is written when it is empty, or when the new name differs from
                    // the fallback text that tabs use for unnamed devices. A real name already on
                    // screen is therefore not overwritten by that fallback.
                    if (m_deviceNameText.getText().equals("") || (!l_deviceName.equals(m_languageParser.textForId("1638")))) {

                        m_deviceNameText.setText(l_deviceName);
                    }

                    if (l_image != null) {

                        // The image is loaded through the asset provider. When l_image is null
                        // this block is skipped and the previous image stays.
                        m_deviceImage.setImageDrawable(new AssetDrawables(MainApplication.getMainApplication().getAssetProvider())
                                .drawableFromAsset(HomeFragment.this.getActivity(), l_image));
                    }
                }
            });
        }
    }

    public void onClick(View v) {

        // The connection help message is chosen from the last failure state. States not listed in
        // the switch give an empty message.
        if (v == m_connectionHelpButton) {

            // Guarded because AlertDialog.Builder needs the activity this fragment is attached to.
            if (!isAdded()) {

                return;
            }

            AlertDialog.Builder l_builder = new AlertDialog.Builder(getActivity());

            String l_alertMessage = "";

            switch (m_stateOfConnection) {

                case NO_VIEW_MODEL:
                    l_alertMessage = m_languageParser.textForId("1978");
                    break;
                case NO_GATEWAY:
                    l_alertMessage = m_languageParser.textForId("1976");
                    break;
                case NO_DEVICE:
                    l_alertMessage = m_languageParser.textForId("1978");
                    break;
            }

            l_builder.setMessage(l_alertMessage);

            l_builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {

                    // Hides whichever dialog m_helpDialog holds when OK is pressed, which is this
                    // one unless another dialog has replaced it since.
                    if ((m_helpDialog != null) && (m_helpDialog.isShowing())) {

                        m_helpDialog.hide();
                    }
                }
            });

            m_helpDialog = l_builder.create();
            m_helpDialog.show();

        } else if ((v == m_updatesText) || (v == m_updatesView)) {

            // Tapping either the updates text or its icon opens ContentActivity.
            Intent l_contentActivity = new Intent(getActivity(), ContentActivity.class);
            startActivity(l_contentActivity);

        } else if (v == m_dataButton) {

            // Asks MainActivity to switch screens by translated title. The data title uses the
            // same text ID as the hasScreen check that enables this button in checkButtonsEnabled.
            if (getActivity() instanceof MainActivity) {

                ((MainActivity) getActivity()).selectScreen(m_languageParser.textForId("1961"));
            }
        } else if (v == m_documentationButton) {

            if (getActivity() instanceof MainActivity) {

                ((MainActivity) getActivity()).selectScreen(m_languageParser.textForId("1973"));
            }
        } else if (v == m_systemDateTimeButton) {

            // Only reachable while systemDateTime is non-null, because the button is hidden with
            // GONE otherwise.
            setSystemDateTime();
        }
    }

    @Override
    public void newDeviceState() {

        // The returned state is dereferenced without a null check, so getCurrentDeviceState must
        // return an object. Only its device id decides the branch below.
        final DeviceStateData l_data = MainApplication.getMainApplication().getController().getCurrentDeviceState();

        Activity l_activity = getActivity();
        final DiscoveryDevice l_selectedDevice = MainApplication.getMainApplication().getSelectedDeviceController().getSelectedDevice();

        if (l_activity != null) {

            // There are three cases. No device id clears the status lines. The selected device's
            // id redraws both the lines and the tab icons. Any other device id updates only that
            // device's tab icon, so its error still shows on its tab.
            if (l_data.getDeviceId() == null) {

                clearDeviceStateLabels(l_activity);
            } else if ((l_selectedDevice != null) && l_data.getDeviceId().equals(l_selectedDevice.getDeviceId())) {

                drawDeviceStateLabels(l_data, l_activity);

                drawDeviceStateTabs(l_data, l_activity);
            } else {

                drawDeviceStateTabs(l_data, l_activity);
            }
        }
    }

    /**
     * Posts a reset of both status lines to empty text and normal background, and hides the help
     * button.
     */
    private void clearDeviceStateLabels(Activity p_activity) {

        p_activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                m_statusText.setText("");
                m_subStatusText.setText("");
                m_statusText.setBackgroundResource(R.drawable.status_normal);
                m_subStatusText.setBackgroundResource(R.drawable.status_normal);
                m_statusHelpButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fills the status lines for the selected device. The main line is the translated state with
     * the raw error appended in brackets; for example, state text "S" and error 7 give "S (7)".
     * The sub line is shown only when there is a substate. The error state picks the background of
     * both lines and decides whether the help button appears.
     */
    private void drawDeviceStateLabels(final DeviceStateData data, Activity p_activity) {

        p_activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                String l_stateDescription;

                if (data.getDeviceId() == null) {

                    m_statusText.setText("");
                    m_subStatusText.setText("");
                    m_statusText.setBackgroundResource(R.drawable.status_normal);
                    m_subStatusText.setBackgroundResource(R.drawable.status_normal);
                    m_statusHelpButton.setVisibility(View.GONE);

                    return;
                }

                if ((data.getDeviceState() != null) && (data.getDeviceState().getDeviceState() != null)) {

                    l_stateDescription = data.getDeviceState().getDeviceState().translateValue(m_languageParser);

                    if (data.getDeviceState().getDeviceError() != null) {

                        l_stateDescription += " (" + data.getDeviceState().getDeviceError() + ")";
                    }

                    m_statusText.setText(l_stateDescription);
                } else {

                    m_statusText.setText("");
                }

                if (data.getDeviceSubState() != null) {

                    m_subStatusText.setVisibility(View.VISIBLE);
                    m_subStatusText.setText(data.getDeviceSubState().translateValue(m_languageParser));
                } else {

                    m_subStatusText.setVisibility(View.GONE);
                    m_subStatusText.setText("");
                }

                // With no error state, both lines use the normal background and the help button is
                // hidden. The return skips the error handling below.
                if (data.getDeviceErrorState() == null) {

                    m_statusText.setBackgroundResource(R.drawable.status_normal);
                    m_subStatusText.setBackgroundResource(R.drawable.status_normal);
                    m_statusHelpButton.setVisibility(View.GONE);

                    return;
                }

                // Warning, block and lock each get their own background, and NONE returns to
                // normal. Any other value keeps whatever background the lines already had.
                if (data.getDeviceErrorState().equals(DeviceStateData.DeviceState.BOILERSTATE_WARNING)) {

                    m_statusText.setBackgroundResource(R.drawable.status_warning);
                    m_subStatusText.setBackgroundResource(R.drawable.status_warning);
                } else if (data.getDeviceErrorState().equals(DeviceStateData.DeviceState.BOILERSTATE_BLOCK)) {

                    m_statusText.setBackgroundResource(R.drawable.status_block);
                    m_subStatusText.setBackgroundResource(R.drawable.status_block);
                } else if (data.getDeviceErrorState().equals(DeviceStateData.DeviceState.BOILERSTATE_LOCK)) {

                    m_statusText.setBackgroundResource(R.drawable.status_error);
                    m_subStatusText.setBackgroundResource(R.drawable.status_error);
                } else if (data.getDeviceErrorState().equals(DeviceStateData.DeviceState.BOILERSTATE_NONE)) {

                    m_statusText.setBackgroundResource(R.drawable.status_normal);
                    m_subStatusText.setBackgroundResource(R.drawable.status_normal);
                }

                // The help button appears only when there is an error description and an error
                // state other than NONE. Its click listener is replaced on every redraw, so it
                // always captures the latest data.
                if ((data.getErrorDescription() != null) && (!data.getDeviceErrorState().equals(DeviceStateData.DeviceState.BOILERSTATE_NONE))) {

                    m_statusHelpButton.setVisibility(View.VISIBLE);
                    m_statusHelpButton.setOnClickListener(v -> {

                        AlertDialog.Builder l_builder = new AlertDialog.Builder(getActivity());
                        // The OBD text keys are the description plus "_short" for the title and
                        // "_long" for the message; "d1" gives "d1_short" and "d1_long". The title
                        // appends the device error in brackets, with empty brackets when there is
                        // no device state.
                        l_builder.setTitle(String.format("%s (%s)",
                                m_languageParser.obdTextForId(data.getErrorDescription() + "_short"),
                                (data.getDeviceState() != null) ? data.getDeviceState().getDeviceError() : ""));
                        l_builder.setMessage(m_languageParser.obdTextForId(data.getErrorDescription() + "_long"));

                        l_builder.setNeutralButton(android.R.string.ok, (dialog, id) -> dialog.dismiss());

                        m_helpDialog = l_builder.create();
                        m_helpDialog.show();
                    });
                } else {

                    m_statusHelpButton.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Marks errors on the tab strip so devices other than the selected one still show their state.
     * Only the tab tagged with the device whose id matches the state changes.
     */
    private void drawDeviceStateTabs(final DeviceStateData data, Activity p_activity) {

        p_activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                TabLayout.Tab l_tab;
                View l_customTabView;
                ImageView l_image;
                DiscoveryDevice l_discoveryDevice;

                for (int l_i = 0; l_i < m_deviceSelection.getTabCount(); l_i++) {

                    l_tab = m_deviceSelection.getTabAt(l_i);
                    l_discoveryDevice = (DiscoveryDevice) l_tab.getTag();

                    // A tab is touched only when an error state exists and its tagged device has
                    // the same id. With a null error state the icon keeps its previous look.
                    if ((data.getDeviceErrorState() != null) && (l_discoveryDevice != null) && (l_discoveryDevice.getDeviceId() != null) && (l_discoveryDevice.getDeviceId().equals(data.getDeviceId()))) {

                        l_customTabView = l_tab.getCustomView();
                        // Relies on the custom view and its tabIcon, which newSelectableDevices
                        // sets for every tab it creates.
                        l_image = (ImageView) l_customTabView.findViewById(R.id.tabIcon);

                        // Warning, block and lock each set their own RGB tint on the icon and make
                        // it visible, and NONE hides it. Any other value leaves the icon as it is.
                        if (data.getDeviceErrorState().equals(DeviceStateData.DeviceState.BOILERSTATE_WARNING)) {

                            l_image.setColorFilter(Color.rgb(255, 235, 59));
                            l_image.setVisibility(View.VISIBLE);
                        } else if (data.getDeviceErrorState().equals(DeviceStateData.DeviceState.BOILERSTATE_BLOCK)) {

                            l_image.setColorFilter(Color.rgb(255, 127, 0));
                            l_image.setVisibility(View.VISIBLE);
                        } else if (data.getDeviceErrorState().equals(DeviceStateData.DeviceState.BOILERSTATE_LOCK)) {

                            l_image.setColorFilter(Color.rgb(255, 0, 0));
                            l_image.setVisibility(View.VISIBLE);
                        } else if (data.getDeviceErrorState().equals(DeviceStateData.DeviceState.BOILERSTATE_NONE)) {

                            l_image.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Posts a redraw of the battery views from the controller's current battery status. onStart
     * calls it directly as well.
     */
    @Override
    public void newBatteryStatus() {

        Activity l_activity = getActivity();

        if (l_activity != null) {

            l_activity.runOnUiThread(new Runnable() {

                public void run() {

                    Controller l_controller;
                    BatteryStatus l_batteryStatus;
                    int l_chargeLevel;
                    ViewGroup.LayoutParams l_layoutParams;

                    // Checked again inside the runnable because the fragment can detach between
                    // posting and running, and the density lookup below needs the activity.
                    if (getActivity() == null) {

                        return;
                    }

                    l_controller = MainApplication.getMainApplication().getController();

                    if (l_controller == null) {

                        m_batteryImage.setVisibility(View.INVISIBLE);
                        m_batteryChargeImage.setVisibility(View.INVISIBLE);
                        m_batteryChargeText.setVisibility(View.INVISIBLE);
                    } else {

                        // A null battery level hides all three battery views, just as a missing
                        // controller does.
                        l_batteryStatus = l_controller.getCurrentBatteryStatus();

                        if (l_batteryStatus.getBatteryLevel() == null) {

                            m_batteryImage.setVisibility(View.INVISIBLE);
                            m_batteryChargeImage.setVisibility(View.INVISIBLE);
                            m_batteryChargeText.setVisibility(View.INVISIBLE);
                        } else {

                            m_batteryImage.setVisibility(View.VISIBLE);
                            m_batteryChargeImage.setVisibility(View.VISIBLE);
                            m_batteryChargeText.setVisibility(View.VISIBLE);

                            // While charging, the text is a translated label and the charging icon
                            // is shown. Otherwise the text is the percentage; level 57 gives
                            // "57%".
                            if (l_batteryStatus.isBatteryCharging()) {

                                m_batteryChargeText.setText(m_languageParser.textForId("1999"));
                                m_batteryImage.setImageResource(R.drawable.battery_charge);
                            } else {

                                m_batteryChargeText.setText(String.format("%d%%", l_batteryStatus.getBatteryLevel()));
                                m_batteryImage.setImageResource(R.drawable.battery);
                            }

                            // Width of the charge bar scales with the battery level
                            l_chargeLevel = (int) (MAX_BATT_SIZE / 100.0 * (double) l_batteryStatus.getBatteryLevel() * getActivity().getResources().getDisplayMetrics().density);

                            // The bar width uses the charge-level value computed just above. For
                            // example, level 50 at density 2.0 gives MAX_BATT_SIZE / 100 × 50 × 2,
                            // which is MAX_BATT_SIZE pixels. Level 25 at density 1.0 gives a
                            // quarter of MAX_BATT_SIZE. The int cast drops any fraction.
                            l_layoutParams = m_batteryChargeImage.getLayoutParams();
                            l_layoutParams.width = l_chargeLevel;
                            m_batteryChargeImage.setLayoutParams(l_layoutParams);

                            // Levels of 20 and below draw the red bar; 21 and above draw the green
                            // one.
                            if (l_batteryStatus.getBatteryLevel() <= 20) {

                                m_batteryChargeImage.setImageResource(R.drawable.battery_redbar);
                            } else {

                                m_batteryChargeImage.setImageResource(R.drawable.battery_greenbar);
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void invalidGatewayDetected() {

        // Marked as shown before the dialog is posted, so the check in onStart will not raise it a
        // second time.
        MainApplication.getMainApplication().getInvalidGatewayController().gatewayInvalidHasBeenShown();

        showAlertDialog("5040");
    }

    @Override
    public void obdConfigurationIsOutOfDate() {

        // Works like the gateway alert: marked as shown first so onStart does not repeat it.
        MainApplication.getMainApplication().getObdOutOfDateController().obdOutOfDateHasBeenShown();

        showAlertDialog("5044");
    }

    /**
     * Shows an OK dialog with the translated text for textId, falling back to the ID itself when
     * the parser returns null. The work is posted to the UI thread and skipped if the fragment is
     * no longer added when it runs.
     */
    private void showAlertDialog(final String textId) {

        Activity l_activity = getActivity();

        if (l_activity != null) {

            l_activity.runOnUiThread(new Runnable() {

                public void run() {

                    if (!isAdded()) {

                        return;
                    }

                    AlertDialog.Builder l_alertDialog = new AlertDialog.Builder(getActivity());

                    String l_message = m_languageParser.textForId(textId);
                    l_alertDialog.setMessage(l_message == null ? textId : l_message);

                    l_alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            if ((m_helpDialog != null) && (m_helpDialog.isShowing())) {

                                m_helpDialog.hide();
                            }
                        }
                    });

                    m_helpDialog = l_alertDialog.create();
                    m_helpDialog.show();
                }
            });
        }
    }

    @Override
    public void newApplicationMode(AppModeController.ApplicationMode applicationMode) {

        // Mode changes also come from other threads (SelectDeviceFragment switches on its own), so
        // the views are changed on the UI thread. Only OFFLINE_MODE changes anything here; other
        // modes leave the screen as it is.
        if (applicationMode.equals(AppModeController.ApplicationMode.OFFLINE_MODE) && (getActivity() != null)) {

            getActivity().runOnUiThread(() -> {
            m_deviceSelection.setVisibility(View.INVISIBLE);
            m_statusText.setText("");
            m_subStatusText.setText("");
            m_statusHelpButton.setVisibility(View.GONE);
            // Uses the same text ID as the suspended-mode case of connectionHasFailed, and hides
            // the help button and spinner in the same way.
            m_connectionText.setText(m_languageParser.textForId("1986"));
            m_connectionText.setVisibility(View.VISIBLE);
            m_connectionHelpButton.setVisibility(View.INVISIBLE);
            m_connectionInProgressIndicator.setVisibility(View.INVISIBLE);
            });
        }
    }

    /**
     * Shows the updates notice with a text ID different from updatedContentAvailable's.
     * noUpdatedContent hides the notice again, and tapping it opens ContentActivity.
     */
    @Override
    public void initialUpdatedNeeded() {

        Activity l_activity;

        l_activity = getActivity();

        if (l_activity != null) {

            l_activity.runOnUiThread(new Runnable() {

                public void run() {

                    m_updatesText.setText(m_languageParser.textForId("5031"));
                    m_updatesText.setVisibility(View.VISIBLE);
                    m_updatesView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void updatedContentAvailable() {

        Activity l_activity;

        l_activity = getActivity();

        if (l_activity != null) {

            l_activity.runOnUiThread(new Runnable() {

                public void run() {

                    m_updatesText.setText(m_languageParser.textForId("5021"));
                    m_updatesText.setVisibility(View.VISIBLE);
                    m_updatesView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void noUpdatedContent() {

        Activity l_activity;

        l_activity = getActivity();

        if (l_activity != null) {

            l_activity.runOnUiThread(new Runnable() {

                public void run() {

                    m_updatesText.setVisibility(View.INVISIBLE);
                    m_updatesView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Posts a refresh of the data, documentation and date/time buttons. It casts the host to
     * MainActivity, so the fragment must be hosted by that activity.
     */
    private void checkButtonsEnabled() {

        Activity l_activity = getActivity();

        if (l_activity != null) {

            l_activity.runOnUiThread(new Runnable() {
                public void run() {

                    String l_dataScreen = m_languageParser.textForId("1961");
                    // Enabled only when MainActivity has a screen with the translated data title,
                    // which is the same title onClick asks it to select.
                    m_dataButton.setEnabled(((MainActivity)getActivity()).hasScreen(l_dataScreen));

                    // The documentation button follows MainActivity's answer for the
                    // "device.manual" option.
                    m_documentationButton.setEnabled(((MainActivity)getActivity()).shouldShowDocumentationOption("device.manual"));

                    CommandManager commandManager = MainApplication.getMainApplication().getController().getCommandManager();
                    // Cached for setSystemDateTime. A null result hides the button with GONE, so
                    // it takes no layout space.
                    systemDateTime = commandManager.getSystemDateTime();
                    m_systemDateTimeButton.setVisibility(systemDateTime != null ? View.VISIBLE : View.GONE);

                }
            });
        }

    }

    @Override
    public void newSelectableDevices() {

        // The device list is read on the calling thread and captured by the runnable.
        final List<DiscoveryDevice> selectableDevices = MainApplication.getMainApplication().getSelectedDeviceController().getAvailableDevices();

        Activity l_activity = getActivity();

        if (l_activity != null) {

            l_activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    TabLayout.Tab l_tab;
                    RelativeLayout l_customTabView;
                    TextView l_text;

                    // Rebuilds every tab from scratch each time, and makes the strip visible even
                    // when the list is empty.
                    m_deviceSelection.removeAllTabs();
                    m_deviceSelection.setVisibility(View.VISIBLE);

                    DiscoveryDevice l_selectedDevice = MainApplication.getMainApplication().getSelectedDeviceController().getSelectedDevice();

                    for (DiscoveryDevice l_device : selectableDevices) {

                        l_tab = m_deviceSelection.newTab();
                        l_tab.setTag(l_device);

                        // Inflated without a parent. The tab keeps this view as its custom view,
                        // so other methods can find tabText and tabIcon in it later.
                        l_customTabView = (RelativeLayout) l_activity.getLayoutInflater().inflate(R.layout.custom_tab, null);
                        l_text = (TextView) l_customTabView.findViewById(R.id.tabText);

                        String l_deviceName;

                        // A null or empty device name uses the fallback text, the same text
                        // newDeviceInformation avoids writing over a name already shown.
                        if (l_device.getName() == null || l_device.getName().equals("")) {

                            l_deviceName = m_languageParser.textForId("1638");
                        } else {

                            l_deviceName = l_device.getName();
                        }

                        l_text.setText(l_deviceName);
                        l_text.setTextColor(Color.parseColor(m_brandingParser.getColorString("titles")));

                        l_tab.setCustomView(l_customTabView);
                        // TabLayout.addTab(Tab) selects the first tab added to an empty layout,
                        // which fires onTabSelected and passes the first device to
                        // setSelectedDevice. The loop then selects the tab equal to
                        // l_selectedDevice, read before the loop, so the earlier choice wins again
                        // if it is still listed.
                        m_deviceSelection.addTab(l_tab);

                        if (l_device.isDeviceEqual(l_selectedDevice)) {

                            l_tab.select();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void deviceSelected(int protocolNumber, DiscoveryDevice device) {

        // The protocol number is not used. The work is delegated to newDeviceSelected, which
        // onStart also calls with the current selection.
        newDeviceSelected(device);
    }

    private void newDeviceSelected(final DiscoveryDevice p_device) {

        // A null device is ignored.
        if (p_device == null) {

            return;
        }

        // Requests a device state update from the controller before the matching tab is selected.
        MainApplication.getMainApplication().getController().deviceStateUpdate();

        Activity l_activity = getActivity();

        if (l_activity != null) {

            l_activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    TabLayout.Tab l_tab;
                    DiscoveryDevice l_device;

                    for (int l_i = 0; l_i < m_deviceSelection.getTabCount(); l_i++) {

                        l_tab = m_deviceSelection.getTabAt(l_i);
                        l_device = (DiscoveryDevice) l_tab.getTag();

                        // Calling select() on a tab that is already selected fires only
                        // onTabReselected, which does nothing, so reselecting the current device
                        // does not call setSelectedDevice again.
                        if ((l_device != null) && (l_device.isDeviceEqual(p_device))) {

                            l_tab.select();
                        }
                    }
                }
            });
        }
    }

    /**
     * The selected tab's text takes the secondary color and unselected tabs return to the titles
     * color. Because the indicator is transparent, this text color is the only visible selection
     * marker.
     */
    public void onTabSelected(TabLayout.Tab p_tab) {

        View l_view = p_tab.getCustomView();

        if (l_view != null) {

            TextView l_text = (TextView) l_view.findViewById(R.id.tabText);
            l_text.setTextColor(Color.parseColor(m_brandingParser.getColorString("secondary")));
            l_text.setBackgroundResource(R.drawable.status_normal);
        }

        if (p_tab.getTag() != null) {

            // Passes the tagged device to the selected-device controller. A tab without a tag
            // changes only its look.
            MainApplication.getMainApplication().getSelectedDeviceController().setSelectedDevice((DiscoveryDevice) p_tab.getTag());
        }
    }

    public void onTabUnselected(TabLayout.Tab p_tab) {

        View l_view = p_tab.getCustomView();

        if (l_view != null) {

            TextView l_text = (TextView) l_view.findViewById(R.id.tabText);
            l_text.setTextColor(Color.parseColor(m_brandingParser.getColorString("titles")));
            l_text.setBackgroundResource(R.drawable.status_normal);
        }
    }

    public void onTabReselected(TabLayout.Tab p_tab) {
    }

    /**
     * Refreshes the cached date/time command whenever the command listener reports a new command.
     * The button can therefore appear after the home screen is already showing. The field is
     * written on the calling thread and only the visibility change is posted.
     */
    @Override
    public void newCommand() {
        CommandManager commandManager;

        commandManager = MainApplication.getMainApplication().getController().getCommandManager();
        systemDateTime = commandManager.getSystemDateTime();
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                m_systemDateTimeButton.setVisibility(systemDateTime != null ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void didProcessCommand() {

    }

    @Override
    public String getIcon() {

        return "menu_home";
    }

    public void setActivity(MainActivity p_activity) {

    }

    private void setSystemDateTime() {
        // The message starts empty and the handler below fills it on its first run.
        final AlertDialog boilerTimeDialog = new AlertDialog.Builder(getActivity())
                .setMessage("")
                .setPositiveButton(m_languageParser.textForId("5067"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface p_alertDialog, int p_i) {
                        // The time sent is taken when the set button is tapped, not when the
                        // dialog opened. It is paired with the command key of the cached
                        // systemDateTime, and the outcome comes back through this fragment's
                        // SendCommandResult methods.
                        long toTimeNow = System.currentTimeMillis();
                        nl.peldevel.servicetoolapp.util.data.SystemDateTime l_parameterObject = new nl.peldevel.servicetoolapp.util.data.SystemDateTime(systemDateTime.getCommandKey(), toTimeNow);
                        MainApplication.getMainApplication().getStlManager().sendCommand(l_parameterObject.getParameterObject(), HomeFragment.this);
                    }
                })
                .setNegativeButton(m_languageParser.textForId("819"), null)
                .create();

        boilerTimeDialog.show();

        // Refresh the shown time every second while the dialog is open
        final Handler handler = new Handler();
        // The runnable first runs right after show() and shows the phone's own clock as
        // day/month/year and 24-hour time in the default locale.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The showing check comes before the update, so the tick after dismissal still
                // writes once to the closed dialog and then stops reposting.
                if(boilerTimeDialog.isShowing())
                    handler.postDelayed(this, 1000);

                SimpleDateFormat mSDF = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                Date mDate = new Date(System.currentTimeMillis());

                boilerTimeDialog.setMessage(String.format("%s %s", m_languageParser.textForId("5068"), mSDF.format(mDate)));
            }
        });
    }

    /**
     * Communication errors and aborts from the set-time command show nothing on this screen.
     */
    @Override
    public void responseCommunicationError(String errorMessage) {
    }

    @Override
    public void responseAborted() {
    }

    /**
     * A result error from the set-time command shows a translated message whose translated button
     * only closes the dialog.
     */
    @Override
    public void responseResultError() {
        Activity l_activity;

        l_activity = getActivity();

        if (l_activity != null) {

            l_activity.runOnUiThread(new Runnable() {

                public void run() {

                    AlertDialog.Builder l_alertDialogBuilder = new AlertDialog.Builder(HomeFragment.this.getActivity())
                            .setMessage(m_languageParser.textForId("1972"))
                            .setPositiveButton(m_languageParser.textForId("818"), null);

                    AlertDialog l_alertDialog = l_alertDialogBuilder.create();
                    l_alertDialog.show();
                }
            });
        }
    }

    /**
     * After a Bluetooth time-out, the dialog's only button asks MainActivity to show the
     * connection fragment, passing true. This dialog is not stored in m_helpDialog.
     */
    @Override
    public void BLEConnectionTimedOut() {
        Activity activity = getActivity();
        if (activity != null){
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(m_languageParser.textForId("11546"))
                            .setMessage(m_languageParser.textForId("11547"))
                            .setNeutralButton(m_languageParser.textForId("818"), (dialog, which) -> {
                                ((MainActivity) getActivity()).showConnectionFragment(true);
                            })
                            .create()
                            .show();
                }
            });
        }
    }

    /**
     * Behaves like the Bluetooth time-out dialog but has no title and uses its own message.
     */
    @Override
    public void viewModelConnectionTimedOut() {
        Activity activity = getActivity();
        if (activity != null){
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(m_languageParser.textForId("5070"))
                            .setNeutralButton(m_languageParser.textForId("818"), (dialog, which) -> {
                                ((MainActivity) getActivity()).showConnectionFragment(true);
                            })
                            .create()
                            .show();
                }
            });
        }
    }

}
