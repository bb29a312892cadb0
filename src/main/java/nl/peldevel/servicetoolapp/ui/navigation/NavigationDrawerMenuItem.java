package nl.peldevel.servicetoolapp.ui.navigation;

import android.content.Context;

/**
 * Clickable drawer entry with a label and an icon. Its type 1 selects the menu item layout in the
 * adapter.
 */
public class NavigationDrawerMenuItem implements NavigationDrawerItem {

    public static final int ITEM_TYPE = 1;

    private int m_icon;

    private String m_label;

    private boolean m_updateActionBarTitle;

    /**
     * Creates a navigation drawer menu item with the given label, icon and action bar title behaviour.
     *
     * @param pLabel             The item label.
     * @param pIcon              The name of the drawable.
     * @param pUpdateActionTitle Tells whether the current selection should be shown in the ActionBar title
     * @param pContext           The context to get the resources from.
     * @return Initialized item.
     */
    public static NavigationDrawerMenuItem create(String pLabel, String pIcon, boolean pUpdateActionTitle, Context pContext) {
        NavigationDrawerMenuItem navMenuItem = new NavigationDrawerMenuItem();

        navMenuItem.setLabel(pLabel);
        // The icon is looked up by drawable name in the app package. getIdentifier returns 0 when
        // no drawable has that name.
        navMenuItem.setIcon(pContext.getResources().getIdentifier(pIcon, "drawable", pContext.getPackageName()));
        navMenuItem.setUpdateActionBarTitle(pUpdateActionTitle);

        return navMenuItem;
    }

    public String getLabel() {
        return m_label;
    }

    public void setLabel(String pLabel) {
        m_label = pLabel;
    }

    public int getIcon() {
        return m_icon;
    }

    public void setIcon(int pIcon) {
        m_icon = pIcon;
    }

    public boolean updateActionBarTitle() {
        return m_updateActionBarTitle;
    }

    public void setUpdateActionBarTitle(boolean pUpdateActionBarTitle) {
        m_updateActionBarTitle = pUpdateActionBarTitle;
    }

    /*
    ** Interface implementation
	*/

    @Override
    public int getType() {
        // Must stay unique among item types and below getViewTypeCount().
        return ITEM_TYPE;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

}
