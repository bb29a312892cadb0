/*
 * Shows a documentation subscreen that opens the connected device's manual PDF in an external
 * viewer. initializeManual reads the device information, finds the matching content package and
 * builds the PDF path. If the file exists and the fragment is visible, it launches a viewer
 * through a FileProvider URI and posts a screen switch. Otherwise it sets m_showText, and
 * onCreateView turns that flag into a not-found message. Between onStart and onStop the fragment
 * is registered with the app controllers, and its getters give the SubscreenFragment base class
 * the views it needs.
 */
package nl.peldevel.servicetoolapp.ui.documentation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;

import nl.peldevel.servicetoolapp.MainActivity;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.BatteryStatusListener;
import nl.peldevel.servicetoolapp.business.controller.ConnectionStatusListener;
import nl.peldevel.servicetoolapp.business.controller.DeviceStateListener;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeController;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeListener;
import nl.peldevel.servicetoolapp.business.controller.invalidgateway.InvalidGatewayListener;
import nl.peldevel.servicetoolapp.business.controller.odboutofdate.ObdOutOfDateListener;
import nl.peldevel.servicetoolapp.data.Subscreen;
import nl.peldevel.servicetoolapp.ui.subscreens.SubscreenFragment;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.configuration.data.DeviceInformation;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp_android.R;

/**
 * The controllers hold this fragment as their connection, device-state, battery and app-mode
 * listener only between onStart and onStop.
 */
