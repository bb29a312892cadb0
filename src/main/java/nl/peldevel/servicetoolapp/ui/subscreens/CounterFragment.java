/*
 * Shows the connected device's counter values as a list, with a status header and a reset button.
 * On start it binds its views and registers with the application controller for counter,
 * connection, device state and battery updates. It then loads the list on the UI thread, and
 * onStop removes the same four listeners. reloadData flattens the subscreen model's groups into
 * one ordered row list for the adapter. updateToCounters feeds the controller's latest counter
 * rows and metadata into that adapter, keyed by id. The reset button appears only when the user
 * level allows at least one group, and it opens a dialog listing those items.
 */
package nl.peldevel.servicetoolapp.ui.subscreens;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.MainActivity;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.BatteryStatusListener;
import nl.peldevel.servicetoolapp.business.controller.ConnectionStatusListener;
import nl.peldevel.servicetoolapp.business.controller.CounterListener;
import nl.peldevel.servicetoolapp.business.controller.DeviceStateListener;
import nl.peldevel.servicetoolapp.business.controller.invalidgateway.InvalidGatewayListener;
import nl.peldevel.servicetoolapp.business.controller.odboutofdate.ObdOutOfDateListener;
import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLevelController;
import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLoginListener;
import nl.peldevel.servicetoolapp.data.CounterData;
import nl.peldevel.servicetoolapp.data.Value;
import nl.peldevel.servicetoolapp.ui.edit.ResetCounterItem;
import nl.peldevel.servicetoolapp.ui.edit.ResetCountersFragment;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.configuration.data.ConfigurationItem;
import nl.peldevel.servicetoolapp.util.data.LVALDate;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp.util.language.LocalizedString;
import nl.peldevel.servicetoolapp_android.R;

/**
 * Displays a list of counters
 */
public class CounterFragment extends SubscreenFragment implements CounterListener, View.OnClickListener, ConnectionStatusListener, DeviceStateListener, BatteryStatusListener, UserLoginListener, InvalidGatewayListener, ObdOutOfDateListener {

    private ListView m_listView;
    /**
     * Replaced by a fresh instance in onStart and whenever newCounterData sees an empty counter
     * set; the ListView is re-pointed at each new one.
     */
    private CounterAdapter m_counterAdapter;
    /**
     * Taken from getActivity in onStart before any listener is registered; every runOnUiThread
     * call in this class goes through it.
     */
    private Activity m_activity;
    private Button m_resetCountersButton;
    private LanguageParser m_languageParser;
    private BrandingParser m_brandingParser;


    private RelativeLayout m_topSection;
    private TextView m_subStatusText;
    private TextView m_statusText;
    private Button m_statusHelpButton;
    private TextView m_connectedDeviceText;
    private Button m_statusExpandButton;
    private ProgressBar m_connectionInProgressIndicator;
    private ImageView m_batteryImage;
    private ImageView m_batteryChargeImage;
    private TextView m_batteryChargeText;
    private ProgressBar m_oldDataIndicator;
    private LinearLayout m_overlayView;
    private RelativeLayout m_colorBar;

