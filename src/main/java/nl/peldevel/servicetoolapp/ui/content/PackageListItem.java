package nl.peldevel.servicetoolapp.ui.content;

import java.io.Serializable;

/**
 * A row of the package list. Serializable, so the list survives in the saved instance state.
 */
public interface PackageListItem extends Serializable {
    String getLabel();

    int getType();

    boolean isEnabled();
}