public class DocumentationFragment extends SubscreenFragment implements Button.OnClickListener, ConnectionStatusListener,
        DeviceStateListener, BatteryStatusListener, AppModeListener, InvalidGatewayListener, ObdOutOfDateListener {

    protected String m_type;
    protected Subscreen m_subscreenModel;

    private MainActivity m_activity;

    private LanguageParser m_languageParser;
    private BrandingParser m_brandingParser;

    private RelativeLayout m_colorBar;
    private RelativeLayout m_topSection;

    private TextView m_statusText;
    private TextView m_subStatusText;
    private Button m_statusHelpButton;
    private TextView m_connectedDeviceText;
    private Button m_statusExpandButton;
    private ProgressBar m_connectionInProgressIndicator;
    private ImageView m_batteryImage;
    private ImageView m_batteryChargeImage;
    private TextView m_batteryChargeText;

    /**
     * Set to true by initializeManual when no manual can be shown and read once in onCreateView.
     * Nothing in this class sets it back to false, so once set it stays set for the retained
     * instance.
     */
    private boolean m_showText = false;

    /**
     * The value stored here is also what getOwnActivity hands to the base class, so it is null
     * until this is called.
     */
    public void setActivity(MainActivity activity) {
        m_activity = activity;
    }

    @Override
    public void setSubscreenModel(Subscreen p_subscreenModel) {
        m_subscreenModel = p_subscreenModel;
    }

    @Override
    public String getType() {
        return m_type;
    }

    @Override
    public void setType(String p_type) {
        m_type = p_type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make sure we keep our instance of the app-wide language parser.
        m_languageParser = MainApplication.getMainApplication().getLanguageParser();

        m_brandingParser = MainApplication.getMainApplication().getBrandingParser();

        // A retained fragment survives activity recreation, so onCreate, and the initializeManual
        // call in it, does not run again on a configuration change, and the fields keep their
        // values.
        setRetainInstance(true);

        // No view exists yet at this point, so isVisible() is false and this call can only set
        // m_showText. Whether the viewer opens from the later call made through onStart depends on
        // isVisible() at that time.
        initializeManual();
    }

    /**
     * Opens the manual PDF of the current device in an external viewer, or marks that a
     * "not found" text must be shown when no manual is available.
     */
    private void initializeManual() {
        // When there is no device information, the method does nothing, and m_showText keeps its
        // previous value, so no not-found text is flagged.
        DeviceInformation deviceInformation = MainApplication.getMainApplication().getConfigurationProvider().getDeviceInformation();
        if (deviceInformation != null) {
            String deviceIdentifier = deviceInformation.getDeviceIdentifier();
            String deviceFamily = deviceInformation.getdF();
            String deviceVariant = deviceInformation.getdU();

            // The package is looked up by device identifier, family and variant together. A null
            // result means no package is tracked for this exact combination.
            nl.peldevel.servicetoolapp.util.storage.data.Package trackedPackage = MainApplication.getMainApplication()
                    .getContentManager().getPackage(deviceIdentifier, deviceFamily, deviceVariant);

            if (trackedPackage != null) {
                String packagePath = trackedPackage.getLocalUrl();
                // The "device.manual" property holds the manual's file name, which is joined to
                // the package's local path.
                String manualName = (String) deviceInformation.getProperties().get("device.manual");
                // The dot is prefixed before the path is joined. For example, "/files/pkg/" with
                // "/manual.pdf" gives "/files/pkg/./manual.pdf".
                manualName = String.format(".%s", manualName);
                // A missing or empty package path or manual name counts as "no manual" and flags
                // the not-found text.
                if (packagePath != null && packagePath.length() != 0 && manualName != null && manualName.length() != 0) {
                    File pdf = new File(packagePath + manualName);
                    if (pdf.exists()) {
                        // When the file exists but the fragment is not visible, neither the viewer
                        // is started nor the flag set, so nothing changes until a later call.
                        if (isVisible()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The authority, the app package name plus
                            // ".util.ContentFileProvider", must match a provider declared for the
                            // app. getUriForFile throws IllegalArgumentException when the file
                            // lies outside that provider's configured paths.
                            Uri uri = FileProvider.getUriForFile(getActivity(),
                                    getActivity().getApplicationContext().getPackageName() + ".util.ContentFileProvider", pdf);
                            intent.setDataAndType(uri, "application/pdf");
                            // The read-URI grant lets the external PDF viewer open the content URI
                            // without any storage permission of its own.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                            // Relies on setActivity having been called; m_activity is not set
                            // anywhere else in this class. Posted, so that it runs once the
                            // transaction that shows this fragment is done.
                            new Handler(Looper.getMainLooper()).post(() -> m_activity.selectScreen(m_languageParser.textForId("1960")));
                        }
                    } else {
                        m_showText = true;
                    }
                } else {
                    m_showText = true;
                }
            } else {
                m_showText = true;
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_documentation, container, false);

        m_colorBar = (RelativeLayout) v.findViewById(R.id.colorBar);
        m_topSection = (RelativeLayout) v.findViewById(R.id.topSection);

        m_statusText = (TextView) v.findViewById(R.id.statusView);
        m_subStatusText = (TextView) v.findViewById(R.id.subStatusView);
        m_statusHelpButton = (Button) v.findViewById(R.id.statusHelpButton);
        m_connectedDeviceText = (TextView) v.findViewById(R.id.connectedDeviceText);
        m_statusExpandButton = (Button) v.findViewById(R.id.statusExpandButton);
        m_connectionInProgressIndicator = (ProgressBar) v.findViewById(R.id.connectionInProgressIndicator);

        // The message view stays hidden unless m_showText is already true here. A flag set after
        // the view exists takes effect only when the view is created again.
        TextView noFirmwareAvailableText = v.findViewById(R.id.tv_pdf_not_found);

        m_batteryImage = (ImageView) v.findViewById(R.id.batteryImage);

        m_batteryChargeImage = (ImageView) v.findViewById(R.id.batteryChargeImage);
        m_batteryChargeText = (TextView) v.findViewById(R.id.batteryText);

        if (m_showText) {
            noFirmwareAvailableText.setText(m_languageParser.textForId("5028"));
            noFirmwareAvailableText.setVisibility(View.VISIBLE);
        }

        // Only the expand button is wired to this fragment, and onClick ignores every other view.
        m_statusExpandButton.setOnClickListener(this);
        return v;
    }

    @Override
    public String getIcon() {
        return "menu_manual";
    }

    public void onAttach(MainActivity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        super.onStart();

        // When the fragment is no longer attached, nothing is registered, and views that were
        // never set up are left alone.
        if (!isAdded()) {
            return;
        }

        // Register for connection status updates.
        MainApplication.getMainApplication().getController().setConnectionStatusListener(this);

        // Register for new device state updates.
        MainApplication.getMainApplication().getController().setNewDeviceStateListener(this);

        // Register to get battery updates.
        MainApplication.getMainApplication().getController().setBatteryStatusListener(this);

        // Actively fetch current connection state.
        MainApplication.getMainApplication().getController().sendConnectionUpdate();

        MainApplication.getMainApplication().getAppModeController().setAppModeListener(this);

        // setupViews runs before newApplicationMode, which writes to m_statusText and the progress
        // indicator and runs initializeManual again now that the view exists.
        setupViews();
        newApplicationMode(MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode());
    }

    @Override
    public void onStop() {
        // Unregister as a listener for updates.
        MainApplication.getMainApplication().getController().removeConnectionStatusListener(this);
        MainApplication.getMainApplication().getController().removeNewDeviceStateListener(this);
        MainApplication.getMainApplication().getController().removeBatteryStatusListener(this);
        MainApplication.getMainApplication().getAppModeController().removeAppModeListener(this);

        super.onStop();
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // Implementations of other interfaces...
    /////////////////////////////////////////////////////////////////////////////////////

    /**
     * Called when a view has been clicked.
     *
     * @param p_view The view that was clicked.
     */
    @Override
    public void onClick(View p_view) {
        // This is an identity check against the stored button instance.
        if (p_view == m_statusExpandButton) {
            expandButtonClicked();
        }
    }

    @Override
    public void newApplicationMode(AppModeController.ApplicationMode applicationMode) {
        // applicationMode must not be null. Only offline mode replaces the status text and hides
        // the progress indicator, and other modes keep whatever the base class shows.
        if (applicationMode.equals(AppModeController.ApplicationMode.OFFLINE_MODE)) {
            // Set up default strings.
            m_statusText.setText(m_languageParser.textForId("1986"));
            m_connectionInProgressIndicator.setVisibility(View.INVISIBLE);
        }

        // The manual is checked again on every mode notification, so while the fragment is visible
        // each notification can start the viewer and the screen switch again.
        initializeManual();
    }

    @Override
    public void reloadData() {}

    //The following methods are abstract implementations from SubscreenFragment

    @Override
    protected Activity getOwnActivity() {
        // The getters below give the base class the views found in onCreateView. Each returns null
        // before the view has been created.
        return m_activity;
    }

    @Override
    protected RelativeLayout getTopSection() {
        return m_topSection;
    }

    @Override
    protected TextView getStatusText() {
        return m_statusText;
    }

    @Override
    protected TextView getSubStatusText() {
        return m_subStatusText;
    }

    @Override
    protected Button getStatusHelpButton() {
        return m_statusHelpButton;
    }

    @Override
    protected TextView getConnectedDeviceText() {
        return m_connectedDeviceText;
    }

    @Override
    protected Button getStatusExpandButton() {
        return m_statusExpandButton;
    }

    @Override
    protected ProgressBar getConnectionInProgressIndicator() {
        return m_connectionInProgressIndicator;
    }

    @Override
    protected ImageView getBatteryImage() {
        return m_batteryImage;
    }

    @Override
    protected ImageView getBatteryChargeImage() {
        return m_batteryChargeImage;
    }

    @Override
    protected TextView getBatteryChargeText() {
        return m_batteryChargeText;
    }

    @Override
    protected LanguageParser getLanguageParser() {
        return m_languageParser;
    }

    @Override
    protected RelativeLayout getColorBar() {
        return m_colorBar;
    }

    @Override
    protected BrandingParser getBrandingParser() {
        return m_brandingParser;
    }
}
