/*
 * Shows the blocking records read from a connected device. A spinner picks a blocking id, and a
 * list shows the configured fields with that entry's values. onStart registers this fragment with
 * the controller's listeners and loads data, and onStop removes it again. newBlockingData and the
 * command callbacks update the views through runOnUiThread. The reset button opens a confirmation
 * dialog, sends "reset.blocking" and shows a wait screen. m_resetIsPending and m_waitScreenIsShown
 * track that flow until showWaitScreen(false) ends it on success, error, failed connection or new
 * data.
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
import nl.peldevel.servicetoolapp.business.controller.BlockingListener;
import nl.peldevel.servicetoolapp.business.controller.ConnectionStatusListener;
import nl.peldevel.servicetoolapp.business.controller.DeviceStateListener;
import nl.peldevel.servicetoolapp.business.controller.invalidgateway.InvalidGatewayListener;
import nl.peldevel.servicetoolapp.business.controller.odboutofdate.ObdOutOfDateListener;
import nl.peldevel.servicetoolapp.data.BlockingData;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.Value;
import nl.peldevel.servicetoolapp.protocol.stltask.SendCommandStlTask;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.configuration.data.ConfigurationItem;
import nl.peldevel.servicetoolapp.util.data.LVALDate;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp.util.language.LocalizedString;
import nl.peldevel.servicetoolapp_android.R;

public class BlockingsFragment extends SubscreenFragment implements SendCommandStlTask.SendCommandResult, BlockingListener, View.OnClickListener, ConnectionStatusListener, DeviceStateListener, BatteryStatusListener, InvalidGatewayListener, ObdOutOfDateListener {

    /**
     * Set in onCreate and set again in onCreateView. A retained fragment gets onCreate once but
     * onCreateView for each new activity, so the second assignment keeps this pointing at the
     * current one.
     */
    private Activity m_activity;

    private LanguageParser m_languageParser;
    private BrandingParser m_brandingParser;

    private Button m_resetButton;
    /**
     * Kept across rotations because the instance is retained; onCreateView applies it to the newly
     * inflated wait screen.
     */
    private boolean m_waitScreenIsShown = false;
    /**
     * True from the reset-button tap until the dialog is cancelled or showWaitScreen(false) runs.
     * It stops a second dialog from opening, and it decides whether the error callbacks show the
     * reset-failed alert.
     */
    private boolean m_resetIsPending = false;

    private TextView m_blockingsText;

    private Spinner m_spinner;
    private SpinnerAdapter m_spinnerAdapter;

    private TextView m_noDataAvailable;

    private ListView m_listView;
    private BlockingAdapter m_blockingAdapter;

    private RelativeLayout m_topSection;

    private TextView m_subStatusText;
    private TextView m_statusText;
    private Button m_statusExpandButton;
    private Button m_statusHelpButton;
    private TextView m_connectedDeviceText;
    private ProgressBar m_connectionInProgressIndicator;
    private RelativeLayout m_waitScreen;
    private RelativeLayout m_colorBar;
    private ImageView m_batteryImage;
    private ImageView m_batteryChargeImage;
    private TextView m_batteryChargeText;
    private ProgressBar m_oldDataIndicator;

    /**
     * Blocking id taken from the tag of the chosen spinner row; while it is null,
     * updateToBlockings shows the starting id.
     */
    private Integer m_currentSelectedBlockingEntry = null;

    private LinearLayout m_overlayView;

    /**
     * Becomes true once reloadData gets past its null checks; until then newBlockingData triggers
     * a reload so that a model arriving after the view still fills the list.
     */
    private boolean hasSubScreen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fields, including the selected entry and the wait-screen flag, across
        // configuration changes; only the views are rebuilt, in onCreateView.
        setRetainInstance(true);

        m_activity = getActivity();
        m_languageParser = MainApplication.getMainApplication().getLanguageParser();
        m_brandingParser = MainApplication.getMainApplication().getBrandingParser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create the view.
        View view = inflater.inflate(R.layout.fragment_blockings, container, false);
        // Needed again here because onCreate is not repeated for a retained fragment when the
        // activity is recreated.
        m_activity = getActivity();

        m_spinnerAdapter = new SpinnerAdapter(m_activity);
        m_spinner = (Spinner)view.findViewById(R.id.dropdownSpinner);
        m_spinner.setAdapter(m_spinnerAdapter);

        m_listView = (ListView) view.findViewById(R.id.listView1);
        m_blockingAdapter = new BlockingAdapter(m_activity);
        m_listView.setAdapter(m_blockingAdapter);

        m_resetButton = (Button)view.findViewById(R.id.resetButton);
        m_resetButton.setOnClickListener(this);

        m_statusExpandButton = (Button) view.findViewById(R.id.statusExpandButton);
        m_statusExpandButton.setOnClickListener(this);

        m_topSection = (RelativeLayout) view.findViewById(R.id.topSection);
        m_subStatusText = (TextView) view.findViewById(R.id.subStatusView);
        m_statusText = (TextView) view.findViewById(R.id.statusView);
        m_statusHelpButton = (Button) view.findViewById(R.id.statusHelpButton);
        m_connectedDeviceText = (TextView) view.findViewById(R.id.connectedDeviceText);
        m_connectionInProgressIndicator = (ProgressBar) view.findViewById(R.id.connectionInProgressIndicator);
        m_waitScreen = (RelativeLayout) view.findViewById(R.id.waitScreen);
        m_colorBar = (RelativeLayout) view.findViewById(R.id.colorBar);
        m_batteryImage = (ImageView) view.findViewById(R.id.batteryImage);
        m_batteryChargeImage = (ImageView) view.findViewById(R.id.batteryChargeImage);
        m_batteryChargeText = (TextView) view.findViewById(R.id.batteryText);
        m_oldDataIndicator = (ProgressBar)view.findViewById(R.id.oldDataIndicator);
        m_noDataAvailable = (TextView)view.findViewById(R.id.no_data_available);
        m_noDataAvailable.setText(m_languageParser.textForId("1997"));
        m_blockingsText = (TextView)view.findViewById(R.id.labelSpinner);
        m_overlayView = (LinearLayout) view.findViewById(R.id.overlayView);
        // Localize texts
        m_blockingsText.setText(String.format("%s:", m_languageParser.textForId("3613")));
        m_resetButton.setText(m_languageParser.textForId("1980"));

        ((MainActivity)m_activity).setTitle(m_title);

        // Initialize the listener for the dropdown menu.
        m_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Get selected entry.
                m_currentSelectedBlockingEntry = (Integer)selectedItemView.getTag();
                reloadData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // If the wait screen was shown before a rotation, show it again.
        showWaitScreen(m_waitScreenIsShown);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Call only if the fragment is attached to the activity.
        if (!isAdded()) {
            return;
        }

        // Make sure we react to receiving new blocking data.
        MainApplication.getMainApplication().getController().setNewBlockingListener(this);

        MainApplication.getMainApplication().getController().setConnectionStatusListener(this);
        MainApplication.getMainApplication().getController().setNewDeviceStateListener(this);
        MainApplication.getMainApplication().getController().setBatteryStatusListener(this);

        // NOTE: Do not remove the line below! This code is to make sure we set our right status text immediately, before we switch the screens.
        MainApplication.getMainApplication().getController().sendConnectionUpdate();

        setupViews();

        // Now retrieve our data.
        reloadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the STL manager for fresh data on every resume; updateToBlockings makes the same
        // request whenever its data is missing or old.
        MainApplication.getMainApplication().getStlManager().requestData("error");
    }

    @Override
    public void onStop() {
        // Stop reacting to a receiver of blocking data.
        MainApplication.getMainApplication().getController().removeNewBlockingListener(this);

        MainApplication.getMainApplication().getController().removeConnectionStatusListener(this);
        MainApplication.getMainApplication().getController().removeNewDeviceStateListener(this);
        MainApplication.getMainApplication().getController().removeBatteryStatusListener(this);

        super.onStop();
    }

    @Override
    public void reloadData() {
        // Does nothing until the subscreen model and both adapters exist. The adapters are created
        // in onCreateView, and the model may be assigned later, so hasSubScreen is set only after
        // this check passes.
        if (m_subscreenModel == null || m_blockingAdapter == null || m_spinnerAdapter == null) return;
        hasSubScreen = true;

        List<String> keys;
        // A new list on each reload; BlockingAdapter keeps this reference rather than copying it.
        List<ConfigurationItem> items = new CopyOnWriteArrayList<ConfigurationItem>();
        // Give the blocking adapter data.
        Map<String, ConfigurationItem> configurationItems = m_subscreenModel.getAllSubscreenGroups();
        // Sort the keys by their numeric value.
        keys = new ArrayList<>(configurationItems.keySet());
        // Keys are compared as numbers, not as text. So {"10","2","9"} sorts to 2, 9, 10 instead
        // of 10, 2, 9. A key that is not numeric makes Double.valueOf throw NumberFormatException.
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String blo1, String blo2) {
                return Double.valueOf(blo1).compareTo(Double.valueOf(blo2));
            }
        });
        // Sort all the items given the sorted key.
        for (String key : keys) {
            items.add(configurationItems.get(key));
        }

        // Dereferenced on the next lines without a check, so reloadData relies on the controller
        // returning a blocking object here. updateToBlockings itself accepts null.
        BlockingData blockingData = MainApplication.getMainApplication().getController().getCurrentBlockingObject();
        m_blockingAdapter.setConfigurationItems(items);
        // The string ids are parsed, and the spinner lists every id from the starting id to the
        // highest, both included.
        m_spinnerAdapter.setData(Integer.valueOf(blockingData.getStartingId()), Integer.valueOf(blockingData.getHighestId()));

        updateToBlockings(blockingData, m_currentSelectedBlockingEntry);

        // The empty-state text depends on the configured fields, not on blocking values. A
        // configured screen with no blockings still shows the list, with blank values.
        if (items.size() > 0) {
            m_noDataAvailable.setVisibility(View.GONE);
            m_listView.setVisibility(View.VISIBLE);
        } else {
            m_noDataAvailable.setVisibility(View.VISIBLE);
            m_listView.setVisibility(View.GONE);
        }
    }

    @Override
    public void newBlockingData() {
        // m_subscreenModel can stay 'null' if it was not loaded in time to the blockings screen.
        if (!hasSubScreen && m_subscreenModel != null)
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadData();
                }
            });

        // Read on the calling thread and captured by the runnables below, so they all work on this
        // same snapshot.
        BlockingData blockings = MainApplication.getMainApplication().getController().getCurrentBlockingObject();
        // With zero blockings both adapters are replaced by empty new ones, so rows and spinner
        // ids from earlier data disappear; reloadData then refills them from the model.
        if (blockings.getAmountOfBlockings() == 0 && m_blockingAdapter != null && m_spinnerAdapter != null) {
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_blockingAdapter.notifyDataSetInvalidated();
                    m_blockingAdapter = new BlockingAdapter(m_activity);
                    m_listView.setAdapter(m_blockingAdapter);
                    m_spinnerAdapter.notifyDataSetInvalidated();
                    m_spinnerAdapter = new SpinnerAdapter(m_activity);
                    m_spinner.setAdapter(m_spinnerAdapter);
                    reloadData();
                }
            });
        } else if (m_blockingAdapter != null && m_spinnerAdapter != null) {
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateToBlockings(blockings, m_currentSelectedBlockingEntry);
                }
            });
        }

        // Any new data that arrives while a reset is pending closes the wait screen, and
        // showWaitScreen(false) also ends the pending reset.
        if (m_resetIsPending) {
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showWaitScreen(false);
                }
            });
        }
    }

    /**
     * Shows or hides the old-data overlay and then loads the chosen entry's values into the list.
     * Lines after the overlay touch the adapters directly, so callers run it on the UI thread, as
     * reloadData and the runnable in newBlockingData do.
     */
    public void updateToBlockings(BlockingData blockings, Integer lockingEntryId) {
        // Do not allow the user to reset blockings if they are old.
        if (blockings == null || blockings.isOldData()) {
            MainApplication.getMainApplication().getStlManager().requestData("error");
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_oldDataIndicator.setVisibility(View.VISIBLE);
                    m_overlayView.setVisibility(View.VISIBLE);
                    m_resetButton.setEnabled(false);
                }
            });
        } else {
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_oldDataIndicator.setVisibility(View.INVISIBLE);
                    m_overlayView.setVisibility(View.INVISIBLE);
                    m_resetButton.setEnabled(true);
                }
            });
        }


        // Without blockings the adapters keep whatever they showed before.
        if (blockings == null || blockings.getAmountOfBlockings() < 1) {
            return;
        }

        List<Map<String, Object>> data;

        // The ids are stored as strings, and parseInt throws NumberFormatException if one is not
        // numeric.
        int startId = Integer.parseInt(blockings.getStartingId());
        int highestId = Integer.parseInt(blockings.getHighestId());
        m_spinnerAdapter.setData(startId, highestId);

        // Data available:
        // 1) on activity start
        // 2) on spinner onItemSelect
        // 3) on new blockings data
        if (lockingEntryId == null) {
            //When the activity is just initiated there is no previously selected entry, so we select the first blocking available
            data = blockings.blockingForId(String.valueOf(startId));
        } else {
            //When the activity resumes, we restore the previously selected blocking entry. This gets overridden by 2) and 3), so this part might not be necessary.
            data = blockings.blockingForId(String.valueOf(m_currentSelectedBlockingEntry));
        }

        // An id with no record leaves the list's earlier values in place.
        if (data == null) return;

        Map<String, Object> items = new HashMap<String, Object>();

        // Each record is keyed by its "id" entry, which getItemView matches with
        // ConfigurationItem.getConfigurationId(). If two records share an id, the later one wins.
        for (Map<String, Object> dict : data) {
            items.put((String)dict.get("id"), dict);
        }

        m_blockingAdapter.setValueItems(items);
        m_blockingAdapter.notifyDataSetChanged();
        m_spinnerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v == m_statusExpandButton) {
            expandButtonClicked();
        }
        else if (v == m_resetButton) {
            // The flag is set before the dialog opens, so a second tap cannot stack dialogs.
            // Cancelling clears it in alertUser; otherwise showWaitScreen(false) clears it.
            if (!m_resetIsPending) {
                m_resetIsPending = true;
                String title = null;
                String message = m_languageParser.textForId("2058");
                String ok = m_languageParser.textForId("1003");
                String cancel = m_languageParser.textForId("1004");

                // Runs on OK: sends the reset with this fragment as the result callback and blocks
                // the screen until didProcessCommand, responseResultError, connectionHasFailed or
                // new data hides it.
                final Runnable on = new Runnable() {
                    @Override
                    public void run() {
                        MainApplication.getMainApplication().getStlManager().sendCommand("reset.blocking", BlockingsFragment.this);
                        showWaitScreen(true);
                    }
                };

                // A null title omits the dialog title. No cancel runnable is needed because
                // alertUser clears the pending flag itself.
                alertUser(m_activity, title, message, ok, on, cancel, null);
            }
        }
    }

    @Override
    public void connectionHasFailed(final ConnectionState connectionState) {
        super.connectionHasFailed(connectionState);

        // A null state changes nothing here. Otherwise a pending reset is reported as failed once
        // the connection drops.
        if (connectionState == null) {
            return;
        }

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_resetIsPending) {
                    showWaitScreen(false);
                    resetFailedAlert();
                }
            }
        });
    }

    /**
     * Builds and shows a dialog; each null text leaves out that title, message or button. Every
     * dialog made here clears m_resetIsPending when cancelled, through the negative button or the
     * cancel listener, but not when the positive button is used.
     */
    private void alertUser(Context context, String title, String message, String ok, final Runnable onOk, String cancel, final Runnable onCancel) {
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(context);

        if (title != null) {
            dlgAlert.setTitle(title);
        }

        if (message != null) {
            dlgAlert.setMessage(message);
        }

        if (ok != null) {
            dlgAlert.setPositiveButton(ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (onOk != null) {
                                onOk.run();
                            }
                            // Dismissed, not cancelled, so that the OnCancelListener set below
                            // leaves a reset asked for pending.
                            dialog.dismiss();
                        }
                    }
            );
        }

        if (cancel != null) {
            dlgAlert.setNegativeButton(cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (onCancel != null) {
                                onCancel.run();
                            }
                            m_resetIsPending = false;
                            dialog.cancel();
                        }
                    }
            );
        }

        // Runs for the back key or a tap outside the dialog, as well as for dialog.cancel(), so
        // each way out of the confirmation ends the pending state.
        dlgAlert.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        m_resetIsPending = false;
                    }
                }
        );

        dlgAlert.show();
    }

    @Override
    public void responseResultError() {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_resetIsPending) {
                    showWaitScreen(false);
                    resetFailedAlert();
                }
            }
        });
    }

    @Override
    public void responseAborted() {

    }

    @Override
    public void responseCommunicationError(String s) {

    }

    @Override
    public void didProcessCommand() {
        try {
            TimeUnit.SECONDS.sleep(2);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        MainApplication.getMainApplication().getStlManager().requestData("error");

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showWaitScreen(false);
            }
        });
    }

    /**
     * Called on the UI thread from the error callbacks, right after showWaitScreen(false).
     */
    private void resetFailedAlert() {
        String title = null;
        String message = m_languageParser.textForId("1972");
        String cancel = m_languageParser.textForId("818");
        // The failure notice has one button. The cancel text fills the positive slot with no
        // action; showWaitScreen(false) has already cleared the pending flag.
        alertUser(m_activity, title, message, cancel, null, null, null);
    }

    /**
     * Must run on the UI thread because it changes views; every caller here posts through
     * runOnUiThread or already runs there. Hiding also ends the pending reset, so each path that
     * closes the wait screen ends the reset flow.
     */
    private void showWaitScreen(boolean show) {
        if (show) {
            m_resetButton.setEnabled(false);
            m_waitScreen.setVisibility(View.VISIBLE);
            m_waitScreenIsShown = true;
        }
        else {
            m_resetButton.setEnabled(true);
            m_waitScreen.setVisibility(View.INVISIBLE);
            m_waitScreenIsShown = false;

            m_resetIsPending = false;
        }
    }

    /**
     * These overrides return the views and parsers stored in onCreate and onCreateView; views are
     * null before onCreateView has run.
     */
    @Override
    protected Activity getOwnActivity() {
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

    @Override
    public String getIcon() {
        return "menu_blockings";
    }

    /**
     * Lists consecutive blocking ids. Each row shows "id/endId" and carries the id as its tag for
     * the selection listener.
     */
    private class SpinnerAdapter extends BaseAdapter {

        private ArrayList<Integer> blockingIds;
        private Activity context;
        private int endId;

        public SpinnerAdapter(Activity context) {
            super();
            blockingIds = new ArrayList<>();
            this.context = context;
        }

        /**
         * Replaces the previous ids in place; the caller triggers notifyDataSetChanged.
         */
        public void setData(int fromId, int endId) {
            this.endId = endId;
            blockingIds.clear();

            // fromId 3 and endId 5 give 3, 4, 5; fromId greater than endId gives an empty list. If
            // endId is Integer.MAX_VALUE, endId + 1 wraps to a negative number and nothing is
            // added.
            for (int i = fromId; i < endId + 1; i++) {
                blockingIds.add(i);
            }
        }

        @Override
        public int getCount() { return blockingIds.size(); }

        @Override
        public Object getItem(int position) {
            // An out-of-range position returns null, which getView would show as "null/endId" with
            // a null tag.
            if (blockingIds.size() <= position) { return null;}

            return blockingIds.get(position);
        }

        @Override
        public long getItemId(int position) {
            if (blockingIds.size() <= position) { return 0;}

            // The item id is the blocking id itself, not the position.
            return (long) blockingIds.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call and convertView is not reused; the height of 60
            // is in pixels.
            CheckedTextView currentView = (CheckedTextView) context.getLayoutInflater().inflate(R.layout.spinner_dropdown_view, parent, false);
            currentView.setHeight(60);
            // With ids 3..5 and endId 5, position 0 reads "3/5".
            currentView.setText((getItem(position) + "/" + String.valueOf(endId)));
            currentView.setTag(getItem(position));
            return currentView;
        }
    }

    /**
     * One row per configuration item, either a header or a name/value row chosen by
     * getItemViewType. Values come from a map keyed by configuration id. Both setters replace the
     * stored reference, and updateToBlockings calls notifyDataSetChanged after setting the values.
     */
    private class BlockingAdapter extends SubScreenBaseAdapter {
        private List<ConfigurationItem> m_tableViewConfigurationItems = new CopyOnWriteArrayList<ConfigurationItem>();
        private Map<String, Object> m_tableViewValueItems = new ConcurrentHashMap<String, Object>();
        private LayoutInflater m_inflater;

        public BlockingAdapter(Activity activity) {
            m_inflater = activity.getLayoutInflater();
        }

        public void setConfigurationItems(List<ConfigurationItem> list) {
            m_tableViewConfigurationItems = list;
        }

        public void setValueItems(Map<String, Object> list) {
            m_tableViewValueItems = list;
        }

        @Override
        public int getCount() {
            return m_tableViewConfigurationItems != null ? m_tableViewConfigurationItems.size() : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // View type 1 is a header row.
            if (getItemViewType(position) == 1) {
                // Get the values.
                LocalizedString headerName = m_tableViewConfigurationItems.get(position).getLocalizedName();
                String headerText = headerName.translateValue(m_languageParser);

                return getHeaderView(m_inflater, headerText, convertView, parent);
            }
            else {
                return getItemView(position, convertView, parent);
            }
        }

        private View getItemView(int position, View convertView, ViewGroup parent) {
            ConfigurationItem item = m_tableViewConfigurationItems.get(position);
            View rowView;
            // On the BDR platform an item whose untranslated name is "11510" uses the error layout
            // instead of the normal row.
            boolean isErrorRow = MainApplication.getMainApplication().getAppModeController().isBDRPlatform() && item.getLocalizedName().originalValue().equals("11510");
            rowView = isErrorRow ? m_inflater.inflate(R.layout.list_item_error, parent, false) : m_inflater.inflate(R.layout.list_item, parent, false);
            // The record for this row, or null when the entry holds nothing for this configuration
            // id; the value then stays blank.
            Map<String, Object> text = (Map<String, Object>)m_tableViewValueItems.get(item.getConfigurationId());

            TextView textView = (TextView)rowView.findViewById(R.id.name);
            textView.setText (item.getLocalizedName().translateValue(m_languageParser));

            TextView valueView = (TextView)rowView.findViewById(R.id.value);

            if (text != null) {
                // The help button appears only on the BDR platform and only when the record holds
                // a Pair with both halves set under "trending.error_value".
                if (MainApplication.getMainApplication().getAppModeController().isBDRPlatform() && text.get("trending.error_value") != null) {
                    final Pair<Integer, Integer> errorValue = (Pair<Integer, Integer>) text.get("trending.error_value");
                    if (errorValue != null && errorValue.first != null && errorValue.second != null) {
                        final Button helpButton = (Button) rowView.findViewById(R.id.errorDescriptionButton);
                        helpButton.setVisibility(View.VISIBLE);
                        helpButton.setOnClickListener(view -> {
                            // The two numbers form one code: the first is shifted 8 bits left and
                            // ORed with the second. For example 2 and 5 give 2<<8|5 = 517, so the
                            // key is "error.code_517", with "_short" used as title and "_long" as
                            // text.
                            String errorTextKey = String.format("error.code_%d", errorValue.first << 8 | errorValue.second);
                            String shortMessage = m_languageParser.obdTextForId(errorTextKey + "_short");
                            String longMessage = m_languageParser.obdTextForId(errorTextKey + "_long");

                            AlertDialog.Builder helpAlert = new AlertDialog.Builder(getActivity());
                            helpAlert.setTitle(shortMessage);
                            helpAlert.setMessage(longMessage);
                            helpAlert.setNeutralButton(android.R.string.ok, (dialog, whichButton) -> dialog.dismiss());

                            m_helpDialog = helpAlert.create();
                            m_helpDialog.show();
                        });
                    }
                }

                // The display depends on the value's runtime type. A Value is formatted with the
                // item's unit and a Date with the default date-time format, while an LVALDate uses
                // its own format. Anything else is cast to LocalizedString, and any other type
                // throws ClassCastException.
                Object obj = text.get("trending.value");
                if (obj != null) {
                    // If the value is possibly complex, then pass it the unit as well.
                    if (obj instanceof Value) {
                        Value value = (Value)obj;

                        valueView.setText(value.format(item.getUnit(), m_languageParser));
                    }
                    else if (obj instanceof Date) {
                        valueView.setText(DateFormat.getDateTimeInstance().format((Date)obj));
                    }
                    else if (obj instanceof LVALDate) {
                        valueView.setText(((LVALDate)obj).format());
                    }
                    else {
                        valueView.setText(((LocalizedString)obj).translateValue(m_languageParser));
                    }
                } else {
                    valueView.setText("");
                }
            }
            else {
                valueView.setText("");
            }
            return rowView;

        }

        /**
         * Rows are not looked up through getItem or getItemId, so these return placeholder values.
         * isEnabled returning false makes every row unselectable.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }
}
