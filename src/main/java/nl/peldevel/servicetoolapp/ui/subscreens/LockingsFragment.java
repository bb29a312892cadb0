/*
 * Shows lockings read from a connected device as a list of configured fields, with a spinner to
 * choose which locking entry is shown and a button that sends a reset command. Rows come from the
 * subscreen model's groups, and values come from the controller's current LockingData for the
 * chosen entry, matched by id. While started, the fragment listens to the controller for locking,
 * connection, device-state and battery updates, and view changes made from those callbacks are
 * posted with runOnUiThread. A reset runs from a confirm dialog to sendCommand to a wait screen,
 * and m_resetIsPending guards that path until success, failure, cancellation or a lost connection
 * clears it.
 */
package nl.peldevel.servicetoolapp.ui.subscreens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import nl.peldevel.servicetoolapp.MainActivity;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.BatteryStatusListener;
import nl.peldevel.servicetoolapp.business.controller.ConnectionStatusListener;
import nl.peldevel.servicetoolapp.business.controller.DeviceStateListener;
import nl.peldevel.servicetoolapp.business.controller.LockingListener;
import nl.peldevel.servicetoolapp.business.controller.invalidgateway.InvalidGatewayListener;
import nl.peldevel.servicetoolapp.business.controller.odboutofdate.ObdOutOfDateListener;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.LockingData;
import nl.peldevel.servicetoolapp.data.Value;
import nl.peldevel.servicetoolapp.protocol.stltask.SendCommandStlTask;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.configuration.data.ConfigurationItem;
import nl.peldevel.servicetoolapp.util.data.LVALDate;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp.util.language.LocalizedString;
import nl.peldevel.servicetoolapp_android.R;

public class LockingsFragment extends SubscreenFragment implements SendCommandStlTask.SendCommandResult, LockingListener, View.OnClickListener, ConnectionStatusListener, DeviceStateListener, BatteryStatusListener, InvalidGatewayListener, ObdOutOfDateListener
{
    /**
     * Refreshed in onCreateView as well as onCreate, because the retained instance outlives an
     * activity that is recreated on rotation.
     */
    private Activity m_activity;
    private ListView m_listView;
    private LockoutAdapter m_lockoutAdapter;
    private SpinnerAdapter m_spinnerAdapter;
    private Spinner m_spinner;

    private LanguageParser m_languageParser;
    private BrandingParser m_brandingParser;

    private TextView m_lockingsText;

    // top section references
    private RelativeLayout m_topSection;
    private RelativeLayout m_colorBar;
    private TextView m_connectedDeviceText;
    private ImageView m_batteryImage;
    private ImageView m_batteryChargeImage;
    private TextView m_batteryChargeText;

    private TextView m_statusText;
    private TextView m_subStatusText;
    private Button m_statusHelpButton;
    private Button m_statusExpandButton;

    private Button m_resetButton;
    private LinearLayout m_overlayView;
    private TextView m_noDataAvailable;
    private ProgressBar m_oldDataIndicator;
    private ProgressBar m_connectionInProgressIndicator;

    /**
     * Kept on the retained instance so that onCreateView can show the wait screen again after the
     * view is rebuilt.
     */
    private boolean m_waitScreenIsShown = false;

    /**
     * Set as soon as the reset confirm dialog opens, and blocks a second dialog or command.
     * showWaitScreen(false) and the dialog's negative and cancel paths clear it.
     */
    private boolean m_resetIsPending = false;
    private RelativeLayout m_waitScreen;

    /**
     * Locking id taken from the tag of the selected spinner row. While it is null,
     * updateToLockings shows the entry at the starting id.
     */
    private Integer m_currentSelectedLockingEntry = null;

    /**
     * Becomes true the first time reloadData finds both the model and the adapters. Until then,
     * newLockingsData retries the reload.
     */
    private boolean hasSubScreen = false;

    @Override
    public void onCreate(Bundle p_savedInstanceState)
    {
        super.onCreate(p_savedInstanceState);
        setRetainInstance(true); // Keep pending command even when screen is rotated

        m_activity = getActivity();

        m_languageParser = MainApplication.getMainApplication().getLanguageParser();
        m_brandingParser = MainApplication.getMainApplication().getBrandingParser();
    }

