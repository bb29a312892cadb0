/*
 * Shows device parameters as a tabbed, grouped list that polls for the values of visible rows and
 * opens an edit dialog when a row is tapped. On start it finds its views, registers with the
 * application controller for parameter, connection, device-state, battery and login events, and
 * builds per-group item lists from the subscreen model in reloadData. updateToParameters copies
 * incoming parameter sets into the inner adapter's per-group value maps, and the list is redrawn
 * on the UI thread. requestVisibleItems asks the data manager for the visible non-header rows
 * only; it runs again when scrolling goes idle, when a tab changes and on a delayed handler timer.
 * The adapter's selected group drives row counts, row contents and requests, and the overlay both
 * marks stale data and disables row clicks.
 */
package nl.peldevel.servicetoolapp.ui.subscreens;

import android.app.Activity;
import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.MainActivity;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.BatteryStatusListener;
import nl.peldevel.servicetoolapp.business.controller.ConnectionStatusListener;
import nl.peldevel.servicetoolapp.business.controller.DeviceStateListener;
import nl.peldevel.servicetoolapp.business.controller.ParametersListener;
import nl.peldevel.servicetoolapp.business.controller.invalidgateway.InvalidGatewayListener;
import nl.peldevel.servicetoolapp.business.controller.odboutofdate.ObdOutOfDateListener;
import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLevelController;
import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLoginListener;
import nl.peldevel.servicetoolapp.data.ParametersData;
import nl.peldevel.servicetoolapp.data.Value;
import nl.peldevel.servicetoolapp.ui.edit.SetDateTimeParameterFragment;
import nl.peldevel.servicetoolapp.ui.edit.SetLTSPRGParameterFragment;
import nl.peldevel.servicetoolapp.ui.edit.SetSelectionParameterFragment;
import nl.peldevel.servicetoolapp.ui.edit.SetTimeOfDayParameterFragment;
import nl.peldevel.servicetoolapp.ui.edit.SetValueParameterFragment;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.configuration.data.ConfigurationItem;
import nl.peldevel.servicetoolapp.util.data.LVALDate;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp.util.language.LocalizedString;
import nl.peldevel.servicetoolapp_android.R;

/**
 * Acts as its own listener for clicks, row taps, list scrolling, controller events and login
 * results. The getters near the end hand the views found in onStart to SubscreenFragment.
 */
public class ParametersFragment extends SubscreenFragment implements View.OnClickListener, AdapterView.OnItemClickListener, ConnectionStatusListener, ParametersListener, DeviceStateListener, BatteryStatusListener, UserLoginListener, InvalidGatewayListener, ObdOutOfDateListener, AbsListView.OnScrollListener {

    /**
     * Used as a delay in milliseconds by postDelayed, so this gives ten seconds between repeated
     * value requests after new parameters arrive.
     */
    private final int VALUE_UPDATE_TIMER_IN_SECONDS = 10 * 1000;
    /**
     * A shorter delay of three seconds, in milliseconds, used instead when the app mode controller
     * reports the BDR platform.
     */
    private final int BDR_VALUE_UPDATE_TIMER_IN_SECONDS = 3 * 1000;

    /**
     * Created in onStart and cleared of all pending posts in onStop. It carries the delayed
     * requestVisibleItems polls and the one-second retries.
     */
    private Handler parametersHandler;

    private ProgressBar m_oldDataIndicator;

    private TextView m_noDataAvailable;

    private LinearLayout m_overlayView;

    private ListView m_listView;

    private ParametersAdapter m_parametersAdapter;

    private LinearLayout m_tabsSection;

    /**
     * Group ids in ascending numeric order, as built by reloadData. createGroupButtons makes one
     * tab for each allowed id in this list.
     */
    private List<String> m_groupIds = new CopyOnWriteArrayList<String>();

    /**
     * Read in onStart. Its value plus one is the id of the default group, so a value of 1 gives
     * group "2", and groups below the default are merged into it.
     */
    private UserLevelController.UserLevel m_defaultAccessLevel;

    /**
     * The tabs currently shown. createGroupButtons replaces this with a new list every time it
     * runs.
     */
    private List<GroupAwareButton> m_buttons = new CopyOnWriteArrayList<GroupAwareButton>();

    /**
     * The tab id the user selected. It is kept across reloads and reset to the default group when
     * no shown tab has this id.
     */
    private String m_currentSelectedGroup = "1";

    private Activity m_activity;

    private LanguageParser m_languageParser;

    private BrandingParser m_brandingParser;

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

    private RelativeLayout m_colorBar;

    /**
     * Fixed in the constructor, so the platform check happens once per fragment instance.
     */
    private final int parametersHandlerTime;

