package nl.peldevel.servicetoolapp.ui.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp_android.R;

/**
 * List adapter for the navigation drawer. It shows three row kinds: menu items, section headers
 * and a version line. Each kind has its own layout and view holder.
 */
public class NavigationDrawerAdapter extends ArrayAdapter<NavigationDrawerItem> {

    private LayoutInflater inflater;
    /**
     * Rows are served from this list, not from the ArrayAdapter's own storage. getCount and
     * getItem are overridden to read it.
     */
    private List<NavigationDrawerItem> m_availableItems = new CopyOnWriteArrayList<NavigationDrawerItem>();

    /**
     * Constructor for {@link NavigationDrawerAdapter}.
     *
     * @param pContext the context to use for inflater
     * @param pLayout  defines the layout resource to use
     */
    public NavigationDrawerAdapter(Context pContext, int pLayout) {
        // The base class gets an empty array, so its internal list stays empty and takes no part
        // in what is shown.
        super(pContext, pLayout, new NavigationDrawerItem[0]);

        inflater = LayoutInflater.from(pContext);
    }

    /**
     * Sets the available items to the list in parameter.
     * Please note this skips the null check, invoker is responsible for not providing a null list.
     *
     * @param pItems The items to display.
     */
    public void setAvailableItems(List<NavigationDrawerItem> pItems) {
        // Keeps the caller's list itself, not a copy, so later changes to that list appear after
        // notifyDataSetChanged.
        m_availableItems = pItems;
    }

    /*
    ** Start of the Adapter implementation
	*/

    /**
     * Fetches the {@link NavigationDrawerItem} at the given position in the list.
     *
     * @see android.widget.ListAdapter#getItem(int)
     */
    @Override
    public NavigationDrawerItem getItem(int position) {
        // A position at or past the end gives null instead of an exception. selectItem relies on
        // this to skip positions that have no item.
        if (m_availableItems.size() <= position) {
            return null;
        }

        return m_availableItems.get(position);
    }

    /**
     * Returns the number of {@link NavigationDrawerItem}s that are in the list.
     *
     * @see android.widget.ListAdapter#getCount()
     */
    @Override
    public int getCount() {
        return m_availableItems.size();
    }

    /**
     * Returns the view for the item at the given position, depending on the type of the item.
     *
     * @see android.widget.ArrayAdapter#getView(int, View, ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final NavigationDrawerItem navigationDrawerItem = getItem(position);
        // Each branch casts the item to the class that owns the matching type constant.
        if (navigationDrawerItem.getType() == NavigationDrawerMenuItem.ITEM_TYPE) {
            return getItemView(convertView, parent, navigationDrawerItem);
        } else if (navigationDrawerItem.getType() == NavigationDrawerSectionItem.SECTION_TYPE) {
            return getSectionView(convertView, parent, navigationDrawerItem);
        } else if (navigationDrawerItem.getType() == NavigationDrawerVersionItem.VERSION_TYPE) {
            return getVersionView(convertView, parent, navigationDrawerItem);
        }
        return null;
    }

    /*
    ** End of the Adapter implementation
	*/

    /**
     * Inflate a navigation drawer menu item view.
     *
     * @param convertView A view to reuse, or null.
     * @param parentView The parent used when inflating a new view.
     * @param navDrawerItem  A navigation drawer item to be shown in view.
     * @return Composed item view to be used in navigation drawer.
     */
    public View getItemView(View convertView, ViewGroup parentView, NavigationDrawerItem navDrawerItem) {
        NavigationDrawerMenuItem menuItem = (NavigationDrawerMenuItem) navDrawerItem;
        NavMenuItemHolder navMenuItemHolder = null;

        // ListView only hands back a convertView of the same view type, so a reused view here
        // carries the NavMenuItemHolder set below.
        if (convertView == null) {
            // attachToRoot is false because the ListView adds the row itself; the parent only
            // supplies layout parameters.
            convertView = inflater.inflate(R.layout.navigation_drawer_menu_item, parentView, false);

            TextView labelView = (TextView) convertView.findViewById(R.id.menuitem_label);
            ImageView iconView = (ImageView) convertView.findViewById(R.id.menuitem_icon);

            navMenuItemHolder = new NavMenuItemHolder();
            navMenuItemHolder.labelView = labelView;
            navMenuItemHolder.iconView = iconView;

            convertView.setTag(navMenuItemHolder);
        }

        // The holder is still null only when convertView was recycled, so it is read back from the
        // tag.
        if (navMenuItemHolder == null) {
            navMenuItemHolder = (NavMenuItemHolder) convertView.getTag();
        }

        navMenuItemHolder.labelView.setText(menuItem.getLabel());
        navMenuItemHolder.iconView.setImageResource(menuItem.getIcon());

        return convertView;
    }