    @Override
    public View onCreateView(LayoutInflater p_inflater, ViewGroup p_container, Bundle p_savedInstanceState)
    {
        // Views are rebuilt from scratch here. Any state that must survive rotation lives in the
        // fields above, not in these views.
        m_activity = getActivity();

        View l_view = p_inflater.inflate(R.layout.fragment_lockings, p_container, false);

        m_spinnerAdapter = new SpinnerAdapter(m_activity);
        m_spinner = l_view.findViewById(R.id.dropdownSpinner);
        m_spinner.setAdapter(m_spinnerAdapter);
        m_listView = l_view.findViewById(R.id.listView1);
        m_lockoutAdapter = new LockoutAdapter(m_activity);
        m_listView.setAdapter(m_lockoutAdapter);
        m_resetButton = l_view.findViewById(R.id.resetButton);
        m_resetButton.setOnClickListener(this);

        m_statusExpandButton = l_view.findViewById(R.id.statusExpandButton);
        m_statusExpandButton.setOnClickListener(this);

        m_topSection = l_view.findViewById(R.id.topSection);
        m_statusText = l_view.findViewById(R.id.statusView);
        m_subStatusText = l_view.findViewById(R.id.subStatusView);
        m_statusHelpButton = l_view.findViewById(R.id.statusHelpButton);
        m_connectedDeviceText = l_view.findViewById(R.id.connectedDeviceText);
        m_connectionInProgressIndicator = l_view.findViewById(R.id.connectionInProgressIndicator);
        m_waitScreen = l_view.findViewById(R.id.waitScreen);
        m_colorBar = l_view.findViewById(R.id.colorBar);

        m_batteryImage = l_view.findViewById(R.id.batteryImage);
        m_batteryChargeImage = l_view.findViewById(R.id.batteryChargeImage);
        m_batteryChargeText = l_view.findViewById(R.id.batteryText);
        m_oldDataIndicator = l_view.findViewById(R.id.oldDataIndicator);

        m_noDataAvailable = l_view.findViewById(R.id.no_data_available);
        m_noDataAvailable.setText(m_languageParser.textForId("1997"));

        m_lockingsText = (TextView) l_view.findViewById(R.id.labelSpinner);
        m_overlayView = l_view.findViewById(R.id.overlayView);

        m_lockingsText.setText(String.format("%s:", m_languageParser.textForId("1721")));
        m_resetButton.setText(m_languageParser.textForId("1981"));

        ((MainActivity) m_activity).setTitle(m_title);

        // SpinnerAdapter tags each row with its Integer locking id. Selecting a row stores that id
        // and reloads the rows and values for it.
        m_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                LockingsFragment.this.m_currentSelectedLockingEntry = (Integer) view.getTag();
                reloadData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // Restores the wait screen after the view is rebuilt. If none was shown, this call with
        // false also re-enables reset and clears m_resetIsPending.
        showWaitScreen(m_waitScreenIsShown);

        return l_view;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Without this guard, the controller would register a fragment that is not attached to an
        // activity.
        if (!isAdded())
        {
            return;
        }

        // These four registrations are removed in onStop, so updates only arrive while the
        // fragment is started. sendConnectionUpdate asks the controller to report the current
        // connection state straight away, so the status section fills without waiting for a
        // change.
        MainApplication.getMainApplication().getController().setNewLockingListener(this);
        MainApplication.getMainApplication().getController().setConnectionStatusListener(this);
        MainApplication.getMainApplication().getController().setNewDeviceStateListener(this);
        MainApplication.getMainApplication().getController().setBatteryStatusListener(this);
        MainApplication.getMainApplication().getController().sendConnectionUpdate();
        setupViews();
        reloadData();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Asks the STL manager for fresh data each time the screen comes to the foreground.
        MainApplication.getMainApplication().getStlManager().requestData("failure");
    }

