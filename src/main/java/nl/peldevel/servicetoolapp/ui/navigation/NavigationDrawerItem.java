package nl.peldevel.servicetoolapp.ui.navigation;

/**
 * A row of the navigation drawer.
 */
public interface NavigationDrawerItem {
    String getLabel();

    int getType();

    boolean isEnabled();

    boolean updateActionBarTitle();
}
