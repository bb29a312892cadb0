package nl.peldevel.servicetoolapp.util.language;

/**
 * Told when the chosen language changes.
 */
public interface LanguageUpdatedListener {
    void languageUpdated();
}
