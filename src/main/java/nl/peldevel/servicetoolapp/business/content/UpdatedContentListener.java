package nl.peldevel.servicetoolapp.business.content;

/**
 * Told whether updated content is available.
 */
public interface UpdatedContentListener {
    void initialUpdatedNeeded();

    void updatedContentAvailable();

    void noUpdatedContent();
}
