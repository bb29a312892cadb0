/*
 * Drives the shared status header of a sub-screen: device state text, sub-state, error coloring,
 * connected device name and battery gauge, through views that subclasses supply via abstract
 * getters. While started, the fragment is registered with the invalid-gateway and OBD-out-of-date
 * controllers and shows a one-time help dialog for each. Each status or battery update first
 * returns when getOwnActivity() is null, then posts its view changes to the UI thread with
 * runOnUiThread. setupViews applies branding colors, then calls newDeviceState and
 * newBatteryStatus to fill the header.
 */
package nl.peldevel.servicetoolapp.ui.subscreens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.Controller;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeController;
import nl.peldevel.servicetoolapp.business.controller.invalidgateway.InvalidGatewayController;
import nl.peldevel.servicetoolapp.business.controller.invalidgateway.InvalidGatewayListener;
import nl.peldevel.servicetoolapp.business.controller.odboutofdate.ObdOutOfDateController;
import nl.peldevel.servicetoolapp.business.controller.odboutofdate.ObdOutOfDateListener;
import nl.peldevel.servicetoolapp.data.BatteryStatus;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.DeviceStateData;
import nl.peldevel.servicetoolapp.data.DiscoveryDevice;
import nl.peldevel.servicetoolapp.data.Subscreen;
import nl.peldevel.servicetoolapp.ui.ViewFragment;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp_android.R;

public abstract class SubscreenFragment extends ViewFragment implements InvalidGatewayListener, ObdOutOfDateListener {
    /**
     * Set through setSubscreenModel; not read in this class.
     */
    protected Subscreen m_subscreenModel;
    protected String m_type;
    /**
     * Starts false, matching the collapsed 48 dp top section; expandButtonClicked flips it on each
     * tap.
     */
    protected boolean m_statusExpanded = false;
    /**
     * Holds the most recently built dialog; each showHelpDialog call or status-help tap replaces
     * the reference.
     */
    protected AlertDialog m_helpDialog;

    public void setSubscreenModel(Subscreen controller) {
        this.m_subscreenModel = controller;
    }

    public String getType() {
        return this.m_type;
    }

    public void setType(String aString) {
        this.m_type = aString;
    }

    /*
        Reloaddata
     */
    public abstract void reloadData();

    @Override
    public void onStart() {
        // Listeners are set first and the current state is then checked directly, so a condition
        // that already holds when the fragment starts still shows its dialog; the has-been-shown
        // flags keep each dialog to one showing.
        super.onStart();

        // Add this Fragment as observer for IGW and OOD
        InvalidGatewayController igwController = MainApplication.getMainApplication().getInvalidGatewayController();
        ObdOutOfDateController oodController = MainApplication.getMainApplication().getObdOutOfDateController();

        igwController.setInvalidGatewayListener(this);
        oodController.setObdOutOfDateListener(this);

        // Check if IGW dialog needs to be shown
        if (igwController.isGatewayInvalid() && !igwController.hasGatewayInvalidBeenShown()) {
            invalidGatewayDetected();
        }
        // Check if OOD dialog needs to be shown
        if (oodController.isObdConfigurationOutOfDate() && !oodController.hasObdOutOfDateBeenShown()) {
            obdConfigurationIsOutOfDate();
        }
    }

    @Override
    public void onStop() {
        // Listeners are removed before super.onStop so no callback reaches this fragment after it
        // stops.
        MainApplication.getMainApplication().getInvalidGatewayController().removeInvalidGatewayListener(this);
        MainApplication.getMainApplication().getObdOutOfDateController().removeObdOutOfDateListener(this);
        super.onStop();
    }