    @Override
    public void onStop()
    {
        MainApplication.getMainApplication().getController().removeNewLockingListener(this);
        MainApplication.getMainApplication().getController().removeConnectionStatusListener(this);
        MainApplication.getMainApplication().getController().removeNewDeviceStateListener(this);
        MainApplication.getMainApplication().getController().removeBatteryStatusListener(this);
        super.onStop();
    }

    @Override
    public void reloadData()
    {
        // The model may not be set yet and the adapters only exist after onCreateView. Until both
        // are present this does nothing, and hasSubScreen stays false.
        if (m_subscreenModel != null && m_lockoutAdapter != null && m_spinnerAdapter != null)
        {
            hasSubScreen = true;

            List<ConfigurationItem> l_configurationItems = new CopyOnWriteArrayList<ConfigurationItem>();

            // The raw Map is keyed by group key strings, and each value is cast to a
            // ConfigurationItem below.
            Map l_items = m_subscreenModel.getAllSubscreenGroups();

            List<String> l_grouped = new ArrayList<String>(l_items.keySet());

            // Keys are sorted as numbers, not as text. For example "10", "2", "1.5" become 1.5, 2,
            // 10, while a plain string sort would give "1.5", "10", "2". Any key that does not
            // parse as a number makes Double.valueOf throw NumberFormatException.
            Collections.sort(l_grouped, new Comparator<String>()
            {
                public int compare(String lhs, String rhs)
                {
                    double a = Double.valueOf(lhs).doubleValue();
                    double b = Double.valueOf(rhs).doubleValue();

                    return Double.valueOf(a).compareTo(Double.valueOf(b));
                }
            });

            for (String l_sectionKey : l_grouped)
            {
                l_configurationItems.add((ConfigurationItem) l_items.get(l_sectionKey));
            }

            LockingData l_currentLockingObject = MainApplication.getMainApplication().getController().getCurrentLockingDataObject();
            m_lockoutAdapter.setConfigurationItems(l_configurationItems);
            // The starting and highest ids arrive as strings and are parsed with Integer.valueOf.
            // For example "3" and "5" give spinner entries 3, 4 and 5.
            m_spinnerAdapter.setData(Integer.valueOf(l_currentLockingObject.getStartingId()), Integer.valueOf(l_currentLockingObject.getHighestId()));

            updateToLockings(l_currentLockingObject, m_currentSelectedLockingEntry);

            // An empty group set shows the localized "no data" text in place of the list.
            if (l_configurationItems.size() > 0)
            {
                m_noDataAvailable.setVisibility(View.GONE);
                m_listView.setVisibility(View.VISIBLE);
            }
            else
            {
                m_noDataAvailable.setVisibility(View.VISIBLE);
                m_listView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void newLockingsData()
    {
        // Lockings can arrive before the subscreen model was ready during onStart, so the reload
        // is tried again from here.
        if (!hasSubScreen && m_subscreenModel != null)
        {
            // try again to reload data
            m_activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    reloadData();
                }
            });
        }

        // Read on the calling thread. The view work below is posted to the UI thread.
        final LockingData l_newLockingObject = MainApplication.getMainApplication().getController().getCurrentLockingDataObject();

        // With zero lockings, both adapters are replaced by fresh empty ones so that stale rows
        // and spinner ids disappear, and reloadData then fills the new adapters again.
        if (l_newLockingObject.getAmountOfLockings() == 0 && m_lockoutAdapter != null && m_spinnerAdapter != null)
        {
            m_activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    m_lockoutAdapter.notifyDataSetInvalidated();
                    m_lockoutAdapter = new LockoutAdapter(m_activity);
                    m_listView.setAdapter(m_lockoutAdapter);
                    m_spinnerAdapter.notifyDataSetInvalidated();
                    m_spinnerAdapter = new SpinnerAdapter(m_activity);
                    m_spinner.setAdapter(m_spinnerAdapter);
                    reloadData();
                }
            });
        }
        else if (m_lockoutAdapter != null && m_spinnerAdapter != null)
        {
            m_activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    updateToLockings(l_newLockingObject, m_currentSelectedLockingEntry);
                }
            });
        }

        // Any new lockings data that arrives while a reset is pending ends the wait.
        // showWaitScreen(false) also clears m_resetIsPending.
        if (m_resetIsPending)
        {
            m_activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showWaitScreen(false);
                }

            });
        }

    }

    public void updateToLockings(LockingData p_newLockingObject, Integer p_entryNr)
    {
        final LockingData newLockingObject = p_newLockingObject;
        // Data marked as old, or no data at all, puts an overlay over the list, shows the old-data
        // indicator, disables reset and requests fresh data. Current data removes the overlay and
        // indicator and enables reset.
        if (newLockingObject != null && !newLockingObject.isOldData())
        {
            m_activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    m_oldDataIndicator.setVisibility(View.INVISIBLE);
                    m_overlayView.setVisibility(View.INVISIBLE);
                    m_resetButton.setEnabled(true);
                }

            });
        }
        else
        {
            MainApplication.getMainApplication().getStlManager().requestData("failure");
            m_activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    m_oldDataIndicator.setVisibility(View.VISIBLE);
                    m_overlayView.setVisibility(View.VISIBLE);
                    m_resetButton.setEnabled(false);
                }

            });
        }
        // Values are only loaded when at least one locking exists. With zero, the adapters keep
        // whatever they held before.
        if (newLockingObject != null && newLockingObject.getAmountOfLockings() >= 1)
        {
            int l_startingId = Integer.parseInt(newLockingObject.getStartingId());
            int l_highestId = Integer.parseInt(newLockingObject.getHighestId());

            m_spinnerAdapter.setData(l_startingId, l_highestId);

            List<Map<String, Object>> l_lockingValues = null;

            // p_entryNr is only checked for null. When it is not null, the lookup uses the
            // m_currentSelectedLockingEntry field.
            if (p_entryNr == null)
            {
                l_lockingValues = newLockingObject.lockingForId(String.valueOf(l_startingId));
            }
            else
            {
                l_lockingValues = newLockingObject.lockingForId(String.valueOf(m_currentSelectedLockingEntry));
            }

            // An entry id with no locking data leaves the previously shown values and the spinner
            // unchanged.
            if (l_lockingValues == null)
            {
                return;
            }

            // Each value map is keyed by its "id" entry, so that LockoutAdapter can find it by
            // configuration id. If two maps share an id, the later one wins.
            Map<String, Object> p_lockingDataObjects = new HashMap<String, Object>();
            for (Map<String, Object> p_lockingDataObject : l_lockingValues)
            {
                p_lockingDataObjects.put((String) p_lockingDataObject.get("id"), p_lockingDataObject);
            }

            m_lockoutAdapter.setValueItems(p_lockingDataObjects);
            m_lockoutAdapter.notifyDataSetChanged();

            m_spinnerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View p_view)
    {
        if (p_view == m_statusExpandButton)
        {
            expandButtonClicked();
        }
        else if (p_view == m_resetButton && !m_resetIsPending)
        {
            m_resetIsPending = true;

            String message = m_languageParser.textForId("2058");
            String positiveButton = m_languageParser.textForId("1003");
            String negativeButton = m_languageParser.textForId("1004");
            // Only the positive button sends the command. This fragment is passed as the
            // SendCommandResult, so the outcome arrives in didProcessCommand, responseResultError
            // or the other callbacks below.
            Runnable positiveRunnable = new Runnable()
            {

                @Override
                public void run()
                {
                    MainApplication.getMainApplication().getStlManager().sendCommand("reset.locking", LockingsFragment.this);
                    showWaitScreen(true);
                }
            };

            alertUser(m_activity, null, message, positiveButton, positiveRunnable, negativeButton, null);
        }
    }

    @Override
    public void connectionHasFailed(final ConnectionState p_newState)
    {
        super.connectionHasFailed(p_newState);

        // A null state is passed to the base class but ends any further handling here.
        if (p_newState == null)
        {
            return;
        }

        m_activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A connection lost while a reset is pending ends the wait and tells the user that
                // the reset failed.
                if (m_resetIsPending)
                {
                    showWaitScreen(false);
                    resetFailedAlert();
                }
            }
        });
    }

    /**
     * Each null text leaves out its title, message or button. A dialog without buttons can still
     * be closed through the cancel listener.
     */
    private void alertUser(Context p_context, String p_title, String p_message, String p_positive, final Runnable p_positiveRunnable, String p_negative, final Runnable p_negativeRunnable)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(p_context);
        if (p_title != null)
        {
            builder.setTitle(p_title);
        }

        if (p_message != null)
        {
            builder.setMessage(p_message);
        }
        if (p_positive != null)
        {
            builder.setPositiveButton(p_positive, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    if (p_positiveRunnable != null)
                    {
                        p_positiveRunnable.run();
                    }
                    // Dismissed, not cancelled, so that a reset asked for stays pending.
                    dialog.dismiss();
                }
            });
        }
        if (p_negative != null)
        {
            builder.setNegativeButton(p_negative, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    if (p_negativeRunnable != null)
                    {
                        p_negativeRunnable.run();
                    }
                    // Cleared here so that another reset can be started. The dialog.cancel() call
                    // below also fires the cancel listener, which clears it again.
                    m_resetIsPending = false;

                    dialog.cancel();
                }
            });
        }

        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface p_dialog)
            {
                // This runs for a back press or an outside touch, and for the negative button's
                // dialog.cancel() call.
                m_resetIsPending = false;
            }
        });

        builder.show();
    }

    @Override
    public void responseResultError()
    {
        // Posted to the UI thread because this runs as a command-result callback. Nothing happens
        // if no reset is pending.
        m_activity.runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                if (m_resetIsPending)
                {
                    showWaitScreen(false);
                    resetFailedAlert();
                }

            }
        });
    }

    @Override
    public void responseAborted()
    {
    }

    @Override
    public void didProcessCommand()
    {
        // Blocks the calling thread for two seconds before requesting new data. If the sleep is
        // interrupted, the trace is printed and the method carries on without waiting.
        try
        {
            TimeUnit.SECONDS.sleep(2);
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        MainApplication.getMainApplication().getStlManager().requestData("failure");
        // Hiding the wait screen re-enables the reset button and clears m_resetIsPending.
        m_activity.runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                showWaitScreen(false);
            }
        });
    }

    @Override
    public void responseCommunicationError(String p_message)
    {
    }

    /**
     * A one-button notice with no action. Closing it through its button or by cancelling also
     * clears m_resetIsPending.
     */
    private void resetFailedAlert()
    {
        String message = m_languageParser.textForId("1972");
        String positiveButton = m_languageParser.textForId("818");

        alertUser(m_activity, null, message, positiveButton, null, null, null);
    }

    /**
     * The wait screen and the reset button always change together: the button is disabled exactly
     * while the wait screen shows. Only hiding the screen clears the pending flag.
     */
    private void showWaitScreen(boolean p_b)
    {
        if (p_b)
        {
            m_resetButton.setEnabled(false);
            m_waitScreen.setVisibility(View.VISIBLE);
            m_waitScreenIsShown = true;
        }
        else
        {
            m_resetButton.setEnabled(true);
            m_waitScreen.setVisibility(View.INVISIBLE);
            m_waitScreenIsShown = false;
            m_resetIsPending = false;
        }
    }

    /**
     * These overrides hand the base class the views and parsers set up in this fragment. The view
     * references stay null until onCreateView has run.
     */
    @Override
    protected Activity getOwnActivity()
    {
        return m_activity;
    }

    @Override
    protected RelativeLayout getTopSection()
    {
        return m_topSection;
    }

    @Override
    protected TextView getStatusText()
    {
        return m_statusText;
    }

    @Override
    protected TextView getSubStatusText()
    {
        return m_subStatusText;
    }

    @Override
    protected Button getStatusHelpButton()
    {
        return m_statusHelpButton;
    }

    @Override
    protected TextView getConnectedDeviceText()
    {
        return m_connectedDeviceText;
    }

    @Override
    protected Button getStatusExpandButton()
    {
        return m_statusExpandButton;
    }

    @Override
    protected ProgressBar getConnectionInProgressIndicator()
    {
        return m_connectionInProgressIndicator;
    }

    @Override
    protected ImageView getBatteryImage()
    {
        return m_batteryImage;
    }

    @Override
    protected ImageView getBatteryChargeImage()
    {
        return m_batteryChargeImage;
    }

    @Override
    protected TextView getBatteryChargeText()
    {
        return m_batteryChargeText;
    }

    @Override
    protected LanguageParser getLanguageParser()
    {
        return m_languageParser;
    }

    @Override
    protected RelativeLayout getColorBar()
    {
        return m_colorBar;
    }

    @Override
    protected BrandingParser getBrandingParser()
    {
        return m_brandingParser;
    }

    @Override
    public String getIcon()
    {
        return "menu_lockings";
    }

    /**
     * Draws one list row per configuration item. Values come from a map keyed by configuration id,
     * which updateToLockings replaces with each update.
     */
    private class LockoutAdapter extends SubScreenBaseAdapter
    {
        private List<ConfigurationItem> m_tableViewConfigurationItems = new CopyOnWriteArrayList<ConfigurationItem>();
        private Map<String, Object> m_tableViewValueItems = new ConcurrentHashMap<String, Object>();

        private LayoutInflater m_inflater;

        public LockoutAdapter(Activity p_activity)
        {
            this.m_inflater = p_activity.getLayoutInflater();
        }

        public void setConfigurationItems(List<ConfigurationItem> p_configurationItems)
        {
            // Takes the caller's list as it is. reloadData passes a fresh list each time.
            m_tableViewConfigurationItems = p_configurationItems;
        }

        public void setValueItems(Map<String, Object> p_valueItems)
        {
            m_tableViewValueItems = p_valueItems;
        }

        @Override
        public int getCount()
        {
            if (m_tableViewConfigurationItems != null)
            {
                return m_tableViewConfigurationItems.size();
            }
            return 0;
        }

        @Override
        public boolean isEnabled(int position)
        {
            return false;
        }

        public Object getItem(int position)
        {
            return null;
        }

        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Rows whose base-class view type is 1 are drawn as section headers showing the item's
            // translated name. All other rows show a name and a value.
            if (getItemViewType(position) != 1)
            {
                return getItemView(position, convertView, parent);
            }

            String label = m_tableViewConfigurationItems.get(position).getLocalizedName().translateValue(m_languageParser);
            return getHeaderView(m_inflater, label, convertView, parent);
        }

        private View getItemView(int position, View convertView, ViewGroup parent)
        {
            final ConfigurationItem l_configurationItem = m_tableViewConfigurationItems.get(position);
            View l_view = null;
            // On the BDR platform, the item whose untranslated name is "11510" gets the error row
            // layout, which holds the error description button.
            if (MainApplication.getMainApplication().getAppModeController().isBDRPlatform() && l_configurationItem.getLocalizedName().originalValue().equals("11510"))
            {
                l_view = m_inflater.inflate(R.layout.list_item_error, parent, false);
            }
            else
            {
                l_view = m_inflater.inflate(R.layout.list_item, parent, false);
            }
            // convertView is never reused, so each call inflates a new row and fills it from the
            // current value map.
            Map l_localValueItem = (Map) m_tableViewValueItems.get(l_configurationItem.getConfigurationId());

            ((TextView) l_view.findViewById(R.id.name)).setText(l_configurationItem.getLocalizedName().translateValue(m_languageParser));
            TextView valueTextView = (TextView) l_view.findViewById(R.id.value);

            if (l_localValueItem != null)
            {
                if (MainApplication.getMainApplication().getAppModeController().isBDRPlatform() && l_localValueItem.get("trending.error_value") != null)
                {
                    // Expects a Pair of two Integers under "trending.error_value". Both parts must
                    // be non-null before the button is shown.
                    @SuppressWarnings("unchecked")
                    final Pair<Integer, Integer> error_energy = (Pair<Integer, Integer>) l_localValueItem.get("trending.error_value");
                    if (error_energy != null && error_energy.first != null && error_energy.second != null)
                    {
                        final Button errorDescriptionButton = (Button) l_view.findViewById(R.id.errorDescriptionButton);
                        errorDescriptionButton.setVisibility(View.VISIBLE);

                        // Builds the error dialog on each click from the texts looked up at that
                        // moment.
                        errorDescriptionButton.setOnClickListener(v ->
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            // Error details are looked up in the OBD texts
                            String errorObdId = String.format("error.code_%d", error_energy.first << 8 | error_energy.second);
                            String errorShortDescription = m_languageParser.obdTextForId(errorObdId + "_short");
                            String errorLongDescription = m_languageParser.obdTextForId(errorObdId + "_long");

                            builder.setTitle(errorShortDescription);
                            builder.setMessage(errorLongDescription);

                            builder.setNeutralButton(android.R.string.ok, (dialog, id) -> dialog.dismiss());

                            m_helpDialog = builder.create();
                            m_helpDialog.show();
                        });
                    }
                }

                Object valueObject = l_localValueItem.get("trending.value");
                if (valueObject != null)
                {
                    // The value type decides the format. A Value uses the item's unit, a Date uses
                    // the default locale's date-time format, and an LVALDate formats itself.
                    // Anything else is cast to LocalizedString, so any other type throws
                    // ClassCastException.
                    if (valueObject instanceof Value)
                    {
                        valueTextView.setText(((Value) valueObject).format(l_configurationItem.getUnit(), m_languageParser));
                    }
                    else if (valueObject instanceof Date)
                    {
                        DateFormat df = DateFormat.getDateTimeInstance();
                        valueTextView.setText(df.format(valueObject));
                    }
                    else if (valueObject instanceof LVALDate)
                    {
                        valueTextView.setText(((LVALDate) valueObject).format());
                    }
                    else
                    {
                        valueTextView.setText(((LocalizedString) valueObject).translateValue(m_languageParser));
                    }
                }
                else
                {
                    // A missing value or a missing value map both show an empty value text.
                    valueTextView.setText("");
                }
            }
            else
            {
                valueTextView.setText("");
            }
            return l_view;
        }

    }

    /**
     * Lists every locking id from the start id to the highest id, both included, each shown as
     * "id/highest".
     */
    private class SpinnerAdapter extends BaseAdapter
    {

        /**
         * Holds ids in ascending order, with each position one more than the one before it.
         */
        private ArrayList<Integer> lockingIds = new ArrayList<Integer>();

        private Activity context;

        private int endId;

        public SpinnerAdapter(Activity context)
        {

            this.context = context;

        }

        /**
         * Rebuilds the list on each call. For example start 3 and end 5 give [3, 4, 5]. If start
         * is greater than end, the list is empty.
         */
        public void setData(int startId, int endId)
        {
            int currentStartId = startId;
            this.endId = endId;
            lockingIds.clear();
            while (currentStartId < endId + 1)
            {
                Integer id = Integer.valueOf(currentStartId);
                lockingIds.add(id);
                currentStartId++;
            }

        }

        @Override
        public int getCount()
        {
            return lockingIds.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Positions past the end return null rather than throwing, and getItemId returns 0 in
            // the same case.
            if (lockingIds.size() <= position)
            {
                return null;
            }

            return lockingIds.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            if (lockingIds.size() <= position)
            {
                return 0;
            }

            return lockingIds.get(position)
                             .longValue();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            LayoutInflater layoutInflater = context.getLayoutInflater();
            CheckedTextView rowView = (CheckedTextView) layoutInflater.inflate(R.layout.spinner_dropdown_view, parent, false);
            // The height is set in pixels, because TextView.setHeight takes pixels, not
            // density-independent units.
            rowView.setHeight(60);
            // For example position 1 with ids [3, 4, 5] shows "4/5". The tag holds the same
            // Integer, and onItemSelected reads that tag back as the selected entry.
            rowView.setText(String.format("%s/%s", String.valueOf(getItem(position)), String.valueOf(endId)));
            rowView.setTag(getItem(position));

            return rowView;
        }
    }
}
