/*
 * Abstract base for downloadable configuration items: it keeps a local location and last-changed
 * date as plain strings and defines the install Status used across the item classes.
 */
package nl.peldevel.servicetoolapp.util.storage.data;

public abstract class ConfigItem {

	protected String m_localUrl;
	protected String m_changedDate;
	
    /**
     * Runs from NOT_INSTALLED through DOWNLOADING and INSTALLING to INSTALLED; ContentItem also
     * uses it.
     */
    public static enum Status {
        NOT_INSTALLED,
        DOWNLOADING,
        INSTALLING,
        INSTALLED
    };

    public String getLastChangedDate() {
        return m_changedDate;
    }

    public void setLastChangedDate(String cd) {
        m_changedDate = cd;
    }

    public String getLocalUrl() {
        return m_localUrl;
    }

    public void setLocalUrl(String url) {
        m_localUrl = url;
    }
}
