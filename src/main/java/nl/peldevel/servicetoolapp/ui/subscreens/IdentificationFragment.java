/*
 * Shows identification data for connected devices, grouped into tabs, with one row per
 * configuration item of the selected tab. onStart binds the views, registers with the controller
 * and renders the controller's current identification object, and onStop undoes the four
 * registrations. reloadData turns the subscreen model into numerically sorted item lists per group
 * and feeds them to the inner adapter, then rebuilds the tab buttons and the device spinner.
 * Controller updates go through adjustToIdentification, which requests fresh data when the object
 * is missing, empty or old, and redraws on the UI thread. The selected group, the button list and
 * the adapter's maps are shared by these paths.
 */
package nl.peldevel.servicetoolapp.ui.subscreens;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import nl.peldevel.servicetoolapp.business.controller.IdentificationListener;
import nl.peldevel.servicetoolapp.business.controller.invalidgateway.InvalidGatewayListener;
import nl.peldevel.servicetoolapp.business.controller.odboutofdate.ObdOutOfDateListener;
import nl.peldevel.servicetoolapp.data.IdentificationData;
import nl.peldevel.servicetoolapp.data.Value;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.configuration.data.ConfigurationItem;
import nl.peldevel.servicetoolapp.util.data.LVALDate;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp.util.language.LocalizedString;
import nl.peldevel.servicetoolapp_android.R;

/**
 * Implements the controller's listener interfaces so the controller can push updates into this
 * fragment. The views bound in onStart are handed to the base class through the protected getters
 * at the end.
 */
