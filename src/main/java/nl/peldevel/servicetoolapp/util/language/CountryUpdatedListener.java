package nl.peldevel.servicetoolapp.util.language;

/**
 * Told when the chosen country changes.
 */
public interface CountryUpdatedListener {
    void countryUpdated();
}
