/*
 * Language pack entry identified by its language id, carrying remote and local locations, a
 * last-changed date and an install Status.
 */
package nl.peldevel.servicetoolapp.util.storage.data;

public class LanguageItem extends ConfigItem {

	/**
	 * These fields hide the same-named ones in ConfigItem; the overriding getters and setters
	 * below use only these, so ConfigItem's own fields stay unset.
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
     * Equality rests on the language id alone, so items for one language with different URLs or
     * status are equal; a null id in the other item throws NullPointerException.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof LanguageItem))
            return false;

        LanguageItem li = (LanguageItem) obj;
        return li.getLanguageId().equals(m_languageId);
    }

    /**
     * Hashes only the language id, matching equals; throws NullPointerException if the id was
     * never set.
     */
    public int hashCode() {
        return this.m_languageId.hashCode();
    }
}