    /*
        Setup the views
     */
    protected void setupViews() {
        // Battery views and the expand button start hidden; newBatteryStatus and newDeviceState
        // make them visible only when they have data.
        getBatteryImage().setVisibility(View.INVISIBLE);
        getBatteryChargeImage().setVisibility(View.INVISIBLE);
        getBatteryChargeText().setVisibility(View.INVISIBLE);
        getStatusExpandButton().setVisibility(View.INVISIBLE);

        // Coloring through the branding parser
        getBatteryChargeText().setTextColor(Color.parseColor(getBrandingParser().getColorString("titles")));
        // Color.parseColor throws IllegalArgumentException if a branding color string cannot be
        // parsed, so every named color here must be present and valid.
        getColorBar().setBackgroundColor(Color.parseColor(getBrandingParser().getColorString("secondary")));
        getTopSection().setBackgroundColor(Color.parseColor(getBrandingParser().getColorString("primary")));
        getStatusText().setTextColor(Color.parseColor(getBrandingParser().getColorString("titles")));
        getStatusText().setBackgroundResource(R.drawable.status_normal);
        getSubStatusText().setTextColor(Color.parseColor(getBrandingParser().getColorString("titles")));
        getSubStatusText().setBackgroundResource(R.drawable.status_normal);

        // Initialize the sections
        newDeviceState();
        newBatteryStatus();

        // Check if IGW dialog needs to be shown
        InvalidGatewayController invalidGatewayController = MainApplication.getMainApplication().getInvalidGatewayController();
        // This repeats the onStart check; invalidGatewayDetected marks the dialog as shown, so it
        // does not appear twice.
        if (invalidGatewayController.isGatewayInvalid() && !invalidGatewayController.hasGatewayInvalidBeenShown()) {
            invalidGatewayDetected();
        }
    }

    /*
        Onclick listener for expandButton
     */
    protected void expandButtonClicked() {
        if (!isAdded() && getOwnActivity() == null) {
            return;
        }

        if (!m_statusExpanded) {
            m_statusExpanded = true;
            // Expanding grows the top section to 80 dp so the sub-status line fits; collapsing
            // returns it to 48 dp.
            ViewGroup.LayoutParams params = getTopSection().getLayoutParams();
            // Conversion from dp to pixels
            final float scale = getOwnActivity().getApplicationContext().getResources().getDisplayMetrics().density;
            // Adding 0.5 before the int cast rounds to the nearest pixel: at density 2.0, 80 × 2 +
            // 0.5 = 160.5 gives 160 px, and at density 1.5, 48 × 1.5 + 0.5 = 72.5 gives 72 px.
            params.height = (int) (80 * scale + 0.5f);
            getTopSection().setLayoutParams(params);
            if (getSubStatusText().getText() != null)
                getSubStatusText().setVisibility(View.VISIBLE);
            getStatusExpandButton().setBackgroundResource(R.drawable.arrow_up);
        } else {
            m_statusExpanded = false;
            ViewGroup.LayoutParams params = getTopSection().getLayoutParams();
            // Conversion from dp to pixels
            final float scale = getOwnActivity().getApplicationContext().getResources().getDisplayMetrics().density;
            params.height = (int) (48 * scale + 0.5f);
            getTopSection().setLayoutParams(params);
            getSubStatusText().setVisibility(View.INVISIBLE);
            getStatusExpandButton().setBackgroundResource(R.drawable.arrow_down);
        }
    }