public class IdentificationFragment extends SubscreenFragment implements View.OnClickListener, ConnectionStatusListener,
        DeviceStateListener, IdentificationListener, BatteryStatusListener, InvalidGatewayListener, ObdOutOfDateListener {
    private ImageView m_batteryImage;
    private ImageView m_batteryChargeImage;
    private TextView m_batteryChargeText;
    private Button m_statusHelpButton;
    private Button m_statusExpandButton;
    private TextView m_statusText;
    private TextView m_subStatusText;
    private TextView m_connectedDeviceText;
    private ListView m_listView;
    private IdentificationAdapter m_identificationAdapter;
    private LanguageParser m_languageParser;
    private BrandingParser m_brandingParser;
    private Activity m_activity;
    private RelativeLayout m_topSection;
    private LinearLayout m_tabsSection;
    private ProgressBar m_connectionInProgressIndicator;

    // a list of the generated buttons, used to reset the selected-status of all buttons
    private List<GroupAwareButton> m_buttons = new CopyOnWriteArrayList<GroupAwareButton>();

    private RelativeLayout m_colorBar;

    private Spinner m_devicesSpinner;

    /**
     * The selected tab starts as group "1" and is kept in this field so it survives each rebuild
     * of the buttons and the adapter.
     */
    private String m_currentSelectedGroup = "1";

    /**
     * This indicator and the overlay are shown while identification data is missing, empty or old,
     * and hidden again once usable data arrives.
     */
    private ProgressBar m_oldDataIndicator;
    private LinearLayout m_overlayView;
    /**
     * The adapter makes this label visible when it receives a configuration map with no groups.
     */
    private TextView m_noDataAvailable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps fields such as the selected group across configuration
        // changes, while the views are looked up again in each onStart.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View answer = inflater.inflate(R.layout.fragment_identification, container, false);
        return answer;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStart() {
        super.onStart();

        // A detached fragment has no usable activity or view, so binding is skipped.
        if (!isAdded()) {
            return;
        }

        m_activity = getActivity();
        m_languageParser = MainApplication.getMainApplication().getLanguageParser();
        m_brandingParser = MainApplication.getMainApplication().getBrandingParser();
        m_tabsSection = (LinearLayout) getView().findViewById(R.id.buttonSection);
        m_listView = (ListView) getView().findViewById(R.id.listView1);

        m_activity = getActivity();
        // Each start gets a new adapter, built with the inflater of the current activity.
        m_identificationAdapter = new IdentificationAdapter(m_activity);
        m_listView.setAdapter(m_identificationAdapter);

        m_statusExpandButton = (Button) getView().findViewById(R.id.statusExpandButton);
        m_statusExpandButton.setOnClickListener(this);

        m_topSection = (RelativeLayout) getView().findViewById(R.id.topSection);
        m_subStatusText = (TextView) getView().findViewById(R.id.subStatusView);
        m_statusText = (TextView) getView().findViewById(R.id.statusView);
        m_statusHelpButton = (Button) getView().findViewById(R.id.statusHelpButton);
        m_connectedDeviceText = (TextView) getView().findViewById(R.id.connectedDeviceText);
        m_connectionInProgressIndicator = (ProgressBar) getView().findViewById(R.id.connectionInProgressIndicator);

        m_colorBar = (RelativeLayout) getView().findViewById(R.id.colorBar);

        m_devicesSpinner = (Spinner) getView().findViewById(R.id.selectDevice);

        m_batteryImage = (ImageView) getView().findViewById(R.id.batteryImage);
        m_batteryChargeImage = (ImageView) getView().findViewById(R.id.batteryChargeImage);
        m_batteryChargeText = (TextView) getView().findViewById(R.id.batteryText);

        m_oldDataIndicator = (ProgressBar) getView().findViewById(R.id.oldDataIndicator);
        m_noDataAvailable = (TextView) getView().findViewById(R.id.no_data_available);
        // The label text comes from the language parser by text id.
        m_noDataAvailable.setText(m_languageParser.textForId("1997"));
        m_overlayView = (LinearLayout) getView().findViewById(R.id.overlayView);

        ((MainActivity) m_activity).setTitle(m_title);

        // Listeners are registered before sendConnectionUpdate, so any status the controller sends
        // in response already reaches this fragment.
        MainApplication.getMainApplication().getController().setNewIdentificationListener(this);
        MainApplication.getMainApplication().getController().setConnectionStatusListener(this);
        MainApplication.getMainApplication().getController().setNewDeviceStateListener(this);
        MainApplication.getMainApplication().getController().setBatteryStatusListener(this);
        MainApplication.getMainApplication().getController().sendConnectionUpdate();

        setupViews();

        // Renders whatever identification the controller already holds. A null, empty or old
        // object also triggers a data request.
        adjustToIdentification(MainApplication.getMainApplication().getController().getCurrentIdentificationObject());
    }

    @Override
    public void onStop() {
        // Mirrors the four registrations in onStart, so the controller stops calling into a
        // stopped fragment.
        MainApplication.getMainApplication().getController().removeNewIdentificationListener(this);
        MainApplication.getMainApplication().getController().removeConnectionStatusListener(this);
        MainApplication.getMainApplication().getController().removeNewDeviceStateListener(this);
        MainApplication.getMainApplication().getController().removeBatteryStatusListener(this);

        super.onStop();
    }

    @Override
    public void reloadData() {
        // Builds a map from group name to that group's configuration items. It does nothing until
        // onStart has bound the tabs section and a subscreen model is set.
        Map<String, Object> configurationItems = new ConcurrentHashMap<String, Object>();
        if (m_subscreenModel != null && m_tabsSection != null) {

            for (final String subscreenKey : m_subscreenModel.getGroupNames()) {
                List<ConfigurationItem> configurationItemsPerGroup = new ArrayList<ConfigurationItem>();
                // The list goes into the map before it is filled; because the map holds the same
                // list, the items added below show up there.
                configurationItems.put(subscreenKey, configurationItemsPerGroup);

                Map<String, ConfigurationItem> subScreenGroup = m_subscreenModel.getSubscreenGroup(subscreenKey);

                List<String> list = new ArrayList<String>(subScreenGroup.keySet());

                // Keys are compared as numbers, not as text. For example "1.5", "10" and "2" are
                // ordered 1.5, 2, 10, where a string sort would put "10" before "2". Every key
                // must parse as a double.
                Collections.sort(list, new Comparator<String>() {
                    @Override
                    public int compare(final String lhs, final String rhs) {
                        return Double.valueOf(lhs).compareTo(Double.valueOf(rhs));
                    }
                });

                for (String key : list) {
                    configurationItemsPerGroup.add(subScreenGroup.get(key));
                }
            }

            // The group is set before the items, so getCount and getView read the selected group's
            // list from the start.
            m_identificationAdapter.setSelectedGroup(m_currentSelectedGroup);
            m_identificationAdapter.setConfigurationItems(configurationItems);

            // Tabs are built after the adapter is updated, because createGroupButtons filters
            // groups by the adapter's value items.
            createGroupButtons();
            reloadDevicesList();
        }
    }

    private void createGroupButtons() {
        // Old tabs are removed first, so repeated calls don't stack duplicate buttons.
        m_tabsSection.removeAllViews();

        List<String> buildList = new ArrayList<String>();
        for (String group : m_subscreenModel.getGroupNames()) {
            // "noGroup" never gets a tab. When the adapter holds any value items, groups with no
            // entry or an empty device map are skipped as well. When it holds none, every other
            // group is listed.
            if (group.equals("noGroup"))
                continue;

            if (m_identificationAdapter.m_tableViewValueItems != null
                    && !m_identificationAdapter.m_tableViewValueItems.isEmpty()) {
                if (m_identificationAdapter.m_tableViewValueItems.get(group) == null
                        || m_identificationAdapter.m_tableViewValueItems.get(group) != null
                        && ((Map) m_identificationAdapter.m_tableViewValueItems.get(group)).size() <= 0)
                    continue;

                buildList.add(group);
            } else {
                buildList.add(group);
            }
        }

        // sort the list so that buttons are in correct order
        Collections.sort(buildList, new Comparator<String>() {
            public int compare(final String lhs, final String rhs) {
                // Group names are parsed as integers, so "10" sorts after "4". Any name left in
                // the list must be an integer string.
                return Integer.valueOf(lhs).compareTo(Integer.valueOf(rhs));
            }
        });

        // A new list replaces the old one, so onClick iterates only the buttons that are on screen
        // now.
        m_buttons = new CopyOnWriteArrayList<GroupAwareButton>();

        // Create the LayoutParams for our Button
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        // Each button fills the height and takes weight 1, so the tabs share the row width
        // equally.
        params.setMargins(0, 0, 0, 0);

        for (String groupId : buildList) {
            String titleId = groupName(groupId);
            // groupName returns null for ids other than "1" to "4", so such groups get no button.
            if (titleId != null) {

                GroupAwareButton button = new GroupAwareButton(m_activity);

                button.setText(m_languageParser.textForId(titleId).toUpperCase());

                button.setTextColor(Color.parseColor("#3d3d3d"));
                button.setTextSize(12);
                button.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                button.setBackgroundResource(R.drawable.tab_button);
                button.setGroupId(groupId);
                button.setPadding(0, 0, 0, 0);

                button.setLayoutParams(params);
                button.setOnClickListener(this);

                m_buttons.add(button);
                m_tabsSection.addView(button);
            }
        }

        // select the correct button
        for (GroupAwareButton button : m_buttons) {
            // New buttons start unselected, so only the current group's tab is marked. If that
            // group was filtered out, no tab is marked while the adapter still shows its rows.
            if (button.getGroupId().equals(m_currentSelectedGroup)) {
                button.setSelected(true);
            }
        }
    }

    @Override
    public void newIdentificationData() {
        if (m_buttons == null && m_subscreenModel != null) {
            reloadData();
        }
        // Re-reads the controller's current object rather than taking a parameter. The UI work
        // inside adjustToIdentification is routed through runOnUiThread, so this may be called
        // from a non-UI thread.
        adjustToIdentification(MainApplication.getMainApplication().getController().getCurrentIdentificationObject());
    }

    private void adjustToIdentification(final IdentificationData identification) {

        // Missing, empty or old data requests a fresh "identification" set and covers the list
        // with the overlay. View changes are posted to the UI thread because the caller may be on
        // another thread.
        if (identification == null || identification.isEmpty() || identification.isOldData()) {
            // request new data
            MainApplication.getMainApplication().getStlManager().requestData("identification");

            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_oldDataIndicator.setVisibility(View.VISIBLE);
                    m_overlayView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_oldDataIndicator.setVisibility(View.INVISIBLE);
                    m_overlayView.setVisibility(View.INVISIBLE);
                }
            });
        }

        // A null object stops here, after the request and the overlay, since there is nothing to
        // render.
        if (identification == null) {
            return;
        }

        // With no groups in the data, the list switches to a new, empty adapter. The old one is
        // invalidated first so the list drops its rows. reloadData then fills the new adapter with
        // configuration items and rebuilds the tabs, and because its value map is empty, every
        // group named "1" to "4" gets a tab.
        if (identification.getIdentificationGroups().size() == 0 && m_identificationAdapter != null) {
            // no data currently available
            // create empty group buttons based on subscreen definition

            m_activity.runOnUiThread(new Runnable() {
                public void run() {

                    createGroupButtons();
                    reloadDevicesList();
                    m_identificationAdapter.notifyDataSetInvalidated();
                    m_identificationAdapter = new IdentificationAdapter(m_activity);
                    m_listView.setAdapter(m_identificationAdapter);
                    reloadData();
                }
            });
        } else if (m_identificationAdapter != null) {
            // Values and metadata are stored on the calling thread before the UI work is posted.
            // The posted run then builds tabs filtered by these values, reloads the spinner and
            // refreshes the rows.
            m_identificationAdapter.setValueItems(identification.getIdentificationGroups());
            m_identificationAdapter.m_metadata = identification.getMetaData();

            m_activity.runOnUiThread(new Runnable() {
                public void run() {
                    createGroupButtons();
                    reloadDevicesList();
                    m_identificationAdapter.notifyDataSetChanged();
                    reloadData();
                }
            });

        }
    }

    /**
     * Lists the device names of the selected group and resets the spinner, which getItemView uses
     * to choose which device's values to show.
     */
    private void reloadDevicesList() {
        m_devicesSpinner.setSelection(0);
        List<String> devices = new ArrayList<String>();
        Map<String, Object> deviceList = (Map<String, Object>) m_identificationAdapter.m_tableViewValueItems
                .get(m_identificationAdapter.m_currentlySelectedGroup);
        if (deviceList != null) {
            for (String deviceName : deviceList.keySet()) {
                devices.add(deviceName);
            }
        }

        // getResources and getActivity below need an attached fragment.
        if (!isAdded())
            return;
        // Show/hide Spinner if there are 2 or more devices connected
        if (deviceList != null && deviceList.size() > 1) {
            ViewGroup.LayoutParams params = m_devicesSpinner.getLayoutParams();
            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources()
                    .getDisplayMetrics());
            m_devicesSpinner.setLayoutParams(params);
        } else {
            ViewGroup.LayoutParams params = m_devicesSpinner.getLayoutParams();
            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources()
                    .getDisplayMetrics());
            m_devicesSpinner.setLayoutParams(params);
        }

        ArrayAdapter<Object> spinnerArrayAdapter = new ArrayAdapter<Object>(getActivity(),
                android.R.layout.simple_spinner_item, devices.toArray());

        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_view);
        m_devicesSpinner.setAdapter(spinnerArrayAdapter);
    }

    // -----------------------------------
    // click listeners to handle tab events
    // -----------------------------------

    public void onClick(View view) {
        // Tab clicks select the clicked button and deselect all others. They also switch the
        // adapter and m_currentSelectedGroup to that group and reload the spinner, since each
        // group has its own device list.
        if (view == m_statusExpandButton) {
            expandButtonClicked();
        } else if (view instanceof GroupAwareButton) {
            for (GroupAwareButton button : m_buttons) {
                if (button == view) {
                    button.setSelected(true);
                    m_identificationAdapter.setSelectedGroup(button.getGroupId());
                    m_currentSelectedGroup = button.getGroupId();

                    m_activity.runOnUiThread(new Runnable() {
                        public void run() {
                            reloadDevicesList();
                            m_identificationAdapter.notifyDataSetChanged();
                        }
                    });

                } else {
                    button.setSelected(false);
                }
            }
        }
    }

    /**
     * Maps the four known group ids to language-parser text ids used as tab titles. Any other id
     * returns null.
     */
    private String groupName(String name) {
        if (name.equals("1")) {
            return "2002";
        } else if (name.equals("2")) {
            return "2004";
        } else if (name.equals("3")) {
            return "1970";
        } else if (name.equals("4")) {
            return "2006";
        }
        return null;
    }

    /**
     * Holds configuration items as a map of group to list, and values as a map of group to device
     * name to configuration id to a value map. m_metadata maps configuration ids to status
     * strings. The selected group starts empty, so getCount returns 0 until a group is set.
     */
    private class IdentificationAdapter extends SubScreenBaseAdapter {
        String m_currentlySelectedGroup = "";
        private Map<String, Object> m_tableViewConfigurationItems = new ConcurrentHashMap<String, Object>();
        private Map<String, Object> m_tableViewValueItems = new ConcurrentHashMap<String, Object>();
        private LayoutInflater m_inflater;
        private Map<String, Object> m_metadata;

        public IdentificationAdapter(Activity activity) {
            m_inflater = activity.getLayoutInflater();
        }

        /**
         * The no-data label follows the number of groups, not the number of items. reloadData adds
         * an entry for every group name, so the label stays hidden whenever the model has any
         * group.
         */
        public void setConfigurationItems(Map<String, Object> newItems) {
            m_tableViewConfigurationItems = newItems;
            if (newItems.size() > 0) {
                m_noDataAvailable.setVisibility(View.GONE);
            } else {
                m_noDataAvailable.setVisibility(View.VISIBLE);
            }
        }

        public void setValueItems(Map<String, Object> valueItems) {
            // The map is kept as given; createGroupButtons and reloadDevicesList read it directly.
            m_tableViewValueItems = valueItems;
        }

        public void setSelectedGroup(String string) {
            m_currentlySelectedGroup = string;
        }

        @Override
        public int getCount() {
            // The row count is the size of the selected group's list. An unknown group gives 0
            // rows.
            List<ConfigurationItem> list = (List<ConfigurationItem>) m_tableViewConfigurationItems.get(m_currentlySelectedGroup);
            if (list != null) {
                return list.size();
            }
            return 0;
        }

        @SuppressWarnings("unchecked")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // view type 1 marks a header row
            if (getItemViewType(position) != 1) {

                View answer = getItemView(position, convertView, parent);
                return answer;
            } else {
                // A header row shows the translated name of the configuration item at that
                // position.
                String name = ((List<ConfigurationItem>) m_tableViewConfigurationItems.get(m_currentlySelectedGroup))
                        .get(position).getLocalizedName().translateValue(m_languageParser);

                return getHeaderView(m_inflater, name, convertView, parent);
            }
        }

        private View getItemView(int position, View convertView, ViewGroup parent) {

            // A recycled row view is reused as is; a new one is inflated only when none is
            // offered.
            if (convertView == null) {
                convertView = m_inflater.inflate(R.layout.list_item, parent, false);
            }

            final ConfigurationItem configurationItem = ((List<ConfigurationItem>) m_tableViewConfigurationItems
                    .get(m_currentlySelectedGroup)).get(position);

            Object value = null;

            // Looks up the value by group, then by the spinner's selected device name, then by
            // configuration id. A miss at any level leaves value null and the cell blank.
            Map<String, Object> map = (Map<String, Object>) m_tableViewValueItems
                    .get(m_currentlySelectedGroup);
            if (map != null) {
                Object selectedDevice = m_devicesSpinner.getSelectedItem();
                if (selectedDevice != null) {
                    Map<String, Object> configurationMap = (Map<String, Object>) map.get(selectedDevice
                            .toString());
                    if (configurationMap != null) {
                        value = configurationMap
                                .get(configurationItem.getConfigurationId());
                    }
                }
            }

            TextView name = ((TextView) convertView.findViewById(R.id.name));
            TextView tv2 = ((TextView) convertView.findViewById(R.id.value));

            name.setText(configurationItem.getLocalizedName().translateValue(m_languageParser));
            name.setTextColor(Color.BLACK);
            tv2.setTextColor(Color.BLACK);

            // Without metadata every row counts as "Ok". When metadata exists but has no entry for
            // the id, metadata is null and the row stays black. Any other status, anything but
            // "Ok", greys the row.
            String metadata = "";
            if (m_metadata != null) {
                metadata = (String) m_metadata.get(configurationItem.getConfigurationId());
            } else {
                metadata = "Ok";
            }
            if (metadata != null && !"Ok".equals(metadata)) {
                name.setTextColor(Color.LTGRAY);
                tv2.setTextColor(Color.LTGRAY);
            }

            if (value != null) {
                // The cell shows the "trending.value" entry of the item's value map. A Value is
                // formatted with the item's unit, and a Date uses the default date-time format. An
                // LVALDate formats itself, and anything else is treated as a LocalizedString.
                value = ((Map<String, Object>) value).get("trending.value");

                if (value != null) {
                    if (value instanceof Value) {
                        tv2.setText(((Value) value).format(configurationItem.getUnit(), m_languageParser));
                    } else if (value instanceof Date) {
                        tv2.setText(DateFormat.getDateTimeInstance().format(value));
                    } else if (value instanceof LVALDate) {
                        tv2.setText(((LVALDate) value).format());
                    } else {
                        tv2.setText(((LocalizedString) value).translateValue(m_languageParser));
                    }
                } else {
                    // The text is cleared explicitly so a recycled row doesn't keep an earlier
                    // row's value.
                    tv2.setText("");
                }
            } else {
                tv2.setText("");
            }

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row is disabled, so rows can't be clicked or selected.
            return false;
        }

        @Override
        public Object getItem(int position) {
            // No item objects are exposed; getView reads the group lists directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    }

    /**
     * These getters return the views and parsers bound in onStart, and return null before onStart
     * has run.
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
        // The icon is identified by this resource name string.
        return "menu_identification";
    }
}
