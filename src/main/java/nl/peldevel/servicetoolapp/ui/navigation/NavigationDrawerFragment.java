package nl.peldevel.servicetoolapp.ui.navigation;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeController;
import nl.peldevel.servicetoolapp.data.DiscoveryData;
import nl.peldevel.servicetoolapp.data.Subscreen;
import nl.peldevel.servicetoolapp.util.configuration.data.DeviceInformation;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp_android.R;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Preference key of the flag indicating whether the user has manually opened the navigation drawer.
     * Until then, the Navigation Drawer is opened automatically on set up.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    // A pointer to the current callbacks instance (the Activity).
    private NavigationDrawerCallbacks m_callbacks;

    /**
     * Loaded from the default shared preferences in onCreate and set once the user opens the
     * drawer by hand. While it is false, setUp opens the drawer automatically.
     */
    private boolean m_userLearnedDrawer;

    private ActionBarDrawerToggle m_drawerToggle;

    private DrawerLayout m_drawerLayout;

    private ListView m_drawerListView;

    private View m_fragmentContainerView;

    /**
     * Index into the current item list. It survives recreation through STATE_SELECTED_POSITION.
     */
    private int m_currentSelectedPosition = 0;

    /**
     * The {@link Bundle} key used to store the selected position of the navigation drawer.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * True when onCreate restored saved state. This stops setUp from auto-opening the drawer
     * again, for example after a rotation.
     */
    private boolean m_fromSavedInstanceState;

    private List<NavigationDrawerItem> m_availableItems = new CopyOnWriteArrayList<>();

    private NavigationDrawerAdapter m_navigationAdapter;

    private LanguageParser m_languageParser;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has seen the Navigation Drawer before.
        m_userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);

        m_languageParser = MainApplication.getMainApplication().getLanguageParser();

        // The layout id 0 is not used, because the overridden getView inflates explicit layouts.
        m_navigationAdapter = new NavigationDrawerAdapter(getActivity().getApplicationContext(), 0);

        // The restored position is selected before any view exists. The callback cannot fire yet,
        // because the adapter list is still empty and getItem returns null.
        if (savedInstanceState != null) {
            m_currentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            m_fromSavedInstanceState = true;
        }

        // Select either the default item (0) or the last selected item.
        selectItem(m_currentSelectedPosition);

        //Flag that this Fragment has actions which must be handled
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root of this layout is expected to be the ListView itself.
        m_drawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        m_drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        m_drawerListView.setAdapter(m_navigationAdapter);

        m_drawerListView.setSelector(R.drawable.selector);
        // Pushes items set before the view existed into the adapter and re-applies the checked
        // position.
        setAvailableItems(m_availableItems);

        return m_drawerListView;
    }

    /**
     * Sets the list of currently available items on the Navigation Drawer.
     *
     * @param pAvailableItems The items that are present.
     */
    public void setAvailableItems(List<NavigationDrawerItem> pAvailableItems) {
        // This list is shared with the adapter, not copied.
        m_availableItems = pAvailableItems;

        // The list view is used below, so callers must wait until onCreateView has created it.
        if (null != m_navigationAdapter) {
            m_navigationAdapter.setAvailableItems(pAvailableItems);
            m_navigationAdapter.notifyDataSetChanged();
        }

        // Update the view
        m_drawerListView.setItemChecked(m_currentSelectedPosition, true);
        // Re-selecting notifies the callback with the label at that position and closes the
        // drawer. Every items update therefore reports the current selection again.
        selectItem(m_currentSelectedPosition);
    }

    /**
     * @return <code>boolean</code> whether this drawer is open or not.
     */
    public boolean isDrawerOpen() {
        // Stays false until setUp has supplied the drawer layout.
        return ((null != m_drawerLayout) && m_drawerLayout.isDrawerOpen(m_fragmentContainerView));
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param pFragmentId   The ID of this fragment in its activity's layout.
     * @param pDrawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int pFragmentId, DrawerLayout pDrawerLayout) {
        // The fragment must already be in the activity's layout, because its container view is
        // looked up here.
        m_fragmentContainerView = getActivity().findViewById(pFragmentId);
        m_drawerLayout = pDrawerLayout;

        // set a custom shadow that overlays the main content when the Navigation Drawer is shown.
        m_drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // The hosting activity must be an AppCompatActivity with a support action bar.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the proper interactions between the Navigation Drawer and the action bar app icon.
        m_drawerToggle = new ActionBarDrawerToggle(getActivity(), m_drawerLayout, R.drawable.ic_drawer, 0) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can arrive after the fragment is detached, when getActivity()
                // would be null.
                if (!isAdded()) {
                    return;
                }

                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                if (!m_userLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing the navigation drawer in the future.
                    m_userLearnedDrawer = true;
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // apply() writes asynchronously. The in-memory flag above already stops
                    // auto-opening for the rest of this session.
                    pref.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        m_drawerToggle.syncState();

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!m_userLearnedDrawer && !m_fromSavedInstanceState) {
            // The drawer opens automatically only on a fresh start, for a user who has never
            // opened it.
            m_drawerLayout.openDrawer(m_fragmentContainerView);
        }

        // Defer code dependent on restoration of previous instance state.
        m_drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Posted so it runs after the DrawerLayout has restored its open or closed state,
                // keeping the indicator in step.
                m_drawerToggle.syncState();
            }
        });

        m_drawerLayout.setDrawerListener(m_drawerToggle);
    }

    /**
     * Returns the numerical position of the specified {@link NavigationDrawerItem} label.
     *
     * @param pTitle the title of the drawer to find a position for.
     * @return the position, or -1 if no item has the given label.
     */
    public int getPositionOfItem(String pTitle) {
        // Items with a null label are skipped. If labels repeat, the first matching position wins.
        for (int i = 0; i < m_navigationAdapter.getCount(); ++i) {
            NavigationDrawerItem currentItem = m_navigationAdapter.getItem(i);

            if ((null != currentItem.getLabel()) && currentItem.getLabel().equals(pTitle)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the label of the item that is currently selected.
     *
     * @return Label of currently selected item.
     */
    public String getSelectedItem() {
        // Assumes the selected position lies within the current items; getItem returns null
        // otherwise.
        NavigationDrawerItem item = m_navigationAdapter.getItem(m_currentSelectedPosition);
        return item.getLabel();
    }

    /**
     * Selects an item in the list and notifies the callback.
     *
     * @param pPosition The position in the list to which should be selected.
     */
    public void selectItem(int pPosition) {
        // The position is stored even when no view exists yet, so onCreateView and
        // setAvailableItems can apply it later.
        m_currentSelectedPosition = pPosition;
        if (m_drawerListView != null) {
            m_drawerListView.setItemChecked(pPosition, true);
        }
        if (m_drawerLayout != null) {
            // Every selection closes the drawer, including the re-selection done by
            // setAvailableItems.
            m_drawerLayout.closeDrawer(m_fragmentContainerView);
        }
        // The callback is null between onDetach and the next onAttach. Positions without an item
        // are not reported.
        if (m_callbacks != null) {
            NavigationDrawerItem itemSelected = m_navigationAdapter.getItem(pPosition);

            if (null != itemSelected) {
                m_callbacks.onNavigationDrawerItemSelected(itemSelected.getLabel());
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The hosting activity must implement NavigationDrawerCallbacks; otherwise attaching
            // fails with this message.
            m_callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        m_callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate.
        outState.putInt(STATE_SELECTED_POSITION, m_currentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // m_drawerToggle exists only after setUp has run.
        super.onConfigurationChanged(newConfig);

        // Forward the new configuration the drawer toggle component.
        m_drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The global menu appears only while the drawer is open. The toggle callbacks call
        // invalidateOptionsMenu, so the menu is rebuilt on each open and close.
        if ((null != m_drawerLayout) && isDrawerOpen()) {
            inflater.inflate(R.menu.main, menu);

            showGlobalContextActionBar();

            // Titles are fetched from the language parser by text id.
            menu.findItem(R.id.action_settings).setTitle(m_languageParser.textForId("1636"));
            menu.findItem(R.id.action_dfdu).setTitle(m_languageParser.textForId("1962"));
            menu.findItem(R.id.action_cn1cn2).setTitle(m_languageParser.textForId("5053"));
            menu.findItem(R.id.action_servicecode).setTitle(m_languageParser.textForId("2050"));
            menu.findItem(R.id.action_resetcan).setTitle(m_languageParser.textForId("11494"));
            // Visibility is worked out again on every rebuild, from the current device
            // information, discovery data, subscreens and user level.
            menu.findItem(R.id.action_manual).setVisible(shouldShowDocumentationAction("device.manual"));
            menu.findItem(R.id.action_faulttree).setVisible(shouldShowDocumentationAction("faulttree.structure"));
            menu.findItem(R.id.action_resetcan).setVisible(shouldShowResetCanAction());
            menu.findItem(R.id.action_dfdu).setVisible(shouldShowSettingAction("df.du"));
            menu.findItem(R.id.action_cn1cn2).setVisible(shouldShowSettingAction("configuration.nr"));
            menu.findItem(R.id.action_servicecode).setVisible(shouldShowSettingAction("service.code"));
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private boolean shouldShowDocumentationAction(String pDocumentName) {
        DeviceInformation deviceInformation = MainApplication.getMainApplication().getConfigurationProvider().getDeviceInformation();
        // Hidden when no device information or properties are loaded. Otherwise it is shown only
        // for a non-empty property value.
        if(null == deviceInformation || null == deviceInformation.getProperties()){
            return false;
        }

        String manualName = (String) deviceInformation.getProperties().get(pDocumentName);
        if (null != manualName && 0 < manualName.length()) {
            return true;
        } else {
            return false;
        }
    }

    private boolean shouldShowResetCanAction() {
        boolean canReset = false;
        DiscoveryData currentDiscoveryObject = MainApplication.getMainApplication().getController().getCurrentDiscoveryObject();

        // Shown only when the discovered device reports protocol number 6. It is hidden when there
        // is no discovery object or no protocol number.
        if (null != currentDiscoveryObject && null != currentDiscoveryObject.getProtocolNumber()) {
            Integer protocolNumber = currentDiscoveryObject.getProtocolNumber();
            // Integer.equals compares values, with 6 autoboxed; object identity plays no part.
            if (protocolNumber.equals(6)) {
                canReset = true;
            } else {
                canReset = false;
            }
        }

        return canReset;
    }

    private boolean shouldShowSettingAction(String settingName) {
        List<Subscreen> subscreens = MainApplication.getMainApplication().getSubscreenController().getCurrentSubscreens();
        if (null == subscreens) {
            return false;
        }
        // Offline mode hides every setting action, whatever the subscreens or user level.
        if (MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode().equals(AppModeController.ApplicationMode.OFFLINE_MODE)) {
            // The settings actions are hidden in offline mode.
            return false;
        } else {
            // Shown if any subscreen of the given type is allowed for the current user level.
            for (Subscreen subscreen : subscreens) {
                if (subscreen.getSubscreenType().equals(settingName)) {
                    if (subscreenAllowed(subscreen)) {
                        // Subscreen of this type allowed for current user is found.
                        return true;
                    }
                }
            }
        }
        // No allowed subscreen of the given type found.
        return false;
    }

    private boolean subscreenAllowed(Subscreen pSubscreen) {
        final String ONLY_SHOW_VALUE = "1";

        // Access is decided by the lowest numbered group of the subscreen, as returned by
        // lowestGroupId.
        String lowestGroupId = lowestGroupId(pSubscreen.getGroupNames());

        //Filter the allowed groups based on the current user level.
        switch (MainApplication.getMainApplication().getUserLevelController().getCurrentUserLevel()) {
            // Each level allows groups from 1 up to its own limit: USER 1, SERVICE 2, EXPERT 3,
            // MANUFACTURER 4, DEVELOPER 5. Ids below 1, such as "0", are allowed for no level.
            case EXPERT:
                //Expert level, allowed groups are: 1, 2, 3
                if (lowestGroupId.equals(ONLY_SHOW_VALUE) || lowestGroupId.equals("2") || lowestGroupId.equals("3")) {
                    return true;
                } else {
                    return false;
                }
            case USER:
                //User level, allowed group is: 1
                if (lowestGroupId.equals(ONLY_SHOW_VALUE)) {
                    return true;
                } else {
                    return false;
                }
            case SERVICE:
                //Service level, allowed groups are: 1, 2
                if (lowestGroupId.equals(ONLY_SHOW_VALUE) || lowestGroupId.equals("2")) {
                    return true;
                } else {
                    return false;
                }
            case MANUFACTURER:
                //Manufacturer level, allowed groups are: 1, 2, 3, 4
                if (lowestGroupId.equals(ONLY_SHOW_VALUE) || lowestGroupId.equals("2") || lowestGroupId.equals("3") || lowestGroupId.equals("4")) {
                    return true;
                } else {
                    return false;
                }
            // The double negation reads as: allowed when the id is any of 1 to 5.
            case DEVELOPER:
                //Developer level, allowed groups are: 1, 2, 3, 4, 5
                return !(!lowestGroupId.equals(ONLY_SHOW_VALUE) && !lowestGroupId.equals("2") && !lowestGroupId.equals("3") && !lowestGroupId.equals("4") && !lowestGroupId.equals("5"));
            // Any other user level sees none of these actions.
            default:
                return false;
        }
    }

    private String lowestGroupId(Set<String> pGroupNames) {
        // Starts at the largest int so that any numeric name is lower. Examples: {"3", "noGroup",
        // "2"} gives "2"; {"7"} gives "4"; an empty set, or one holding only "noGroup", also gives
        // "4".
        Integer levelId = Integer.MAX_VALUE;
        for (String name : pGroupNames) {
            if (name.equals("noGroup")) {
                continue;
            }

            // Every name other than "noGroup" must be a decimal integer; otherwise Integer.valueOf
            // throws NumberFormatException.
            if (Integer.valueOf(name) < levelId) {
                levelId = Integer.valueOf(name);
            }
        }

        // The group id is capped at 4.
        if (levelId > 4) {
            levelId = 4;
        }
        return levelId.toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the drawer indicator and opens or closes the drawer itself.
        if (m_drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates the action bar to show the global app 'context', rather than just what's in the current screen.
     */
    private void showGlobalContextActionBar() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(nl.peldevel.ble.R.string.app_name);
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {

        /**
         * Called when an item in the navigation drawer is selected.
         *
         * @param pTitle The label of the item that is selected.
         */
        void onNavigationDrawerItemSelected(String pTitle);

    }

}
