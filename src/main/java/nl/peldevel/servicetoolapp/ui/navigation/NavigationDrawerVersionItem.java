/*
 * A version line at the drawer: the factory sets its label, and the adapter matches this type to
 * show it in the version layout.
 */
package nl.peldevel.servicetoolapp.ui.navigation;

public class NavigationDrawerVersionItem implements NavigationDrawerItem {

    /**
     * Must stay unique among item types and within 0 to 2, the range allowed by the adapter's view
     * type count.
     */
    public static final int VERSION_TYPE = 2;



    private String m_label;

    public static NavigationDrawerVersionItem create(String pLabel) {
        NavigationDrawerVersionItem navVersionItem = new NavigationDrawerVersionItem();

        navVersionItem.setLabel(pLabel);

        return navVersionItem;
    }

    public String getLabel() {
        return m_label;
    }

    public void setLabel(String pLabel) {
        m_label = pLabel;
    }

    /*
    ** Interface implementation
	*/

    @Override
    public int getType() {
        return VERSION_TYPE;
    }

    @Override
    public boolean isEnabled() {
        // Disabled, so tapping the version line never selects it.
        return false;
    }

    @Override
    public boolean updateActionBarTitle() {
        return false;
    }

}