    /*
        Connection set-up has succeeded for given device
     */
    public void connectionHasSucceeded() {
        if (getOwnActivity() == null) {
            return;
        }

        getOwnActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The status text comes from the language parser by id; in demo mode a second text
                // is appended in parentheses.
                String statusText = getLanguageParser().textForId("1948");
                if (MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode().equals(AppModeController.ApplicationMode.DEMO_MODE)) {
                    statusText = String.format("%s (%s)", statusText, getLanguageParser().textForId("1985"));
                }

                getStatusText().setText(statusText);
                getConnectionInProgressIndicator().setVisibility(View.INVISIBLE);
                // The selected device name is shown in the branding secondary color;
                // setSelected(true) is what lets a TextView with marquee ellipsizing scroll.
                getConnectedDeviceText().setText(MainApplication.getMainApplication().getSelectedDeviceController().getSelectedDevice().getName());
                getConnectedDeviceText().setVisibility(View.VISIBLE);
                getConnectedDeviceText().setTextColor(Color.parseColor(getBrandingParser().getColorString("secondary")));
                getConnectedDeviceText().setSelected(true);
            }
        });
    }

    /*
        Connection set-up has failed for given device.
     */
    public void connectionHasFailed(ConnectionState state) {
        // A null state gives nothing to report, so the header is left unchanged.
        if (state == null || getOwnActivity() == null) {
            return;
        }

        getOwnActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String statusText = "";
                // The progress indicator is shown for every failure; only the suspended-mode
                // branch hides it again.
                getConnectionInProgressIndicator().setVisibility(View.VISIBLE);
                // States without a case here, and NO_GATEWAY in a mode other than the three
                // checked, leave the status text empty.
                switch (state.currentState()) {
                    case NO_DEVICE:
                    case NO_VIEW_MODEL:
                        statusText = getLanguageParser().textForId("1977");
                        break;
                    case NO_GATEWAY:
                        if (MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode().equals(AppModeController.ApplicationMode.WIFI_MODE)) {
                            statusText = getLanguageParser().textForId("11538");
                        } else if (MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode().equals(AppModeController.ApplicationMode.BLUETOOTH_MODE)) {
                            statusText = getLanguageParser().textForId("11537");
                        } else if (MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode().equals(AppModeController.ApplicationMode.SUSPENDED_MODE)) {
                            statusText = getLanguageParser().textForId("1986");
                            getConnectionInProgressIndicator().setVisibility(View.INVISIBLE);
                        }
                            break;
                }
                // Demo mode override
                if (MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode().equals(AppModeController.ApplicationMode.DEMO_MODE)) {
                    // The demo suffix is added even when the text is empty, giving " (suffix)"
                    // with a leading space.
                    statusText = String.format("%s (%s)", statusText, getLanguageParser().textForId("1985"));
                }

                getStatusText().setText(statusText);
                // The sub-status cannot be expanded while the connection has failed, so the expand
                // button is hidden.
                getStatusExpandButton().setVisibility(View.INVISIBLE);
            }
        });
    }

    /*
        Update the new state
     */
    public void newDeviceState() {
        if (getOwnActivity() == null) {
            return;
        }

        Controller mainController = MainApplication.getMainApplication().getController();
        // Without a main controller there is no device state to show, so the header keeps its
        // current content.
        if (mainController == null) {
            return;
        }
        final DeviceStateData deviceState = mainController.getCurrentDeviceState();

        // Needed for the connectedDevice text
        final DiscoveryDevice selectedDevice = MainApplication.getMainApplication().getSelectedDeviceController().getSelectedDevice();

        // if the currentDeviceState's deviceId is not the currently selected one, ignore it
        if (deviceState.getDeviceId() == null || !deviceState.getDeviceId().equals(selectedDevice.getDeviceId()))
            return;

        getOwnActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String statusText;
                // Main status text and device name are updated only when both nested state objects
                // exist; otherwise the previous status text stays.
                if (deviceState.getDeviceState() != null && deviceState.getDeviceState().getDeviceState() != null) {
                    statusText = deviceState.getDeviceState().getDeviceState().translateValue(getLanguageParser());
                    if (deviceState.getDeviceState().getDeviceError() != null) {
                        // A device error is appended in parentheses: state text "S" with error "E"
                        // becomes "S (E)".
                        statusText = String.format("%s (%s)", statusText, deviceState.getDeviceState().getDeviceError());
                    }
                    getStatusText().setText(statusText);
                    getConnectedDeviceText().setText(selectedDevice.getName());
                    getConnectedDeviceText().setVisibility(View.VISIBLE);
                    getConnectedDeviceText().setTextColor(Color.parseColor(getBrandingParser().getColorString("secondary")));
                    getConnectedDeviceText().setSelected(true);
                }

                // A sub-state shows the expand button; without one the sub-status is cleared and
                // the button hidden. m_statusExpanded is not changed here, so the top section
                // keeps its height.
                if (deviceState.getDeviceSubState() != null) {
                    getSubStatusText().setText(deviceState.getDeviceSubState().translateValue(getLanguageParser()));
                    getStatusExpandButton().setVisibility(View.VISIBLE);
                } else {
                    getSubStatusText().setText("");
                    getStatusExpandButton().setVisibility(View.INVISIBLE);
                }

                // The error state picks the background for both status lines: warning, block and
                // lock each have their own drawable, and none or null uses the normal one.
                if (deviceState.getDeviceErrorState() == null) {
                    getStatusText().setBackgroundResource(R.drawable.status_normal);
                    getSubStatusText().setBackgroundResource(R.drawable.status_normal);
                } else {
                    if (deviceState.getDeviceErrorState().equals(DeviceStateData.DeviceState.BOILERSTATE_WARNING)) {
                        getStatusText().setBackgroundResource(R.drawable.status_warning);
                        getSubStatusText().setBackgroundResource(R.drawable.status_warning);
                    } else if (deviceState.getDeviceErrorState().equals(DeviceStateData.DeviceState.BOILERSTATE_BLOCK)) {
                        getStatusText().setBackgroundResource(R.drawable.status_block);
                        getSubStatusText().setBackgroundResource(R.drawable.status_block);
                    } else if (deviceState.getDeviceErrorState().equals(DeviceStateData.DeviceState.BOILERSTATE_LOCK)) {
                        getStatusText().setBackgroundResource(R.drawable.status_error);
                        getSubStatusText().setBackgroundResource(R.drawable.status_error);
                    } else if (deviceState.getDeviceErrorState().equals(DeviceStateData.DeviceState.BOILERSTATE_NONE)) {
                        getStatusText().setBackgroundResource(R.drawable.status_normal);
                        getSubStatusText().setBackgroundResource(R.drawable.status_normal);
                    }

                    // The help button appears only when an error description exists and the error
                    // state is not BOILERSTATE_NONE; in every other case it is removed from layout
                    // with GONE.
                    if (deviceState.getErrorDescription() != null && !deviceState.getDeviceErrorState().equals(DeviceStateData.DeviceState.BOILERSTATE_NONE)) {
                        getStatusHelpButton().setVisibility(View.VISIBLE);
                        getStatusHelpButton().setOnClickListener(v -> {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            // Title and message are looked up by adding "_short" and "_long" to
                            // the error description; when a device state is present, its error is
                            // added in parentheses to the title.
                            builder.setTitle(deviceState.getDeviceState() == null
                                    ? getLanguageParser().obdTextForId(deviceState.getErrorDescription() + "_short")
                                    : String.format("%s (%s)", getLanguageParser().obdTextForId(deviceState.getErrorDescription() + "_short"), deviceState.getDeviceState().getDeviceError()));
                            builder.setMessage(getLanguageParser().obdTextForId(deviceState.getErrorDescription() + "_long"));
                            builder.setNeutralButton(android.R.string.ok, (dialog, id) -> dialog.dismiss());

                            // Each tap builds a new dialog and stores it in m_helpDialog,
                            // replacing the earlier reference.
                            m_helpDialog = builder.create();
                            m_helpDialog.show();
                        });
                    } else {
                        getStatusHelpButton().setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /*
    Update battery status
 */
    public void newBatteryStatus() {
        if (getOwnActivity() == null) {
            return;
        }

        getOwnActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The controller is read inside the runnable, so the battery views reflect its
                // state at the time the UI thread runs the update.
                Controller mainController = MainApplication.getMainApplication().getController();
                if (mainController == null) {
                    getBatteryImage().setVisibility(View.INVISIBLE);
                    getBatteryChargeImage().setVisibility(View.INVISIBLE);
                    getBatteryChargeText().setVisibility(View.INVISIBLE);
                } else {
                    // Battery stuff
                    final BatteryStatus status = mainController.getCurrentBatteryStatus();
                    // A null level hides all three battery views, whether the status is unknown or
                    // has no battery value.
                    if (status.getBatteryLevel() == null) { // either no battery value, or battery status not known at all
                        getBatteryImage().setVisibility(View.INVISIBLE);
                        getBatteryChargeImage().setVisibility(View.INVISIBLE);
                        getBatteryChargeText().setVisibility(View.INVISIBLE);
                    } else {
                        getBatteryImage().setVisibility(View.VISIBLE);
                        getBatteryChargeImage().setVisibility(View.VISIBLE);
                        getBatteryChargeText().setVisibility(View.VISIBLE);
                        // While charging, the text shows a language string instead of the
                        // percentage and the charging battery icon is used.
                        if (status.isBatteryCharging()) {
                            getBatteryChargeText().setText(getLanguageParser().textForId("1999"));
                            getBatteryImage().setImageResource(R.drawable.battery_charge);
                        } else {
                            // "%d%%" formats the level with a literal percent sign, so 75 becomes
                            // "75%".
                            getBatteryChargeText().setText(String.format("%d%%", status.getBatteryLevel()));
                            getBatteryImage().setImageResource(R.drawable.battery);
                        }

                        // Determine percentual width
                        int width = (int) ((MAX_BATT_SIZE / 100.0) * status.getBatteryLevel() * getOwnActivity().getResources().getDisplayMetrics().density);

                        // Set the width to the percentual width
                        ViewGroup.LayoutParams params = getBatteryChargeImage().getLayoutParams();
                        // The width was computed as MAX_BATT_SIZE dp scaled by the level
                        // percentage and converted to pixels, truncating: MAX_BATT_SIZE 40, level
                        // 50 and density 2.0 give 40 / 100 × 50 × 2 = 40 px.
                        params.width = width;
                        getBatteryChargeImage().setLayoutParams(params);

                        // A level of 20 or lower, 20 included, shows the red bar; anything higher
                        // shows the green bar.
                        if (status.getBatteryLevel() <= 20) {
                            getBatteryChargeImage().setImageResource(R.drawable.battery_redbar);
                        } else {
                            getBatteryChargeImage().setImageResource(R.drawable.battery_greenbar);
                        }
                    }
                }
            }
        });
    }

    /*
      Help
    */
    protected void showHelpDialog(final String eventToDisplay) {
        if (getOwnActivity() == null) {
            return;
        }

        getOwnActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the runnable because the fragment can be detached between
                // posting and running, and the builder needs getActivity().
                if (!isAdded()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                String text = getLanguageParser().textForId(eventToDisplay);
                // When the id has no translation, the id itself is shown as the message.
                builder.setMessage(text == null ? eventToDisplay : text);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The OK button hides whatever dialog m_helpDialog currently references,
                        // which is the one built here unless a later dialog replaced it.
                        if (m_helpDialog != null && m_helpDialog.isShowing()) {
                            m_helpDialog.hide();
                        }
                    }
                });

                // Create and display the dialog
                m_helpDialog = builder.create();
                m_helpDialog.show();
            }
        });
    }

    @Override
    public void invalidGatewayDetected() {
        // The dialog is marked as shown before it is displayed, so the checks in onStart and
        // setupViews do not trigger it again.
        MainApplication.getMainApplication().getInvalidGatewayController().gatewayInvalidHasBeenShown();
        showHelpDialog("5040");
    }

    @Override
    public void obdConfigurationIsOutOfDate() {
        // Same order as invalidGatewayDetected: the flag is set first, so the out-of-date dialog
        // appears only once.
        MainApplication.getMainApplication().getObdOutOfDateController().obdOutOfDateHasBeenShown();
        showHelpDialog("5044");
    }

    /*
        Methods to implement
     */
    protected abstract RelativeLayout getColorBar();

    /**
     * Subclasses supply every header view through these getters; they are called from posted
     * runnables, so they must return the views of the current layout.
     */
    protected abstract RelativeLayout getTopSection();

    protected abstract TextView getStatusText();

    protected abstract TextView getSubStatusText();

    protected abstract ProgressBar getConnectionInProgressIndicator();

    protected abstract TextView getConnectedDeviceText();

    protected abstract Button getStatusExpandButton();

    protected abstract Button getStatusHelpButton();

    protected abstract ImageView getBatteryImage();

    protected abstract ImageView getBatteryChargeImage();

    protected abstract TextView getBatteryChargeText();

    /**
     * Each status and battery update returns early when this is null and uses it to post work to
     * the UI thread.
     */
    protected abstract Activity getOwnActivity();

    protected abstract LanguageParser getLanguageParser();

    protected abstract BrandingParser getBrandingParser();
}