    /**
     * Inflate a navigation drawer section view.
     *
     * @param convertView A view to reuse, or null.
     * @param parentView The parent used when inflating a new view.
     * @param navDrawerItem A navigation drawer item to be shown in view.
     * @return Composed section view to be used in navigation drawer.
     */
    public View getSectionView(View convertView, ViewGroup parentView, NavigationDrawerItem navDrawerItem) {
        NavigationDrawerSectionItem sectionEntry = (NavigationDrawerSectionItem) navDrawerItem;
        NavMenuSectionHolder navMenuSectionHolder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.navigation_drawer_section_item, parentView, false);

            TextView labelView = (TextView) convertView.findViewById(R.id.section_label);

            navMenuSectionHolder = new NavMenuSectionHolder();
            navMenuSectionHolder.labelView = labelView;

            convertView.setTag(navMenuSectionHolder);
        }

        if (navMenuSectionHolder == null) {
            navMenuSectionHolder = (NavMenuSectionHolder) convertView.getTag();
        }

        navMenuSectionHolder.labelView.setText(sectionEntry.getLabel());

        return convertView;
    }

    /**
     * Inflate a navigation drawer version view.
     *
     * @param convertView A view to reuse, or null.
     * @param parentView The parent used when inflating a new view.
     * @param navDrawerItem A navigation drawer item to be shown in view.
     * @return Composed version view to be used in navigation drawer.
     */
    public View getVersionView(View convertView, ViewGroup parentView, NavigationDrawerItem navDrawerItem) {
        NavigationDrawerVersionItem versionItem = (NavigationDrawerVersionItem) navDrawerItem;
        NavMenuVersionHolder navMenuVersionHolder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.navigation_drawer_version_item, parentView, false);

            TextView labelView = (TextView) convertView.findViewById(R.id.version_label);

            navMenuVersionHolder = new NavMenuVersionHolder();
            navMenuVersionHolder.labelView = labelView;

            convertView.setTag(navMenuVersionHolder);
        }

        if (navMenuVersionHolder == null) {
            navMenuVersionHolder = (NavMenuVersionHolder) convertView.getTag();
        }

        navMenuVersionHolder.labelView.setText(versionItem.getLabel());

        return convertView;
    }

    /*
	** Start of the ListView implementation
	*/

    /**
     * Returns the type of the {@link NavigationDrawerItem} at the given position.
     *
     * @see android.widget.Adapter#getItemViewType(int)
     */
    @Override
    public int getItemViewType(int position) {
        // Type values must stay within 0 to getViewTypeCount() - 1 for view recycling: section 0,
        // menu item 1, version 2.
        return getItem(position).getType();
    }

    /**
     * Check if the item is enabled.
     *
     * @see android.widget.Adapter#isEnabled(int)
     */
    @Override
    public boolean isEnabled(int position) {
        // Section and version items report false, so the ListView does not deliver clicks for
        // those rows.
        return getItem(position).isEnabled();
    }

    /**
     * Returns the number of {@link NavigationDrawerItem} types.
     *
     * @see android.widget.Adapter#getViewTypeCount()
     */
    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values returned by getItemViewType. Raise it when a
        // new item type is added.
        return 3;
    }

    /*
    ** End of the ListView implementation
	*/

    /*
    ** Start of the holder classes
	*/

    private static class NavMenuItemHolder {

        private TextView labelView;

        private ImageView iconView;

    }

    private class NavMenuSectionHolder {

        private TextView labelView;

    }

    private class NavMenuVersionHolder {

        private TextView labelView;

    }

    /*
    ** End of the holder classes
	*/

}