    private TextView m_noDataAvailable;
    /**
     * Set once reloadData has run with both a model and an adapter present; until then
     * newCounterData builds the list itself, covering a model that arrives after start.
     */
    private boolean hasSubScreen = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this fragment instance across activity recreation, so the model and fields
        // survive; views are looked up again in onStart.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are only inflated here; lookup and wiring happen in onStart, which relies on
        // getView being non-null by then.
        return inflater.inflate(R.layout.fragment_counters, container, false);
    }

    public void onStart() {
        super.onStart();
        // Skips all setup when the fragment is not attached, since getActivity and getView would
        // not give usable objects.
        if (!isAdded()) {
            return;
        }

        m_activity = getActivity();
        m_languageParser = MainApplication.getMainApplication().getLanguageParser();
        m_brandingParser = MainApplication.getMainApplication().getBrandingParser();

        // A new adapter is created for this list on each start, so rows from a previous start are
        // not reused.
        m_listView = (ListView) getView().findViewById(R.id.listView1);

        m_activity = getActivity();

        m_counterAdapter = new CounterAdapter(m_activity);
        m_listView.setAdapter(m_counterAdapter);

        //Setup UI
        m_statusExpandButton = (Button) getView().findViewById(R.id.statusExpandButton);
        m_statusExpandButton.setOnClickListener(this);
        m_topSection = (RelativeLayout) getView().findViewById(R.id.topSection);
        m_subStatusText = (TextView) getView().findViewById(R.id.subStatusView);
        m_statusText = (TextView) getView().findViewById(R.id.statusView);
        m_statusHelpButton = (Button) getView().findViewById(R.id.statusHelpButton);
        m_connectedDeviceText = (TextView) getView().findViewById(R.id.connectedDeviceText);
        m_connectionInProgressIndicator = (ProgressBar) getView().findViewById(R.id.connectionInProgressIndicator);
        m_colorBar = (RelativeLayout) getView().findViewById(R.id.colorBar);

        m_resetCountersButton = (Button) getView().findViewById(R.id.resetButton);

        m_batteryImage = (ImageView) getView().findViewById(R.id.batteryImage);
        m_batteryChargeImage = (ImageView) getView().findViewById(R.id.batteryChargeImage);
        m_batteryChargeText = (TextView) getView().findViewById(R.id.batteryText);
        m_oldDataIndicator = (ProgressBar) getView().findViewById(R.id.oldDataIndicator);

        m_noDataAvailable = (TextView) getView().findViewById(R.id.no_data_available);
        // Texts such as this one are resolved by id through the language parser rather than
        // Android string resources.
        m_noDataAvailable.setText(m_languageParser.textForId("1997"));
        m_overlayView = (LinearLayout) getView().findViewById(R.id.overlayView);

        ((MainActivity) m_activity).setTitle(m_title);

        // Each of these four registrations is undone in onStop; sendConnectionUpdate is called
        // only after them, so any update it triggers reaches this fragment.
        MainApplication.getMainApplication().getController().setNewCounterListener(this);
        MainApplication.getMainApplication().getController().setConnectionStatusListener(this);
        MainApplication.getMainApplication().getController().setNewDeviceStateListener(this);
        MainApplication.getMainApplication().getController().setBatteryStatusListener(this);
        MainApplication.getMainApplication().getController().sendConnectionUpdate();

        m_resetCountersButton.setText(m_languageParser.textForId("1984"));
        m_resetCountersButton.setOnClickListener(this);
        setupViews();

        // Loading the list and toggling the reset button touch views, so both are posted to the UI
        // thread; reloadData also applies the controller's current counter data.
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                reloadData();
                checkResetButtonVisibility();
            }
        });
    }

    @Override
    public void onStop() {
        // Mirrors the four registrations in onStart so the controller stops calling into a stopped
        // fragment.
        MainApplication.getMainApplication().getController().removeNewCounterListener(this);
        MainApplication.getMainApplication().getController().removeConnectionStatusListener(this);
        MainApplication.getMainApplication().getController().removeNewDeviceStateListener(this);
        MainApplication.getMainApplication().getController().removeBatteryStatusListener(this);
        super.onStop();
    }

    /**
     * Rebuilds the rows from the subscreen model: groups in the model's order, and within each
     * group items by key in plain string order, so keys "1", "10", "2" keep that order. Does
     * nothing until both model and adapter exist.
     */
    public void reloadData() {
        if (m_subscreenModel == null || m_counterAdapter == null) {
            return;
        }
        hasSubScreen = true;
        List<ConfigurationItem> translated = new CopyOnWriteArrayList<ConfigurationItem>();

        List<String> groups = new ArrayList<>(m_subscreenModel.getGroupNames());
        for (String group : groups) {
            Map<String, ConfigurationItem> cfitems = m_subscreenModel.getSubscreenGroup(group);
            List<String> keys = new ArrayList(cfitems.keySet());
            Collections.sort(keys, new Comparator<String>() {
                public int compare(String o1, String o2) {
                    return o1.compareTo(o2);
                }
            });

            for (String key : keys) {
                translated.add(cfitems.get(key));
            }
        }
        // Decided from the flattened list, so a model with groups but no items still shows the
        // no-data text.
        if (translated.size() > 0) {
            m_noDataAvailable.setVisibility(View.GONE);
            m_listView.setVisibility(View.VISIBLE);
        } else {
            m_noDataAvailable.setVisibility(View.VISIBLE);
            m_listView.setVisibility(View.GONE);
        }
        m_counterAdapter.setConfigurationItems(translated);
        // Apply the last counter data known to the controller
        CounterData counterData = MainApplication.getMainApplication().getController().getCurrentCounterObject();
        this.updateToCounters(counterData);
    }

    /**
     * Shows the reset button only when at least one item lies in a group the current user level
     * may reset; runs on start and after each login attempt.
     */
    private void checkResetButtonVisibility() {
        if (getItemsAllowedToReset().size() > 0) {
            m_resetCountersButton.setVisibility(View.VISIBLE);
        } else {
            m_resetCountersButton.setVisibility(View.GONE);
        }
    }

    /**
     * Collects items from allowed groups in the model's group order, with keys compared as
     * numbers, so "2" sorts before "10". A key that is not a number makes Double.valueOf throw
     * NumberFormatException. Returns an empty list when there is no model or no group names.
     */
    private List<ConfigurationItem> getItemsAllowedToReset() {
        List<ConfigurationItem> translated = new ArrayList<ConfigurationItem>();
        if (m_subscreenModel != null && m_subscreenModel.getGroupNames() != null) {
            for (String group : m_subscreenModel.getGroupNames()) {
                if (allowedGroups().contains(group)) {
                    Map<String, ConfigurationItem> cfitems = m_subscreenModel.getSubscreenGroup(group);
                    List<String> keys = new ArrayList(cfitems.keySet());
                    Collections.sort(keys, new Comparator<String>() {
                        public int compare(String o1, String o2) {
                            Double x = Double.valueOf(o1);
                            Double y = Double.valueOf(o2);
                            return x.compareTo(y);
                        }
                    });

                    for (String key : keys) {
                        translated.add(cfitems.get(key));
                    }
                }
            }
        }
        return translated;
    }

    /**
     * Each level adds one group to the level below: USER may reset group "1", SERVICE "1" and "2",
     * and so on up to DEVELOPER with "1" to "5". Any other level gets no groups, which hides the
     * reset button.
     */
    private List<String> allowedGroups() {
        UserLevelController.UserLevel currentUserLevel = MainApplication.getMainApplication().getUserLevelController().getCurrentUserLevel();
        switch (currentUserLevel) {
            case USER:
                return Arrays.asList(new String[]{"1"});
            case SERVICE:
                return Arrays.asList(new String[]{"1", "2"});
            case EXPERT:
                return Arrays.asList(new String[]{"1", "2", "3"});
            case MANUFACTURER:
                return Arrays.asList(new String[]{"1", "2", "3", "4"});
            case DEVELOPER:
                return Arrays.asList(new String[]{"1", "2", "3", "4", "5"});
            default:
                return new ArrayList<String>();
        }
    }

    /**
     * Controller callback for new counter data. If the list was never built, it builds it first.
     * An empty counter set swaps in a new adapter and reloads, clearing old rows; otherwise rows
     * are updated in place and redrawn. The list is untouched before onStart has created an
     * adapter.
     */
    public void newCounterData() {
        if (!hasSubScreen && m_subscreenModel != null) {
            this.reloadData();
        }
        CounterData counterData = MainApplication.getMainApplication().getController().getCurrentCounterObject();
        if (counterData.getCounterItems().size() == 0 && m_counterAdapter != null) {

            m_activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Tells the list that the old adapter's data is no longer valid before a new,
                    // empty adapter replaces it.
                    m_counterAdapter.notifyDataSetInvalidated();

                    m_counterAdapter = new CounterAdapter(m_activity);
                    m_listView.setAdapter(m_counterAdapter);
                    reloadData();
                }
            });
        } else if (m_counterAdapter != null) {
            // updateToCounters runs on the calling thread and only swaps the adapter's maps; the
            // redraw itself is posted to the UI thread.
            this.updateToCounters(counterData);
            m_activity.runOnUiThread(new Runnable() {
                public void run() {
                    m_counterAdapter.notifyDataSetChanged();
                }
            });
        }
    }


    /**
     * Missing, empty or old data requests fresh "counter" data, shows the waiting indicator and
     * overlay, and disables resetting; good data hides them and enables the button. Unless
     * counters is null, its rows are then indexed by their "id" entry, so a row with id "17" is
     * shown for the item whose configuration id is "17".
     */
    public void updateToCounters(CounterData counters) {
        if (null == counters || counters.isEmpty() || counters.isOldData()) {
            MainApplication.getMainApplication().getStlManager().requestData("counter");
            m_activity.runOnUiThread(
                    new Runnable() {
                        public void run() {
                            m_oldDataIndicator.setVisibility(View.VISIBLE);
                            m_overlayView.setVisibility(View.VISIBLE);
                            m_resetCountersButton.setEnabled(false);
                        }
                    });
        } else {
            m_activity.runOnUiThread(new Runnable() {
                public void run() {
                    m_oldDataIndicator.setVisibility(View.INVISIBLE);
                    m_overlayView.setVisibility(View.INVISIBLE);
                    m_resetCountersButton.setEnabled(true);
                }
            });
        }

        // Null data brings no rows, so the adapter keeps its previous values and metadata.
        if (counters == null) {
            return;
        }

        Map<String, Object> valueItems = new HashMap<String, Object>();
        for (Map<String, Object> item : counters.getCounterItems()) {

            String id = (String) item.get("id");
            // A later row with the same id replaces the earlier one.
            valueItems.put(id, item);
        }

        m_counterAdapter.setValueItems(valueItems);
        // Written directly because the outer class can reach the adapter's private field;
        // getItemView reads it for each row.
        m_counterAdapter.m_metadata = counters.getMetaData();
    }

    //********** OnClickListener Methods **************

    @Override
    public void onClick(View v) {
        if (v == m_statusExpandButton) {
            expandButtonClicked();
        } else if (v == m_resetCountersButton) {

            // Lists exactly the items the current user level may reset, in the order
            // getItemsAllowedToReset returns them, each converted with the language parser.
            List<ResetCounterItem> items = new ArrayList<ResetCounterItem>();
            for (ConfigurationItem item : this.getItemsAllowedToReset()) {
                items.add(ResetCounterItem.create(item, m_languageParser));
            }

            FragmentManager fm = m_activity.getFragmentManager();

            ResetCountersFragment resetCountersFragment = ResetCountersFragment.createResetCountersFragment(items);
            resetCountersFragment.setRetainInstance(true);
            // Retained like this fragment and shown under the tag "reset-counters" in the
            // activity's fragment manager.
            resetCountersFragment.show(fm, "reset-counters");
        }
    }

    @Override
    public void loginSucceeded() {
        // The user level may have changed, so the reset button's visibility is checked again after
        // both outcomes.
        this.checkResetButtonVisibility();
    }

    @Override
    public void loginFailed() {
        this.checkResetButtonVisibility();
    }

    /**
     * Basic Adapter to show ConfigurationItems in a listView
     */
    private class CounterAdapter extends SubScreenBaseAdapter {

        /**
         * Row order, including group header rows; getView takes the row at the list position from
         * here.
         */
        private List<ConfigurationItem> m_tableViewConfigurationItems;
        /**
         * Counter rows keyed by configuration id, replaced as a whole by setValueItems.
         */
        private Map<String, Object> m_tableViewValueItems;
        /**
         * Status codes keyed by configuration id, read while binding each row; null until
         * updateToCounters sets it.
         */
        private Map<String, Object> m_metadata;

        private LayoutInflater m_inflater;


        public CounterAdapter(Activity activity) {
            // Both start empty, so getCount is 0 and getItemView finds no value until data is set.
            m_tableViewConfigurationItems = new CopyOnWriteArrayList<ConfigurationItem>();
            m_tableViewValueItems = new ConcurrentHashMap<String, Object>();

            m_inflater = activity.getLayoutInflater();
        }

        public void setConfigurationItems(List<ConfigurationItem> configurationItems) {
            this.m_tableViewConfigurationItems = configurationItems;
        }

        public void setValueItems(Map<String, Object> valueItems) {
            this.m_tableViewValueItems = valueItems;
        }

        @Override
        public int getCount() {
            int count = 0;

            // A null list passed to setConfigurationItems shows no rows instead of failing.
            if (m_tableViewConfigurationItems != null) {
                count = m_tableViewConfigurationItems.size();
            }

            return count;
        }

        @Override
        public Object getItem(int position) {
            // Rows carry no item objects or ids; getView reads the configuration list directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row, header or item, is display only and cannot be selected.
            return false;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // View type 1 marks a group header, everything else is an item row
            if (getItemViewType(position) != 1) {
                return getItemView(position, view, parent);
            }
            // Header rows come from the same item list and use the item's localized name as their
            // title.
            ConfigurationItem item = m_tableViewConfigurationItems.get(position);
            String title = item.getLocalizedName().translateValue(m_languageParser);
            return getHeaderView(m_inflater, title, view, parent);
        }

        /**
         * Binds one counter row, reusing the given view when the list passes one. The value comes
         * from "trending.value", formatted by its type: a Value with the item's unit, a Date as
         * default date-time, an LVALDate by its own format, anything else as a LocalizedString.
         * Without it, "original.value" is shown as text, or "-" when neither exists. An item with
         * no counter row shows an empty value.
         */
        public View getItemView(int index, View view, ViewGroup parent) {
            if (view == null) {
                view = m_inflater.inflate(R.layout.list_item, parent, false);
            }

            ConfigurationItem configurationItem = m_tableViewConfigurationItems.get(index);
            Map<String, Object> valueItem = (Map<String, Object>) m_tableViewValueItems.get(configurationItem.getConfigurationId());

            TextView textAttr = (TextView) view.findViewById(R.id.name);
            TextView textValue = (TextView) view.findViewById(R.id.value);

            String name = configurationItem.getLocalizedName().translateValue(m_languageParser);
            textAttr.setText(name);
            TextView configurationId = (TextView) view.findViewById(R.id.configurationId);
            // Hidden by default because a reused view may still show a previous item's code.
            configurationId.setVisibility(View.GONE);
            if (configurationItem.getCode() != null && !configurationItem.getCode().equals("")) {
                configurationId.setVisibility(View.VISIBLE);
                // With isBDRPlatform set the bare code is shown, otherwise it is prefixed, so code
                // "A1" becomes "ID: A1".
                configurationId.setText(isBDRPlatform ? configurationItem.getCode() : String.format("ID: %s", configurationItem.getCode()));
            }

            if (valueItem != null) {
                Object trendingValue = valueItem.get("trending.value");

                if (trendingValue != null) {
                    if (trendingValue instanceof Value) {
                        textValue.setText(((Value) trendingValue).format(configurationItem.getUnit(), m_languageParser));
                    } else if (trendingValue instanceof Date) {
                        DateFormat dateFormatter = DateFormat.getDateTimeInstance();
                        textValue.setText(dateFormatter.format(trendingValue));
                    } else if (trendingValue instanceof LVALDate) {
                        textValue.setText(((LVALDate) trendingValue).format());
                    } else {
                        textValue.setText(((LocalizedString) trendingValue).translateValue(m_languageParser));
                    }
                } else {
                    Object originalValue = valueItem.get("original.value");
                    if (originalValue != null) {
                        textValue.setText(originalValue.toString());
                    } else {
                        textValue.setText("-");
                    }
                }
            } else {
                textValue.setText("");
            }

            // Defaults to "Ok" when no metadata was received; when metadata exists but has no
            // entry for this id, the code becomes null.
            String metadataCode = "Ok";
            if (m_metadata != null) {
                metadataCode = (String) m_metadata.get(configurationItem.getConfigurationId());
            }

            // Hands the name, code and value views with the status code to getMetaDataItemView on
            // every bind.
            getMetaDataItemView(textAttr, configurationId, textValue, metadataCode);

            return view;
        }
    }

    /**
     * These getters give SubscreenFragment this fragment's activity, header views and parsers;
     * each returns null until the first onStart has assigned it.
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
        // Fixed icon name reported for this screen.
        return "menu_counters";
    }
}
