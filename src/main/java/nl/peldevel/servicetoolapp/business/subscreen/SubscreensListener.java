package nl.peldevel.servicetoolapp.business.subscreen;

/**
 * Told when the subscreens of a new view model are known.
 */
public interface SubscreensListener {
    void newSubscreens();
}
