package nl.peldevel.servicetoolapp.ui.subscreens;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.MainActivity;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.BatteryStatusListener;
import nl.peldevel.servicetoolapp.business.controller.ConnectionStatusListener;
import nl.peldevel.servicetoolapp.business.controller.DeviceStateListener;
import nl.peldevel.servicetoolapp.business.controller.TrendingListener;
import nl.peldevel.servicetoolapp.business.controller.invalidgateway.InvalidGatewayListener;
import nl.peldevel.servicetoolapp.data.TrendingData;
import nl.peldevel.servicetoolapp.data.Value;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.configuration.data.ConfigurationItem;
import nl.peldevel.servicetoolapp.util.data.LVALDate;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp.util.language.LocalizedString;
import nl.peldevel.servicetoolapp_android.R;

/**
 * This fragment shows all items of the trending subscreen
 */
public class TrendingFragment
        extends SubscreenFragment
        implements TrendingListener,
        View.OnClickListener,
        ConnectionStatusListener,
        DeviceStateListener,
        BatteryStatusListener,
        InvalidGatewayListener {

    /**
     * Adapter for the trending screen
     */
    private class TrendingAdapter extends SubScreenBaseAdapter {

        /**
         * Per-item status from the trending data, keyed by configuration id. While it is null,
         * every row is shown with the status "Ok".
         */
        private Map<String, Object> m_metadata;

        /**
         * Stays empty until setSelectedGroup is called. No group has that key, so getCount returns
         * 0 until then.
         */
        String m_currentlySelectedGroup = "";
        /**
         * Group id to its configuration items, in the display order built by reloadData. Row
         * positions index into these lists.
         */
        private Map<String, List<ConfigurationItem>> m_tableViewConfigurationItems =
                new ConcurrentHashMap<String, List<ConfigurationItem>>();

        /**
         * Group id to a map of configuration id to trending item. updateToTrending fills it for
         * every configured group, so getItemView can find the current group's map.
         */
        private Map<String, Map<String, Object>> m_tableViewValueItems = new ConcurrentHashMap<String, Map<String, Object>>();

        private LayoutInflater m_inflater;

        public TrendingAdapter(Activity parent) {
            m_inflater = parent.getLayoutInflater();
        }

        public void setConfigurationItems(Map<String, List<ConfigurationItem>> items) {
            m_tableViewConfigurationItems = items;
        }

        public void setValueItems(Map<String, Map<String, Object>> items) {
            m_tableViewValueItems = items;
        }

        public void setSelectedGroup(String group) {
            m_currentlySelectedGroup = group;
        }

        /**
         * Returns 1 for header rows and 0 for item rows, and getView branches on the same values.
         * It is only reached for positions below getCount, so the selected group has a list here.
         */
        public int getItemViewType(int position) {
            // Header items have the type "header"
            ConfigurationItem ci = m_tableViewConfigurationItems.get(m_currentlySelectedGroup).get(position);
            if (ci.getType().equals("header"))
                return 1;

            return 0;
        }

        @Override
        public int getCount() {
            List<ConfigurationItem> itemList = m_tableViewConfigurationItems.get(m_currentlySelectedGroup);
            if (itemList != null)
                return itemList.size();

            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);

            //Header view
            if (type == 1) {
                String name = m_tableViewConfigurationItems.get(m_currentlySelectedGroup).get(position).getLocalizedName().translateValue(m_languageParser);
                return getHeaderView(m_inflater, name, convertView, parent);
            }

            // Item view with just name and value
            return getItemView(position, convertView, parent);
        }

        private View getItemView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = m_inflater.inflate(R.layout.list_item, parent, false);
            }

            ConfigurationItem cfgItem = m_tableViewConfigurationItems.get(m_currentlySelectedGroup).get(position);

            // Looked up by configuration id, the same key updateToTrending uses when it stores
            // items under their "id" entry. A null result means no trending item has arrived yet
            // for this row.
            Map<String, Object> valueItem = (Map<String, Object>) m_tableViewValueItems.get(m_currentlySelectedGroup).get(cfgItem.getConfigurationId());

            // Set the name and value textviews
            TextView textViewName = (TextView) convertView.findViewById(R.id.name);
            TextView textViewId = (TextView) convertView.findViewById(R.id.configurationId);
            // The id view is hidden by default and shown only when the item has a non-empty code.
            // Recycled rows would otherwise keep the previous row's id text.
            textViewId.setVisibility(View.GONE);
            TextView textViewValue = (TextView) convertView.findViewById(R.id.value);

            textViewName.setText(cfgItem.getLocalizedName().translateValue(m_languageParser));
            textViewName.setTextColor(Color.BLACK);

            textViewValue.setTextColor(Color.BLACK);
            if (cfgItem.getCode() != null && !cfgItem.getCode().equals("")) {
                textViewId.setVisibility(View.VISIBLE);
                // On the BDR platform the bare code is shown; elsewhere it gets a prefix, for
                // example code "42" becomes "ID: 42".
                String textId = isBDRPlatform ? cfgItem.getCode() : String.format("ID: %s", cfgItem.getCode());
                textViewId.setText(textId);
            }

            if (valueItem != null) {
                // The type of the stored value decides how it is formatted. Any type other than
                // Value, Date or LVALDate must be a LocalizedString, or the cast below throws
                // ClassCastException.
                Object trendingValue = valueItem.get("trending.value");

                if (trendingValue != null) {
                    if (trendingValue instanceof Value) {
                        Value configValue = (Value) trendingValue;
                        textViewValue.setText(configValue.format(cfgItem.getUnit(), m_languageParser));
                    } else if (trendingValue instanceof Date) {
                        // Formats with the default locale's date and time style.
                        DateFormat dateFormat = DateFormat.getDateTimeInstance();
                        textViewValue.setText(dateFormat.format(trendingValue));
                    } else if (trendingValue instanceof LVALDate) {
                        textViewValue.setText(((LVALDate) trendingValue).format());
                    } else {
                        LocalizedString s = (LocalizedString) trendingValue;
                        textViewValue.setText(s.translateValue(m_languageParser));
                    }
                } else {
                    // Show the original value if no translated trending value is available
                    Object originalValue = valueItem.get("original.value");
                    if (originalValue != null) {
                        textViewValue.setText(originalValue.toString());
                    } else {
                        // An item exists for this row but has neither a trending nor an original
                        // value.
                        textViewValue.setText("-");
                    }
                }
            } else {
                // No item for this row yet, so the value stays blank instead of "-".
                textViewValue.setText("");
            }

            // With metadata present, an id with no entry gives a null status.
            String metaData = m_metadata != null ?
                    (String) m_metadata.get(cfgItem.getConfigurationId()) : "Ok";
            getMetaDataItemView(textViewName, textViewId, textViewValue, metaData);
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows are read-only; no item can be selected or clicked.
            return false;
        }
    };

    private ListView m_listView;
    private TrendingAdapter m_trendingAdapter;

    private LinearLayout m_tabsSection;

    private List<GroupAwareButton> m_buttons = new CopyOnWriteArrayList<GroupAwareButton>();

    /**
     * Back reference to the main activity
     */
    private Activity m_activity;

    /**
     * Handles delayed requests for trending data
     */
    private Handler trendingHandler;

    /**
     * LanguageParser for translatable Strings
     */
    private LanguageParser m_languageParser;

    /**
     * Currently selected group to display
     */
    private String m_currentSelectedGroup = "1";

    /**
     * Boolean to indicate whether a delayed data request is currently pending.
     */
    private boolean handlerActive;

    /**
     * Progress indicator, showing that the list view might not contain the latest data
     */
    private ProgressBar m_oldDataIndicator;

    /**
     * View to visualize stale data
     */
    private LinearLayout m_overlayView;


    /**
     * TextView indicating that no data is available
     */
    private TextView m_noDataAvailable;

    /**
     * Top section views
     */
    private RelativeLayout m_topSection;
    private TextView m_statusText;
    private TextView m_subStatusText;
    private Button m_statusHelpButton;
    private TextView m_connectedDeviceText;
    private Button m_statusExpandButton;
    private ImageView m_batteryImage;
    private TextView m_batteryChargeText;
    private ImageView m_batteryChargeImage;
    private ProgressBar m_connectionInProgressIndicator;
    private RelativeLayout m_colorBar;
    private BrandingParser m_brandingParser;

    /**
     * Retain the instance so that it does not get re-initialized every time the UI is changed
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment object and its fields survive configuration changes. View references are
        // looked up again in every onStart because the views are recreated.
        setRetainInstance(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trending, container, false);
        return view;
    }

    /**
     * Called when the fragment starts, re-init of all layout params
     */
    @Override
    public void onStart() {
        super.onStart();

        // getView() and getActivity() are needed below, so nothing is set up while the fragment is
        // detached.
        if (!this.isAdded()) {
            return;
        }

        m_languageParser = MainApplication.getMainApplication().getLanguageParser();
        m_brandingParser = MainApplication.getMainApplication().getBrandingParser();

        // Get references to the underlying views
        m_tabsSection = (LinearLayout) getView().findViewById(R.id.buttonSection);
        m_listView = (ListView) getView().findViewById(R.id.listView1);

        // Store the parent activity
        m_activity = getActivity();

        m_trendingAdapter = new TrendingAdapter(m_activity);
        m_listView.setAdapter(m_trendingAdapter);

        //Add expand button click listener
        m_statusExpandButton = (Button) getView().findViewById(R.id.statusExpandButton);
        m_statusExpandButton.setOnClickListener(this);

        m_topSection = (RelativeLayout) getView().findViewById(R.id.topSection);
        m_statusText = (TextView) getView().findViewById(R.id.statusView);
        m_subStatusText = (TextView) getView().findViewById(R.id.subStatusView);
        m_statusHelpButton = (Button) getView().findViewById(R.id.statusHelpButton);
        m_connectedDeviceText = (TextView) getView().findViewById(R.id.connectedDeviceText);
        m_connectionInProgressIndicator = (ProgressBar) getView().findViewById(R.id.connectionInProgressIndicator);
        m_colorBar = (RelativeLayout) getView().findViewById(R.id.colorBar);
        m_batteryImage = (ImageView) getView().findViewById(R.id.batteryImage);
        m_batteryChargeImage = (ImageView) getView().findViewById(R.id.batteryChargeImage);
        m_batteryChargeText = (TextView) getView().findViewById(R.id.batteryText);

        m_oldDataIndicator = (ProgressBar) getView().findViewById(R.id.oldDataIndicator);
        m_noDataAvailable = (TextView) getView().findViewById(R.id.no_data_available);
        m_noDataAvailable.setText(m_languageParser.textForId("1997"));
        m_noDataAvailable.setVisibility(View.INVISIBLE);

        m_overlayView = (LinearLayout) getView().findViewById(R.id.overlayView);

        //Set title in main activity
        ((MainActivity) m_activity).setTitle(m_title);

        //Register listener
        registerListeners();

        setupViews();

        // Make sure that the data will be updated
        trendingHandler = new Handler();
        // reloadData must run before requestVisibleItems, because the request reads the
        // configuration lists that reloadData installs in the adapter.
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadData();
                requestVisibleItems();
            }
        });
    }

    /**
     * Called when the fragment stops, remove all listeners and handlers
     */
    @Override
    public void onStop() {
        // Relinquish the trending listener
        unregisterListeners();
        // Drops any pending requestVisibleItems so it cannot run after the fragment stops.
        // Clearing the flag lets the next start schedule a new request.
        trendingHandler.removeCallbacksAndMessages(null);
        handlerActive = false;
        super.onStop();
    }

    private void registerListeners() {
        MainApplication.getMainApplication().getController().setNewTrendingListener(this);
        MainApplication.getMainApplication().getController().setConnectionStatusListener(this);
        MainApplication.getMainApplication().getController().setNewDeviceStateListener(this);
        MainApplication.getMainApplication().getController().setBatteryStatusListener(this);
        // Called only after the listeners are registered, so the connection update it asks for can
        // reach this fragment.
        MainApplication.getMainApplication().getController().sendConnectionUpdate();
    }

    private void unregisterListeners() {
        MainApplication.getMainApplication().getController().removeNewTrendingListener(this);
        MainApplication.getMainApplication().getController().removeConnectionStatusListener(this);
        MainApplication.getMainApplication().getController().removeNewDeviceStateListener(this);
        MainApplication.getMainApplication().getController().removeBatteryStatusListener(this);
    }

    /**
     * Reloads the configuration data and rebuilds the group tabs
     */
    @Override
    public void reloadData() {
        // Fresh maps are handed to the adapter as a whole, so code still holding the old maps
        // keeps a consistent view.
        Map<String, List<ConfigurationItem>> groups = new ConcurrentHashMap<String, List<ConfigurationItem>>();

        // Empty value items, filled by updateToTrending
        ConcurrentHashMap<String, Map<String, Object>> content = new ConcurrentHashMap<String, Map<String, Object>>();

        // Before onStart has found the views there is no tab section to fill, so nothing is built.
        if (m_subscreenModel == null || m_tabsSection == null) {
            return;
        }

        m_tabsSection.removeAllViews();

        // Get the group names
        List<String> sortedGroups = new ArrayList<String>();
        for (String s : m_subscreenModel.getGroupNames()) {
            // Items in "noGroup" belong to no tab and are left out of the adapter.
            if (s.equals("noGroup"))
                continue;

            sortedGroups.add(s);

            // Convert the map to a list of ConfigurationItems
            List<ConfigurationItem> configList = new ArrayList<ConfigurationItem>();
            groups.put(s, configList);

            // Sort the keys so that we get a sorted list to show to the user
            Map<String, ConfigurationItem> items = m_subscreenModel.getSubscreenGroup(s);
            List<String> sortedKeys = new ArrayList<String>(items.keySet());

            // Item keys are compared as numbers, so "2" comes before "10" and "1.5" falls between
            // "1" and "2". A key that is not numeric throws NumberFormatException.
            Collections.sort(sortedKeys,
                    new Comparator<String>() {
                        @Override
                        public int compare(String s1, String s2) {
                            Double key1 = Double.valueOf(s1);
                            Double key2 = Double.valueOf(s2);

                            return key1.compareTo(key2);
                        }
                    }
            );

            for (String key : sortedKeys) {
                configList.add(items.get(key));
            }
        }

        // Group ids are compared as integers, so every group name except "noGroup" must parse as
        // an int.
        Collections.sort(sortedGroups,
                new Comparator<String>() {
                    @Override
                    public int compare(String s1, String s2) {
                        Integer key1 = Integer.valueOf(s1);
                        Integer key2 = Integer.valueOf(s2);

                        return key1.compareTo(key2);
                    }
                }
        );
        // Add the group panels
        m_buttons = new CopyOnWriteArrayList<GroupAwareButton>();

        // Weight 1 for every button, so the tabs share the width equally.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
        layoutParams.setMargins(0, 0, 0, 0);

        // Button text size
        float size = 12;

        for (String key : sortedGroups) {
            String name = groupName(key);
            // Groups without a label, such as "0", get no tab, but their items remain in the
            // adapter's configuration map.
            if (name != null) {
                GroupAwareButton button = new GroupAwareButton(m_activity);
                // groupName returns a text id, which is translated here before being shown.
                button.setText(m_languageParser.textForId(name).toUpperCase());
                button.setTextColor(Color.parseColor("#3d3d3d"));
                button.setTextSize(size);
                button.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                button.setBackgroundResource(R.drawable.tab_button);
                button.setGroupId(key);
                button.setPadding(0, 0, 0, 0);
                button.setLayoutParams(layoutParams);
                button.setOnClickListener(this);

                m_buttons.add(button);
                m_tabsSection.addView(button);
            }
        }

        //Set data and configuration items and reset lists' view
        m_trendingAdapter.setSelectedGroup(m_currentSelectedGroup);
        m_trendingAdapter.setConfigurationItems(groups);
        m_trendingAdapter.setValueItems(content);

        // Select the previously selected tab or the first one
        boolean requestedSelectedFound = false;
        for (GroupAwareButton button : m_buttons) {
            if (button.getGroupId().equals(m_currentSelectedGroup)) {
                button.setSelected(true);
                requestedSelectedFound = true;
            }
        }

        // Selected group not found
        if (!requestedSelectedFound && m_buttons.size() > 0) {
            GroupAwareButton button = m_buttons.get(0);
            m_currentSelectedGroup = button.getGroupId();
            button.setSelected(true);
            m_trendingAdapter.setSelectedGroup(m_currentSelectedGroup);
        }

        // Update the trending panel anyway
        TrendingData trendingData = MainApplication.getMainApplication().getController().getCurrentTrendingObject();
        // Fills the empty value map that was just given to the adapter. Rows show blank values
        // until this runs.
        updateToTrending(trendingData);
    }

    @Override
    /**
     * TrendingListener implementation of newTrendingData - reloads the configuration if needed
     * and shows the current trending data
     */
    public void newTrendingData(Set<String> keySet) {
        // Make sure the config is set before we push the data
        if (m_buttons == null && m_subscreenModel != null) {
            reloadData();
        }

        // If the data is empty, set it to invalidate (reload)
        TrendingData data = MainApplication.getMainApplication().getController().getCurrentTrendingObject();
        // The controller's trending object is dereferenced here, so it must be non-null.
        if (data.getTrendingItems().size() == 0) {
            if (m_trendingAdapter != null) {
                // Replace the adapter by a new one and reload the configuration
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_trendingAdapter.notifyDataSetInvalidated();
                        m_trendingAdapter = new TrendingAdapter(m_activity);
                        m_listView.setAdapter(m_trendingAdapter);
                        reloadData();
                    }
                });

            }
            // If the data is filled, show it in the table view
        } else if (m_trendingAdapter != null) {
            // Runs on the calling thread and writes into the adapter's maps. Only the list
            // notification is moved to the UI thread.
            updateToTrending(data);
            // Update the UI thread on the new data set
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_trendingAdapter.notifyDataSetChanged();
                }
            });
        }

        // Request visible items
        if (!handlerActive) {
            trendingHandler.postDelayed(() -> {
                handlerActive = false;
                requestVisibleItems();
            }, 1000);
            handlerActive = true;
        }
    }

    /**
     * Shows the given trending data in the listview
     *
     * @param trendingData the trending data which holds all data values which need to be shown
     */
    private void updateToTrending(TrendingData trendingData) {

        // Now that we have the configuration items for the current group, update the values
        Map<String, List<ConfigurationItem>> groups = m_trendingAdapter.m_tableViewConfigurationItems;

        // For all groups, add the trending values to their respective tabs in the m_tableViewValueItems map
        for (String group : groups.keySet()) {

            Map<String, Object> groupData = new HashMap<String, Object>();

            //Retrieve all items from given group for trending adapter
            List<Map<String, Object>> mapList = trendingData.getTrendingItemsInGroup(group);
            for (Map<String, Object> item : mapList) {
                groupData.put((String) item.get("id"), item);
            }
            m_trendingAdapter.m_tableViewValueItems.put(group, groupData);
        }

        m_trendingAdapter.m_metadata = trendingData.getMetaData();

        // Empty, old or state-less data marks the whole list as stale, whichever tab is selected.
        if (trendingData == null || trendingData.isEmpty() || trendingData.isOldData() || trendingData.isEmptyWithoutState()) {
            // We have no data yet or the data is old
            setOldDataViewsVisibility(View.VISIBLE);
        } else {
            updateOldDataViewsForCurrentGroup();
        }

    }

    /**
     * Decides whether the stale indicator shows for the selected tab only.
     */
    private void updateOldDataViewsForCurrentGroup() {

        Map<String, Object> dataInCurrentTab = m_trendingAdapter.m_tableViewValueItems.get(m_currentSelectedGroup);
        List<ConfigurationItem> itemsInCurrentTab = m_trendingAdapter.m_tableViewConfigurationItems.get(m_currentSelectedGroup);

        if (dataInCurrentTab == null || itemsInCurrentTab == null) {

            // We don't have any data or configuration items to display on the current tab
            setOldDataViewsVisibility(View.VISIBLE);

        } else if (dataInCurrentTab.size() == 0 && itemsInCurrentTab.size() != 0) {

            // We have no trending data yet this tab is not empty, show warning view
            setOldDataViewsVisibility(View.VISIBLE);

        } else {
            // We have data and it is not old, hide old data views
            setOldDataViewsVisibility(View.INVISIBLE);
        }
    }

    /**
     * Request data values that are currently visible
     */
    private void requestVisibleItems() {

        // Both positions are -1 while the list has not been laid out, so there is nothing to
        // request yet.
        int from = m_listView.getFirstVisiblePosition();
        int to = m_listView.getLastVisiblePosition();

        if (from == -1 || to == -1) {
            // No visible rows and no configuration for the selected group means there is nothing
            // to wait for.
            if (to == -1 && m_trendingAdapter.m_tableViewConfigurationItems.get(m_trendingAdapter.m_currentlySelectedGroup) == null) {
                // We don't have any data yet and we don't have any visible items, hide old data views
                setOldDataViewsVisibility(View.INVISIBLE);

            } else if (!handlerActive) {
                // Retry later
                trendingHandler.postDelayed(() -> {
                    handlerActive = false;
                    requestVisibleItems();
                }, 1000);
                handlerActive = true;
            }
            return;
        }

        // A request is going out, so a new delayed request may be scheduled again, for example by
        // the next newTrendingData call.
        handlerActive = false;
        List<ConfigurationItem> items = m_trendingAdapter.m_tableViewConfigurationItems.get(m_trendingAdapter.m_currentlySelectedGroup);
        if (items == null) {
            return;
        }

        // Collect the ids of the visible items
        List<String> positions = new ArrayList<String>();

        // The range is inclusive at both ends, so rows 3 to 7 give five positions.
        for (int i = from; i <= to; i++) {

            // Make sure the item is within bounds
            if (i >= items.size()) {
                // Visible positions can run past the end of the group's list; everything after
                // that point is skipped.
                break;
            }

            String id = items.get(i).getConfigurationId();

            // Values of HeaderItems are header names, not id's
            if (!items.get(i).getType().equals("header")) {
                positions.add(id);
            }
        }

        //Request data for the visible items
        MainApplication.getMainApplication().getStlManager().requestData("sample", positions);
    }

    /**
     * Set the visibility of the old data-related views such as indicators and overlays
     * @param visibility the visibility to apply
     */
    private void setOldDataViewsVisibility(final int visibility) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_oldDataIndicator.setVisibility(visibility);
                m_overlayView.setVisibility(visibility);

                // The "no data" text appears only when the stale views are hidden and the selected
                // tab has no rows, so the two never show together.
                if (visibility == View.INVISIBLE && m_trendingAdapter.getCount() == 0) {
                    m_noDataAvailable.setVisibility(View.VISIBLE);
                } else {
                    m_noDataAvailable.setVisibility(View.INVISIBLE);
                }

            }
        });
    }

    /**
     * Handling the event of clicking one of the tabs above the listview
     */
    @Override
    public void onClick(View v) {

        if (v == m_statusExpandButton) {
            this.expandButtonClicked();
        } else if (v instanceof GroupAwareButton) {

            // Selects the clicked tab and deselects every other tab, so exactly one tab is
            // selected.
            for (GroupAwareButton button : m_buttons) {
                if (button == v) {
                    button.setSelected(true);
                    m_trendingAdapter.setSelectedGroup(button.getGroupId());
                    m_currentSelectedGroup = button.getGroupId();

                    // The stale indicator is set for the new tab before its visible items are
                    // requested.
                    updateOldDataViewsForCurrentGroup();
                    requestVisibleItems();

                    m_activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //Notify the list of data change
                            m_trendingAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    button.setSelected(false);
                }
            }
        }

    }

    /**
     * Returns group name for given code
     * @param name group code from the Configuration
     * @return Group name as a String
     */
    private String groupName(String name) {

        // Maps a group code to the text id of its tab label. Code "0" and any unlisted code return
        // null and get no tab.
        if (name.equals("0")) {
            return null;
        } else if (name.equals("1")) {
            return "1968";
        } else if (name.equals("2")) {
            return "1967";
        } else if (name.equals("3")) {
            return "1969";
        } else {
            return null;
        }
    }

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
    protected TextView getBatteryChargeText() {
        return m_batteryChargeText;
    }

    @Override
    protected ImageView getBatteryChargeImage() {
        return m_batteryChargeImage;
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
    public String getIcon()
    {
        return "menu_sample";
    }
}
