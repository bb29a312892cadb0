/*
 * Language entry for OBD data, identified by language id, with remote and local locations, a
 * last-changed date and an install Status.
 */
package nl.peldevel.servicetoolapp.util.storage.data;

public class ObdLanguageItem extends ConfigItem {

	/**
	 * These hide ConfigItem's fields of the same names; the overridden accessors below work only
	 * on these copies.
	 */
	protected String m_languageId;
    protected String m_remoteUrl;
    protected String m_localUrl;
    protected String m_lastChangedDate;
    protected ConfigItem.Status m_status;

    public String getLanguageId() {
        return m_languageId;
    }

    public void setLanguageId(String id) {
        m_languageId = id;
    }

    public String getRemoteUrl() {
        return m_remoteUrl;
    }

    public void setRemoteUrl(String url) {
        m_remoteUrl = url;
    }

    public String getLocalUrl() {
        return m_localUrl;
    }

    public void setLocalUrl(String url) {
        m_localUrl = url;
    }

    public String getLastChangedDate() {
        return m_lastChangedDate;
    }

    public void setLastChangedDate(String cd) {
        m_lastChangedDate = cd;
    }

    public ConfigItem.Status getStatus() {
        return m_status;
    }

    public void setStatus(ConfigItem.Status status) {
        m_status = status;
    }

    /**
     * Matches only other ObdLanguageItem instances by language id, so it is never equal to a
     * LanguageItem with the same id; a null id on the other side throws NullPointerException.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof ObdLanguageItem))
            return false;

        ObdLanguageItem li = (ObdLanguageItem) obj;
        return li.getLanguageId().equals(m_languageId);
    }

    /**
     * Uses the language id alone, consistent with equals; an unset id throws NullPointerException.
     */
    public int hashCode() {
        return this.m_languageId.hashCode();
    }
}