    public ParametersFragment() {
        super();
        // Chooses the poll delay once: 3000 ms on the BDR platform, otherwise 10000 ms.
        parametersHandlerTime = MainApplication.getMainApplication().getAppModeController().isBDRPlatform() ?
                BDR_VALUE_UPDATE_TIMER_IN_SECONDS :
                VALUE_UPDATE_TIMER_IN_SECONDS;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its adapter, selected group and handler fields, across
        // activity re-creation instead of building a new fragment.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_parameters, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skips all setup when the fragment is not attached, because the lookups below need
        // getActivity and getView.
        if (!isAdded()) {
            return;
        }

        m_activity = getActivity();

        m_languageParser = MainApplication.getMainApplication().getLanguageParser();
        m_brandingParser = MainApplication.getMainApplication().getBrandingParser();

        m_tabsSection = (LinearLayout) getView().findViewById(R.id.buttonSection);

        m_listView = (ListView) getView().findViewById(R.id.listView1);

        final Activity activity = getActivity();
        m_activity = activity;

        // A fresh adapter is created on each start, and its maps stay empty until reloadData fills
        // them.
        m_parametersAdapter = new ParametersAdapter(activity);
        m_listView.setAdapter(m_parametersAdapter);
        m_listView.setOnItemClickListener(this);
        m_listView.setOnScrollListener(this);

        m_statusExpandButton = (Button) getView().findViewById(R.id.statusExpandButton);
        m_statusExpandButton.setOnClickListener(this);

        m_topSection = (RelativeLayout) getView().findViewById(R.id.topSection);
        m_subStatusText = (TextView) getView().findViewById(R.id.subStatusView);
        m_statusHelpButton = (Button) getView().findViewById(R.id.statusHelpButton);
        m_connectedDeviceText = (TextView) getView().findViewById(R.id.connectedDeviceText);
        m_statusText = (TextView) getView().findViewById(R.id.statusView);
        m_connectionInProgressIndicator = (ProgressBar) getView().findViewById(R.id.connectionInProgressIndicator);
        m_colorBar = (RelativeLayout) getView().findViewById(R.id.colorBar);
        m_batteryImage = (ImageView) getView().findViewById(R.id.batteryImage);
        m_batteryChargeImage = (ImageView) getView().findViewById(R.id.batteryChargeImage);
        m_batteryChargeText = (TextView) getView().findViewById(R.id.batteryText);

        m_oldDataIndicator = (ProgressBar) getView().findViewById(R.id.oldDataIndicator);

        m_noDataAvailable = (TextView) getView().findViewById(R.id.no_data_available);
        // The text is looked up in the language parser by its text id. It starts hidden, and only
        // setOldDataViewsVisibility shows it, when the overlay is hidden and the list is empty.
        m_noDataAvailable.setText(m_languageParser.textForId("1997"));
        m_noDataAvailable.setVisibility(View.INVISIBLE);

        // The overlay serves as both the stale-data cover and the click gate, because the adapter
        // enables rows only while it is INVISIBLE.
        m_overlayView = (LinearLayout) getView().findViewById(R.id.overlayView);

        // set activity's title
        MainActivity mainActivity = (MainActivity) activity;
        mainActivity.setTitle(m_title);

        // Listeners are registered only after all the views above are looked up, because the
        // controller callbacks write to them.
        registerListeners();

        // Must be set before reloadData runs below, because reloadData derives the default group
        // id from it.
        m_defaultAccessLevel = MainApplication.getMainApplication().getUserLevelController().getDefaultAccessLevel();

        setupViews();

        // The handler is bound to the looper of the calling thread, here the UI thread, so the
        // delayed requestVisibleItems calls run there.
        parametersHandler = new Handler();

        // onStart already runs on the UI thread, so runOnUiThread runs this at once. reloadData
        // must come before requestVisibleItems, because the request reads the item lists that
        // reloadData builds.
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadData();
                requestVisibleItems();
            }
        });
    }

    @Override
    public void onStop() {
        // Unregistering first stops new callbacks from posting work. Removing all handler
        // callbacks and messages then cancels the pending polls and the one-second retries.
        unregisterListeners();
        parametersHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    @Override
    public String getIcon() {
        return "menu_parameters";
    }

    private void registerListeners() {
        MainApplication.getMainApplication().getController().setNewParametersListener(this);
        MainApplication.getMainApplication().getController().setConnectionStatusListener(this);
        MainApplication.getMainApplication().getController().setNewDeviceStateListener(this);
        MainApplication.getMainApplication().getController().setBatteryStatusListener(this);

        // send a connection update now that all gui elements are loaded
        MainApplication.getMainApplication().getController().sendConnectionUpdate();

        // Login results rebuild the tabs, because the allowed groups depend on the current user
        // level.
        MainApplication.getMainApplication().getUserLevelController().setUserLoginListener(this);
    }

    private void unregisterListeners() {
        MainApplication.getMainApplication().getController().removeNewParametersListener(this);
        MainApplication.getMainApplication().getController().removeConnectionStatusListener(this);
        MainApplication.getMainApplication().getController().removeNewDeviceStateListener(this);
        MainApplication.getMainApplication().getController().removeBatteryStatusListener(this);

        MainApplication.getMainApplication().getUserLevelController().removeUserLoginListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Values are requested only once scrolling stops, so a fling does not send a request for
        // every row that passes.
        if (scrollState == SCROLL_STATE_IDLE) {
            requestVisibleItems();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }


    @Override
    public void reloadData() {
        // Filled below with one ordered list of items per group.
        final Map<String, List<ConfigurationItem>> tableViewItems = new ConcurrentHashMap<String, List<ConfigurationItem>>();
        // An empty value map handed to the adapter. updateToParameters fills it from the current
        // parameters at the end of this method.
        final ConcurrentHashMap<String, Map<String, Object>> stringMapConcurrentHashMap = new ConcurrentHashMap<String, Map<String, Object>>();

        // Nothing is built until a subscreen model is set, or before onStart has found the tab
        // section.
        if (m_subscreenModel == null) {
            return;
        }

        if (m_tabsSection == null) {
            return;
        }

        m_tabsSection.removeAllViews();

        final List<String> orderedGroup = new ArrayList<String>();

        // The "noGroup" bucket gets neither a tab nor a list.
        for (String item : m_subscreenModel.getGroupNames()) {
            if (item.equals("noGroup")) {
                continue;
            }

            orderedGroup.add(item);

            final List<ConfigurationItem> itemsInTable = new ArrayList<ConfigurationItem>();
            tableViewItems.put(item, itemsInTable);

            final Map<String, ConfigurationItem> group = m_subscreenModel.getSubscreenGroup(item);
            List<String> sortedKeys = new ArrayList<String>(group.keySet());
            // Item keys are sorted as numbers, so "2.5" comes before "10". A key that is not
            // numeric makes Double.valueOf throw NumberFormatException.
            Collections.sort(sortedKeys, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    Double dlhs = Double.valueOf(lhs);
                    Double drhs = Double.valueOf(rhs);

                    return dlhs.compareTo(drhs);
                }
            });

            for (final String sortedKey : sortedKeys) {
                itemsInTable.add(group.get(sortedKey));
            }
        }

        // The default group always gets a tab id, even when the model has no items for it. Such a
        // group has no list in tableViewItems until the merge below gives it one.
        if (!orderedGroup.contains(String.valueOf(m_defaultAccessLevel.getValue() + 1))) {
            orderedGroup.add(0, String.valueOf(m_defaultAccessLevel.getValue() + 1));
        }

        // Group ids are ordered numerically, so "10" comes after "2". Every id must parse as an
        // int.
        Collections.sort(orderedGroup, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return Integer.valueOf(lhs).compareTo(Integer.valueOf(rhs));
            }
        });

        // Groups below the default access level are merged into the default group.
        String mappedGroupId = String.valueOf(m_defaultAccessLevel.getValue() + 1);
        // The list of each lower group gets the default group's current items appended, and that
        // same list object then replaces the default group's entry while staying under its own
        // key. For example, with default id "2" and only "1" below it, group "2" shows the items
        // of "1" followed by its own.
        for (String groupId : orderedGroup) {
            int valueForId = UserLevelController.UserLevel.getByGroupId(groupId).getValue();
            int defaultValue = m_defaultAccessLevel.getValue();

            if (valueForId < defaultValue) {
                final List<ConfigurationItem> listForMappedGroup = tableViewItems.get(mappedGroupId);

                final List<ConfigurationItem> list = tableViewItems.get(groupId);

                if (listForMappedGroup != null)
                {
                    list.addAll(listForMappedGroup);
                }

                tableViewItems.put(mappedGroupId, list);
            }
        }

        // Swaps in the new order as a whole before the tabs are rebuilt from it.
        m_groupIds = orderedGroup;

        m_parametersAdapter.setConfigurationItems(tableViewItems);
        m_parametersAdapter.setValueItems(stringMapConcurrentHashMap);

        createGroupButtons();

        // Fills the value maps for every group from the controller's current parameters before the
        // list is redrawn.
        updateToParameters(MainApplication.getMainApplication().getController().getCurrentParametersObject());
        m_parametersAdapter.notifyDataSetChanged();
    }

    private void createGroupButtons() {
        m_buttons = new CopyOnWriteArrayList<GroupAwareButton>();
        m_tabsSection.removeAllViews();
        // All tabs share one LayoutParams with weight 1, so the shown tabs split the width of the
        // section equally.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        layoutParams.setMargins(0, 0, 0, 0);
        for (String groupId : m_groupIds) {
            // No tab is made for a group the user level does not allow, or for an id that
            // groupName has no text id for.
            if (!groupAllowed(groupId)) {
                continue;
            }
            String name = groupName(groupId);
            if (name == null) {
                continue;
            }
            final GroupAwareButton groupButton = new GroupAwareButton(m_activity);
            groupButton.setText(m_languageParser.textForId(name).toUpperCase());
            groupButton.setTextColor(Color.parseColor("#3d3d3d"));
            groupButton.setTextSize(12f);
            groupButton.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            groupButton.setBackgroundResource(R.drawable.tab_button);
            groupButton.setGroupId(groupId);
            groupButton.setPadding(0, 0, 0, 0);
            groupButton.setLayoutParams(layoutParams);
            groupButton.setOnClickListener(this);

            m_buttons.add(groupButton);
            m_tabsSection.addView(groupButton);
        }

        if (setSelectedGroupButton() == false) {
            // If set selected button failed it probably can not be selected anymore. So, we select default group
            m_currentSelectedGroup = String.valueOf(m_defaultAccessLevel.getValue() + 1);
            setSelectedGroupButton();
        }

        // The adapter is told the final choice, so its row count and rows follow the highlighted
        // tab.
        m_parametersAdapter.setSelectedGroup(m_currentSelectedGroup);
    }

    /**
     * Groups below the default access level never get a tab, because their items are merged into
     * the default group. Apart from that, group "1" is always allowed. Group "2" needs SERVICE,
     * EXPERT, MANUFACTURER or DEVELOPER, group "3" needs EXPERT, MANUFACTURER or DEVELOPER, and
     * group "5" needs DEVELOPER, each checked against the controller's current user level.
     */
    private boolean groupAllowed(String id) {
        UserLevelController userLevelController = MainApplication.getMainApplication().getUserLevelController();
        UserLevelController.UserLevel currentUserLevel = userLevelController.getCurrentUserLevel();

        int valueForId = UserLevelController.UserLevel.getByGroupId(id).getValue();
        int defaultValue = m_defaultAccessLevel.getValue();

        if (valueForId < defaultValue) {
            return false;
        }

        // This level is also always allowed.
        if (id.equals("1")) {
            return true;
        }

        if (id.equals("2") && (currentUserLevel.equals(UserLevelController.UserLevel.SERVICE) ||
                currentUserLevel.equals(UserLevelController.UserLevel.EXPERT) ||
                currentUserLevel.equals(UserLevelController.UserLevel.MANUFACTURER) ||
                currentUserLevel.equals(UserLevelController.UserLevel.DEVELOPER))) {
            return true;
        } else if (id.equals("3") && (currentUserLevel.equals(UserLevelController.UserLevel.EXPERT) ||
                currentUserLevel.equals(UserLevelController.UserLevel.MANUFACTURER) ||
                currentUserLevel.equals(UserLevelController.UserLevel.DEVELOPER))) {
            return true;
        } else if (id.equals("4") && currentUserLevel.equals(UserLevelController.UserLevel.MANUFACTURER) ||
                currentUserLevel.equals(UserLevelController.UserLevel.DEVELOPER)) {
            return true;
        } else if (id.equals("5") && currentUserLevel.equals(UserLevelController.UserLevel.DEVELOPER)) {
            return true;
        }

        return false;
    }

    /**
     * Maps a group id to the language text id of its tab label. "0" and any id other than "1" to
     * "5" give null, and createGroupButtons then leaves that group without a tab.
     */
    private String groupName(String id) {
        String identifier = null;

        if (id.equals("0")) {
            identifier = null; // Unknown
        } else if (id.equals("1")) {
            identifier = "1964";
        } else if (id.equals("2")) {
            identifier = "1965";
        } else if (id.equals("3")) {
            identifier = "11501";
        } else if (id.equals("4")) {
            identifier = "1966";
        } else if (id.equals("5")) {
            identifier = "1837";
        }

        return identifier;
    }

    /**
     * Highlights the first tab whose id matches the current selection and reports whether one was
     * found. It does not clear the other tabs, which is enough here because the tabs were just
     * created and start unselected.
     */
    private boolean setSelectedGroupButton() {
        for (GroupAwareButton button : m_buttons) {
            if (button.getGroupId().equals(m_currentSelectedGroup)) {
                button.setSelected(true);
                return true;
            }
        }

        return false;
    }

    @Override
    public void newParameters(Set<String> updatedParameters) {
        if ((m_buttons == null) && (m_subscreenModel != null)) {
            reloadData();
        }

        ParametersData parameters = MainApplication.getMainApplication().getController().getCurrentParametersObject();

        // An empty parameter set rebuilds the list from scratch. Otherwise values are copied into
        // the adapter here, on the calling thread, and only the redraw is posted to the UI thread.
        if ((parameters.getParameters().size() == 0) && (m_parametersAdapter != null)) {
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Force cleanup by replacing the adapter with a new one.
                    m_parametersAdapter.notifyDataSetInvalidated();
                    m_parametersAdapter = new ParametersAdapter(m_activity);
                    m_listView.setAdapter(m_parametersAdapter);

                    reloadData();
                }
            });
        } else if (m_parametersAdapter != null) {
            updateToParameters(parameters);
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_parametersAdapter.notifyDataSetChanged();
                }
            });
        }

        // Each batch schedules one more request for the visible rows after the platform delay, so
        // polling goes on as long as answers keep arriving. onStop removes these pending posts.
        parametersHandler.postDelayed(() -> requestVisibleItems(), parametersHandlerTime);

    }

    /**
     * For every group known to the adapter, builds a map from configuration id, read from the "id"
     * entry, to that parameter's raw map. A later map with the same id replaces an earlier one.
     * The adapter then reads "trending.value" and "original.value" from these maps.
     */
    public void updateToParameters(ParametersData parameters) {

        for (String groupId : m_parametersAdapter.m_tableViewConfigurationItems.keySet()) {
            Map<String, Object> configurationIdToValueMap = new HashMap<String, Object>();
            List<Map<String, Object>> items = parameters.getParametersForGroup(groupId);
            for (Map<String, Object> map : items) {
                String configurationId = (String) map.get("id");
                configurationIdToValueMap.put(configurationId, map);
            }

            m_parametersAdapter.m_tableViewValueItems.put(groupId, configurationIdToValueMap);
        }

        // Maps configuration ids to status strings such as "Error" or "NotConfigured". onItemClick
        // checks them, and getMetaDataItemView receives them.
        m_parametersAdapter.m_metadata = parameters.getMetaData();

        // Empty or old data shows the overlay; otherwise the data of the current group decides.
        if ((parameters == null) || parameters.isEmpty() || parameters.isOldData()) {
            setOldDataViewsVisibility(View.VISIBLE);
        } else {
            updateOldDataViewsForCurrentGroup();
        }
    }

    /**
     * Shows the stale-data overlay when the selected group has configuration items but no values
     * at all, and hides it otherwise. For example, 12 items and 0 values show it, while 0 items
     * hide it.
     */
    private void updateOldDataViewsForCurrentGroup() {
        Map<String, Object> oldData = m_parametersAdapter.m_tableViewValueItems.get(m_currentSelectedGroup);
        if (oldData == null) {
            oldData = new HashMap<String, Object>();
        }

        List<ConfigurationItem> configurationItems = m_parametersAdapter.m_tableViewConfigurationItems.get(m_currentSelectedGroup);
        if (configurationItems == null) {
            configurationItems = new ArrayList<ConfigurationItem>();
        }

        // When the default group is selected, its list also holds the items of the merged lower
        // groups, so their values count as well.
        if (UserLevelController.UserLevel.getByGroupId(m_currentSelectedGroup).getValue() == m_defaultAccessLevel.getValue()) {
            for (String groupId : m_groupIds) {
                int valueForId = UserLevelController.UserLevel.getByGroupId(groupId).getValue();
                int defaultValue = m_defaultAccessLevel.getValue();

                if (valueForId < defaultValue) {
                    Map<String, Object> temp = m_parametersAdapter.m_tableViewValueItems.get(groupId);
                    if (temp != null) {
                        oldData.putAll(temp);
                    }
                }
            }
        }

        if ((oldData != null) && (configurationItems != null)) {
            if ((oldData.size() == 0) && (configurationItems.size() != 0)) {
                setOldDataViewsVisibility(View.VISIBLE);
            } else {
                setOldDataViewsVisibility(View.INVISIBLE);
            }
        } else {
            setOldDataViewsVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the data manager for the values of the rows currently on screen in the selected group.
     */
    private void requestVisibleItems() {
        int minIndex = m_listView.getFirstVisiblePosition();
        int maxIndex = m_listView.getLastVisiblePosition();

        // A position of -1 means the list has no row positions laid out yet.
        if ((minIndex != -1) && (maxIndex != -1)) {
            List<ConfigurationItem> configurationItems = m_parametersAdapter.m_tableViewConfigurationItems.get(m_parametersAdapter.m_currentlySelectedGroup);

            if (configurationItems == null) {
                return;
            }

            ArrayList<String> configurationIdList = new ArrayList<String>();
            // The size check stops reads past the end of the list, so positions 5 to 14 with 12
            // items request 5 to 11. Header rows are left out.
            for (int index = minIndex; (index <= maxIndex) && (index < configurationItems.size()); ++index) {
                String configurationId = configurationItems.get(index).getConfigurationId();

                if (!configurationItems.get(index).getType().equals("header"))
                {
                    configurationIdList.add(configurationId);
                }
            }
            // Sent with the kind "parameter" and the collected ids. The list may be empty when
            // only headers are visible.
            MainApplication.getMainApplication().getStlManager().requestData("parameter", configurationIdList);
        } else if ((maxIndex == -1) && (m_parametersAdapter.m_tableViewConfigurationItems.get(m_parametersAdapter.m_currentlySelectedGroup)==null))
        {
            // With no laid-out rows and no items for the selected group, the empty state is shown
            // instead of polling.
            setOldDataViewsVisibility(View.INVISIBLE);
        }
        else {
            // Rows may exist but are not laid out yet, so the request is tried again after one
            // second on the handler.
            parametersHandler.postDelayed(() -> requestVisibleItems(), 1000);
        }
    }

    /**
     * Always posts to the UI thread, so callers on any thread can use it.
     */
    private void setOldDataViewsVisibility(final int visbility) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_oldDataIndicator.setVisibility(visbility);
                m_overlayView.setVisibility(visbility);

                // The "no data" text appears only when the overlay is being hidden and the
                // selected group has no rows.
                if ((visbility == View.INVISIBLE) && (m_parametersAdapter.getCount() == 0)) {
                    m_noDataAvailable.setVisibility(View.VISIBLE);
                } else {
                    m_noDataAvailable.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == m_statusExpandButton) {
            expandButtonClicked();
        } else if (v instanceof GroupAwareButton) {
            // Walks all tabs, so the clicked one is selected and every other one is cleared in the
            // same pass.
            for (GroupAwareButton button : m_buttons) {
                if (button == v) {
                    button.setSelected(true);
                    // The adapter's group must change before requestVisibleItems, because that
                    // method reads the adapter's selected group, not m_currentSelectedGroup.
                    m_parametersAdapter.setSelectedGroup(button.getGroupId());
                    m_currentSelectedGroup = button.getGroupId();
                    updateOldDataViewsForCurrentGroup();
                    requestVisibleItems();

                    m_activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            m_parametersAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    button.setSelected(false);
                }
            }
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The position indexes the selected group's list, the same list the adapter drew from.
        final ConfigurationItem configurationItem = m_parametersAdapter.getConfigurationItem(position);

        if (configurationItem.getType().equals("header")) { //is header, do nothing
            return;
        }

        // A missing metadata entry counts as editable; only "Error" and "NotConfigured" block the
        // dialog.
        final String metaData = (String) m_parametersAdapter.m_metadata.get(configurationItem.getConfigurationId());
        final FragmentManager fragmentManager = m_activity.getFragmentManager();

        final Object value = m_parametersAdapter.getValue(position);

        // A row with no trending value yet opens nothing.
        if ((value != null) && ((metaData == null) || !(metaData.equals("Error") || metaData.equals("NotConfigured")))) {
            // The dialog is chosen by item type, and the value is cast to the type that dialog
            // takes: Value for "field", LocalizedString for "select" and "bit", Date for
            // "LVALTOD", and LVALDate for "LVALDATE". Other types open nothing.
            if (configurationItem.getType().equals("field")) {
                SetValueParameterFragment fragment = SetValueParameterFragment.createSetValueParameterFragment(configurationItem, (Value) value);
                // Every edit dialog is retained across re-creation and shown under the same
                // "edit_value" tag.
                fragment.setRetainInstance(true);
                fragment.show(fragmentManager, "edit_value");
            } else if (configurationItem.getType().equals("select") || configurationItem.getType().equals("bit")) {
                SetSelectionParameterFragment fragment = SetSelectionParameterFragment.createSetSelectionParameterFragment(configurationItem, (LocalizedString) value);
                fragment.setRetainInstance(true);
                fragment.show(fragmentManager, "edit_value");
            } else if (configurationItem.getType().equals("LVALTOD")) {
                SetTimeOfDayParameterFragment fragment = SetTimeOfDayParameterFragment.createSetTimeOfDayParameterFragment(configurationItem, (Date) value);
                fragment.setRetainInstance(true);
                fragment.show(fragmentManager, "edit_value");
            } else if (configurationItem.getType().equals("LVALDATE")) {
                SetDateTimeParameterFragment fragment = SetDateTimeParameterFragment.createSetDateTimeParameterFragment(configurationItem, (LVALDate) value);
                fragment.setRetainInstance(true);
                fragment.show(fragmentManager, "edit_value");
            } else if (configurationItem.getType().equals("LTSPRG")) {
                ArrayList<Map<String, Value>> tsp;

                // A schedule value is read as a map holding its entries under "TSP". Any other
                // value, or a missing key, gives the dialog an empty list.
                if (value instanceof Map) {
                    Map<String, ArrayList<Map<String, Value>>> tempHashMap = (Map) value;

                    if (tempHashMap.get("TSP") != null) {
                        tsp = tempHashMap.get("TSP");
                    } else {
                        tsp = new ArrayList<Map<String, Value>>();
                    }
                } else {
                    tsp = new ArrayList<Map<String, Value>>();
                }

                SetLTSPRGParameterFragment fragment = SetLTSPRGParameterFragment.createSetLTSPRGParameterFragment(configurationItem, (ArrayList) tsp);
                fragment.setRetainInstance(true);
                fragment.show(fragmentManager, "edit_value");
            }
        }
    }

    @Override
    public void loginSucceeded() {
        // Rebuilding the tabs checks groupAllowed again against the user level that may have
        // changed, and falls back to the default group if the selected tab is gone.
        createGroupButtons();
    }

    @Override
    public void loginFailed() {
        // The tabs are rebuilt on failure too, so they match whatever level the controller now
        // reports.
        createGroupButtons();
    }

    @Override
    protected Activity getOwnActivity() {
        // These getters return the views and parsers set in onStart, so they return null before
        // the first onStart.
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

    /**
     * As an inner class it reads the fragment's language parser and overlay directly, and the
     * fragment writes its value and metadata maps directly.
     */
    private class ParametersAdapter extends SubScreenBaseAdapter {
        private static final int TYPE_ITEM = 0;
        private static final int TYPE_HEADER = 1;

        /**
         * The group whose list is shown. Every row, count and value lookup goes through this key.
         */
        String m_currentlySelectedGroup = "";

        /**
         * Maps a group id to its ordered items; setConfigurationItems replaces it as a whole.
         */
        private Map<String, List<ConfigurationItem>> m_tableViewConfigurationItems = new ConcurrentHashMap<String, List<ConfigurationItem>>();
        /**
         * Maps a group id to a map from configuration id to the raw parameter map.
         */
        private Map<String, Map<String, Object>> m_tableViewValueItems = new ConcurrentHashMap<String, Map<String, Object>>();
        /**
         * Stays null until updateToParameters runs.
         */
        private Map<String, Object> m_metadata;
        private LayoutInflater m_inflater;

        public ParametersAdapter(Activity activity) {
            m_inflater = activity.getLayoutInflater();
        }

        public void setConfigurationItems(Map<String, List<ConfigurationItem>> configurationItems) {
            m_tableViewConfigurationItems = configurationItems;
        }

        public void setValueItems(Map<String, Map<String, Object>> valueItems) {
            m_tableViewValueItems = valueItems;
        }

        public void setSelectedGroup(String groupName) {
            m_currentlySelectedGroup = groupName;
        }

        @Override
        public int getViewTypeCount() {
            // Two row layouts, header and item, so ListView recycles each with its own kind of
            // view.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            ConfigurationItem item = getConfigurationItem(position);
            int type = TYPE_ITEM;

            if (item.getType().equals("header")) {
                type = TYPE_HEADER;
            }

            return type;
        }

        @Override
        public boolean isEnabled(int position) {
            // All rows are clickable only while the stale-data overlay is hidden; the position is
            // not used.
            return m_overlayView.getVisibility() == View.INVISIBLE;
        }

        @Override
        public int getCount() {
            // An unknown group key gives zero rows.
            List<ConfigurationItem> configurationItems = m_tableViewConfigurationItems.get(m_currentlySelectedGroup);
            if (configurationItems != null) {
                return configurationItems.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            // Rows are read through getConfigurationItem and getValue instead of getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public ConfigurationItem getConfigurationItem(int position) {
            // Expects a list for the selected group, which holds whenever getCount is above zero.
            return m_tableViewConfigurationItems.get(m_currentlySelectedGroup).get(position);
        }

        public Object getValue(int position) {
            ConfigurationItem configurationItem = m_tableViewConfigurationItems.get(m_currentlySelectedGroup).get(position);
            // Expects a value map for the selected group, as built by updateToParameters. It
            // returns the parameter's "trending.value", or null when the id has no entry.
            Map<String, Object> valueItem = (Map<String, Object>) m_tableViewValueItems.get(m_currentlySelectedGroup).get(configurationItem.getConfigurationId());

            if (valueItem == null) {
                return null;
            }

            return valueItem.get("trending.value");
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = null;
            switch (getItemViewType(position)) {
                case TYPE_HEADER:
                    // Header rows show only the translated name, built by the base class helper.
                    String name = m_tableViewConfigurationItems.get(m_currentlySelectedGroup).get(position).getLocalizedName().translateValue(m_languageParser);
                    view = getHeaderView(m_inflater, name, convertView, parent);
                    break;
                default:
                    view = getItemView(position, convertView, parent);
                    break;
            }

            return view;
        }

        private View getItemView(final int position, final View convertView, final ViewGroup parent) {
            View view = convertView;
            // Reuses the recycled view when one is given; the split into view types keeps it an
            // item layout.
            if (view == null) {
                view = m_inflater.inflate(R.layout.list_item, parent, false);
            }

            final ConfigurationItem configurationItem = m_tableViewConfigurationItems.get(m_currentlySelectedGroup).get(position);
            final Map<String, Object> valueItem = (Map<String, Object>) m_tableViewValueItems.get(m_currentlySelectedGroup).get(configurationItem.getConfigurationId());
            final TextView textName = (TextView) view.findViewById(R.id.name);
            final TextView textConfId = (TextView) view.findViewById(R.id.configurationId);
            // Hidden first, so a recycled view from an item that had a code does not keep the old
            // code.
            textConfId.setVisibility(View.GONE);
            final TextView textValue = (TextView) view.findViewById(R.id.value);

            textName.setText(configurationItem.getLocalizedName().translateValue(m_languageParser));

            if (configurationItem.getCode() != null && !configurationItem.getCode().equals("")) {
                textConfId.setVisibility(View.VISIBLE);
                // The code is shown bare on BDR and as "ID: code" elsewhere.
                textConfId.setText(isBDRPlatform ? configurationItem.getCode() : String.format("ID: %s", configurationItem.getCode()));
            }

            if (valueItem != null) {
                Object value = valueItem.get("trending.value");
                if (value != null) {
                    // The trending value is formatted by its class: Value with the item's unit,
                    // Date in UTC, LVALDate by its own format, Map as blank, and anything else as
                    // a LocalizedString.
                    if (value instanceof Value) {
                        Value p = (Value) value;

                        String formattedValue = p.format(configurationItem.getUnit(), m_languageParser);
                        textValue.setText(formattedValue);
                    } else if (value instanceof Date) {
                        // Formatted in UTC rather than the device zone. Time-of-day items show
                        // only "HH:mm", and others show "dd/MM/yyyy HH:mm".
                        TimeZone tz = TimeZone.getTimeZone("UTC");
                        SimpleDateFormat format;
                        if (configurationItem.getType().equals("LVALTOD")) {
                            format = new SimpleDateFormat("HH:mm", Locale.getDefault());
                        } else {
                            format = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                        }
                        format.setTimeZone(tz);
                        textValue.setText(format.format(value));
                    } else if (value instanceof LVALDate) {
                        String formattedDate = ((LVALDate)value).format();
                        textValue.setText(formattedDate);
                    } else if (value instanceof Map) {
                        textValue.setText("");
                    } else {
                        LocalizedString p = (LocalizedString) value;

                        String formattedValue = p.translateValue(m_languageParser);
                        textValue.setText(formattedValue);
                    }
                } else {
                    // Without a trending value, the raw "original.value" is shown as text, and "-"
                    // is shown when that is missing too.
                    value = valueItem.get("original.value");

                    if (value != null) {
                        textValue.setText(value.toString());
                    } else {
                        textValue.setText("-");
                    }
                }
            } else {
                // A blank value is shown while this id has no entry yet.
                textValue.setText("");
            }

            // Defaults to "Ok" only when no metadata is loaded; an id missing from loaded metadata
            // passes null.
            String metaData = "Ok";
            if (m_metadata != null) {
                metaData = (String) m_metadata.get(configurationItem.getConfigurationId());
            }
            getMetaDataItemView(textName, textConfId, textValue, metaData);

            return view;
        }
    }
}
