/*
 * A non-selectable section heading in the navigation drawer: the factory sets only its label, and
 * the adapter picks the section layout when it sees this type.
 */
package nl.peldevel.servicetoolapp.ui.navigation;

public class NavigationDrawerSectionItem implements NavigationDrawerItem {

    /**
     * Used as a list view type, so it must differ from the other item types and stay below the
     * adapter's view type count of 3.
     */
    public static final int SECTION_TYPE = 0;

    private String m_label;

    public static NavigationDrawerSectionItem create(String pLabel) {
        NavigationDrawerSectionItem navSectionItem = new NavigationDrawerSectionItem();

        navSectionItem.setLabel(pLabel);

        return navSectionItem;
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
        return SECTION_TYPE;
    }

    @Override
    public boolean isEnabled() {
        // Disabled so the drawer list never lets a tap select a heading.
        return false;
    }

    @Override
    public boolean updateActionBarTitle() {
        return false;
    }

}
